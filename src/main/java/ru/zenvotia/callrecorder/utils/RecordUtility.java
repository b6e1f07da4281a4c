/*
 * Runs the recording side of a phone call: it decides when recording starts, shows the optional
 * on-screen overlays, and undoes every side effect when the call ends. handleStartRecord reads the
 * recording mode from preferences. In auto mode it starts RecordService at once or after a
 * per-direction CountDownTimer. In manual mode it shows either an ask-first dialog overlay or a
 * floating, draggable record button whose taps start and stop the service. startRecord raises the
 * call volume, optionally turns on the speakerphone, starts RecordVoiceManager and posts an
 * ongoing notification while installing CrashHandler. handleStopRecord reverses these steps and
 * restores the previous crash handler. State is shared through one instance from getInstance plus
 * many static fields, so button flags, the saved volume, the delay timer and the overlay layout
 * params outlive a single call.
 */
package ru.zenvotia.callrecorder.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import ru.zenvotia.callrecorder.CrashHandler;
import ru.zenvotia.callrecorder.MainActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.models.CurrentRecord;
import ru.zenvotia.callrecorder.receivers.CallReceiver;
import ru.zenvotia.callrecorder.recorder.RecordService;
import ru.zenvotia.callrecorder.recorder.RecordVoiceManager;
import ru.zenvotia.callrecorder.ui.ImageLoader;
import ru.zenvotia.callrecorder.ui.RoundedImageView;

/**
 * Keeps the overlay views in instance fields and the cross-call flags in static fields. The
 * instance keeps the context it was first created with and uses it for preferences and dp sizing.
 */
public class RecordUtility {

    /**
     * Assigned both by getInstance and by the constructor itself.
     */
    public static RecordUtility sInstance;
    /**
     * First context ever passed in. getWMLayoutParams and getManualLY use it for dp-to-pixel
     * sizing, even when a later call passes a different context.
     */
    private Context mContext;
    /**
     * Set by handleStopRecord and passed on by stopRecord to RecordVoiceManager.stopRecord. It
     * stays true until handleStopRecord sets it.
     */
    private boolean mIsAddRecord = true;
    /**
     * Holds the pending delayed start so handleStopRecord can cancel it if the call ends before
     * the delay runs out.
     */
    private static CountDownTimer counttimer;
    private RecordVoiceManager recordVoiceManager = null;

    /**
     * Guards the volume change so a second increaseVolume call cannot overwrite the saved original
     * with the already raised level.
     */
    private static boolean volumeIncreased = false;
    /**
     * Voice-call stream volume captured before raising it, and written back by endIncreaseVolume.
     */
    private static int volume;

    /**
     * Full-screen ask-before-record overlay; it is non-null only while attached, and
     * hideCallingDialog nulls it after removal.
     */
    private LinearLayout callDialogLayout;
    /**
     * Floating record-button overlay, built lazily by getManualLY and cleared by stopCallingScreen
     * so the next call builds a new one.
     */
    private RelativeLayout manualRecordLayout = null;
    /**
     * Set in startCallingScreen; the drag handler checks it for null because a touch can only move
     * the overlay after it has been added.
     */
    private static WindowManager callingScreenWindowManager;

    private ImageButton recBtn;
    /**
     * Built once per process and then reused; the drag handler edits its y directly, so it is the
     * same object the overlay was added with.
     */
    private static WindowManager.LayoutParams windowLayoutParams;
    private SharedPreferences userprefs;
    /**
     * Vertical pixel offset of the floating button. getWMLayoutParams loads it from preferences,
     * dragging updates it, and hideCallingDialog saves it back.
     */
    private static int POSITION_Y_MANUAL_REC_BTN;
    /**
     * Raw screen y of the finger at ACTION_DOWN or at the last move that was applied; each move is
     * measured from here.
     */
    private static int recButtonLastY;
    /**
     * Set by the click listener and consumed by the touch listener's ACTION_UP, which uses it to
     * toggle recording on later taps.
     */
    private static boolean recClicked = false;
    /**
     * Marks that the current gesture dragged the button, which stops ACTION_UP from treating it as
     * a tap; it is reset at every ACTION_UP.
     */
    private static boolean movedBtn = false;
    /**
     * True while the floating button shows the recording state; it picks whether a tap starts or
     * stops recording.
     */
    private static boolean swRecBt = false;
    /**
     * Return value of the touch listener for move events: true once a real drag is under way, so
     * the view does not also handle it as a press.
     */
    private static boolean touchconsumedbyMove = false;
    /**
     * Guards the speakerphone switch so setIsSpeakerPhoneOff only restores normal mode when this
     * class turned the speaker on.
     */
    private static boolean isSpeakerPhoneOn = false;
    /**
     * Only the very first click ever toggles recording from inside the click listener; every later
     * tap is toggled by ACTION_UP.
     */
    private static boolean isFirstRecClick = true;
    /**
     * The default uncaught-exception handler that was in place before showRecIcon installed
     * CrashHandler; handleStopRecord puts it back.
     */
    private static Thread.UncaughtExceptionHandler previousCrashHandler;

    /**
     * Shared by the button and its container so the overlay can be dragged from either; it moves
     * the window only vertically.
     */
    private View.OnTouchListener lyOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returns the cached static params, so changing y here changes the params the overlay
            // window was added with.
            final WindowManager.LayoutParams layoutParams = getWMLayoutParams(mContext);
            Logger.d("DRG_ GBV_ Drag onTouch");
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false lets the view still get its normal press and click handling
                    // for a tap.
                    recButtonLastY = (int) event.getRawY();
                    Logger.d("Drag Started Dragging");
                    return false;

                case MotionEvent.ACTION_MOVE:
                    int nMove = (int) event.getRawY() - recButtonLastY;

                    // Moves under 11 px count as finger jitter and the gesture stays a tap. For
                    // example, a 6 px drift changes nothing, while a 30 px move shifts the overlay
                    // down by 30 px. Small steps add up from the last point the button moved to.
                    if (Math.abs(nMove) < 11) {
                        touchconsumedbyMove = false;
                    } else {
                        recButtonLastY = (int) event.getRawY();
                        layoutParams.y += nMove;
                        touchconsumedbyMove = true;

                        // Null until startCallingScreen has run at least once.
                        if (callingScreenWindowManager != null) {
                            // getManualLY returns the cached layout, so this moves the overlay
                            // already on screen rather than building a new one.
                            callingScreenWindowManager.updateViewLayout(getManualLY(v.getContext()), layoutParams);
                        }

                        // Kept in the static field so hideCallingDialog can persist where the user
                        // left the button.
                        POSITION_Y_MANUAL_REC_BTN = layoutParams.y;
                        movedBtn = true;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    Logger.d("Drag Stopped Dragging");
                    Logger.d("Drag movedBtn=" + movedBtn);
                    Logger.d("Drag recClicked=" + recClicked);

                    // Tap trace: on the first tap ACTION_UP sees recClicked false and does
                    // nothing, then the click listener toggles and sets recClicked. On the second
                    // tap ACTION_UP sees recClicked true, toggles and clears it, and the click
                    // listener only sets it again. So each tap after the first is toggled here.
                    if (!movedBtn && recClicked) {
                        Context context = v.getContext();
                        if (!swRecBt) {
                            Logger.d("Drag recBtnClickedOn");
                            recBtnClickedOn(context);
                        } else {
                            Logger.d("Drag recBtnClickedOff");
                            recBtnClickedOff(context);
                        }
                        recClicked = false;
                    }
                    // Cleared so the next gesture starts out as a tap again.
                    movedBtn = false;
                    return false;

                default:
                    break;
            }
            // True only after a move beyond the jitter threshold, false for small moves and other
            // actions not handled above.
            return touchconsumedbyMove;
        }
    };

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized RecordUtility getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecordUtility(context);
        }
        return sInstance;
    }

    private RecordUtility(Context context) {
        Logger.d("POSY_ constructor");
        sInstance = this;
        Logger.d(context == null ? "GBV_ constr context null" : "GBV_ constr context NOT null");
        mContext = context;
        if (mContext != null) {
            // Left null when no context is given, and getWMLayoutParams later reads the saved
            // button position from it.
            userprefs = mContext.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE);
        }
    }

    /**
     * Picks the start path from preferences. Auto mode with direction "in" and a delay of 3 waits
     * 3000 ms and then starts the service. Auto mode with a delay of 0, or a direction that is
     * neither "in" nor "out", starts immediately. Manual mode with asking on shows a dialog and
     * returns. Manual mode without asking shows the floating button and starts at once only when
     * withooutDelay is true.
     */
    public void handleStartRecord(final Context context,
                                  final SharedPreferences prefs,
                                  final String number,
                                  final String direction,
                                  final Date date,
                                  boolean withooutDelay) {

        Logger.d("BBB_ FTD_ SSW_ DSA_ handleStartRecord");

        if (context != null) {
            Logger.d("DSA_3 context NOT null");
        } else {
            Logger.d("DSA_3 context null");
            return;
        }

        // release is called on the shared record before this call's number, direction, date and
        // encryption flag are set on it.
        CurrentRecord.getInstance().release();

        CurrentRecord currentRecord = CurrentRecord.getInstance();
        currentRecord.setNumber(number);
        currentRecord.setDirection(direction);
        currentRecord.setDate(date);
        currentRecord.setCrypt(prefs.getBoolean("encrypt_audio_files_yeah", false));

        // Delays are stored in seconds and multiplied by 1000 for the timer below.
        int rec_delay_in = prefs.getInt("recorder_delay_in", PrefsConstants.REC_DELAY_IN_DEFAULT());
        int rec_delay_out = prefs.getInt("recorder_delay_out", PrefsConstants.REC_DELAY_OUT_DEFAULT());

        // Any mode value other than "mode_manually", including a missing preference, counts as
        // auto mode.
        if (!prefs.getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
            if (direction.equalsIgnoreCase("in") && rec_delay_in != 0) {
                // Ticks every second do nothing; only onFinish matters, so the whole delay passes
                // before the service starts.
                counttimer = new CountDownTimer(rec_delay_in * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        startRecordProcedure(context, number, direction, date);
                    }
                };
                // The timer is kept in the static field so handleStopRecord can cancel it;
                // returning here stops the immediate start at the end of the method.
                counttimer.start();
                return;
            }
            if (direction.equalsIgnoreCase("out") && rec_delay_out != 0) {
                counttimer = new CountDownTimer(rec_delay_out * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        startRecordProcedure(context, number, direction, date);
                    }
                };
                counttimer.start();
                return;
            }
        } else {
            if (prefs.getBoolean("before_record_ask", false)) {
                try {
                    // Below Android M overlays are allowed without asking; from M on this depends
                    // on the stored grant flag.
                    boolean drawOverlays = context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).getBoolean("granted_perm_system_alert_window", false);
                    if (drawOverlays) {
                        Logger.d("SAF_ iam");

                        // the window type is the combination of both values
                        int layoutFlag, dialogType;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            dialogType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            dialogType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                        }
                        WindowManager wm = context != null ? (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) : null;

                        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT, // Screen Width
                                WindowManager.LayoutParams.MATCH_PARENT, // Screen Height
                                layoutFlag | dialogType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSPARENT
                        );
                        // The dialog window covers the full screen from the top-left corner.
                        parameters.x = 0;
                        parameters.y = 0;
                        parameters.format = PixelFormat.TRANSLUCENT;

                        // Horizontal wrapper that centres the inflated dialog and is the view
                        // actually added to the window.
                        callDialogLayout = new LinearLayout(context);
                        callDialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        callDialogLayout.setOrientation(LinearLayout.HORIZONTAL);

                        LayoutInflater inflater = context != null ? (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
                        // Inflated with the wrapper as parent but not attached, so its layout
                        // params resolve and the explicit addView below attaches it once.
                        View v = inflater != null ? inflater.inflate(R.layout.calldialogactivity_layout, callDialogLayout, false) : null;
                        callDialogLayout.addView(v);

                        if (wm != null) {
                            wm.addView(callDialogLayout, parameters);
                        }

                        final AppCompatButton ok = v == null ? null : (AppCompatButton) v.findViewById(R.id.ok);
                        final AppCompatButton cancel = v == null ? null : (AppCompatButton) v.findViewById(R.id.cancel);

                        // Cancel removes the dialog and shows the floating button without starting
                        // a recording, so the user can still start one later.
                        if (cancel != null) {
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideCallingDialog(context);
                                    startCallingScreen(context);
                                }
                            });
                        }
                        if (ok != null) {
                            // Ok starts the service, then swaps the dialog for the floating
                            // button. startCallingScreen runs before recBtnOn because recBtnOn
                            // only restyles the button once getManualLY has created it.
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Logger.d("SAF_ iam 2 clicked ok");
                                    startRecordProcedure(context, number, direction, date);
                                    hideCallingDialog(context);
                                    startCallingScreen(context);
                                    recBtnOn(context);
                                }
                            });
                        }

                        final TextView mPhoneNumberHeader = v == null ? null : (TextView) v.findViewById(R.id.numberTV);
                        if (v != null) {
                            mPhoneNumberHeader.setText(number);
                        } else {
                            Logger.d("OPS_ view null");
                        }

                        final String contactName = Utility.getContactName(context, number);
                        if (v != null) {
                            ((TextView) v.findViewById(R.id.nameTV)).setText(contactName);
                        }

                        // When the looked-up name equals the number, case-insensitively, the
                        // number line is hidden so the same text is not shown twice.
                        if (contactName.equalsIgnoreCase(number)) {
                            if (mPhoneNumberHeader != null) mPhoneNumberHeader.setVisibility(View.GONE);
                        } else {
                            if (mPhoneNumberHeader != null) mPhoneNumberHeader.setVisibility(View.VISIBLE);
                        }

                        final RoundedImageView image = v == null ? null : (RoundedImageView) v.findViewById(R.id.img1);
                        if (v != null) {
                            // A letter bitmap built from the name is shown; the default contact
                            // icon is used when none is produced.
                            Bitmap letter = Utility.getLetterBitmap(context, contactName, contactName);
                            if (letter != null) {
                                image.setImageBitmap(letter);
                            } else {
                                image.setImageResource(R.drawable.ic_contact_def);
                            }
                        }

                        // No photo lookup is made for the localized unknown-number string.
                        if (context != null && number != null && !number.equalsIgnoreCase(context.getResources().getString(R.string.unknown))) {
                            ImageLoader imageLoader = new ImageLoader(context);
                            imageLoader.DisplayImage(number, image, "contact");
                        }

                        // The checkbox is stored inverted: checking it turns asking off for later
                        // calls.
                        if (v != null) {
                            ((CheckBox) v.findViewById(R.id.chkAuto)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                                    Logger.d("GBV_ b=" + b);
                                    prefs.edit().putBoolean("before_record_ask", !b).apply();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the dialog is only logged, and the return below
                    // still runs, so nothing is recorded.
                    Logger.e(e.getMessage());
                }
                return;
            }
            // Manual mode without asking: the floating button is shown so the user can start
            // recording by hand.
            if (context != null) {
                startCallingScreen(context);
            }
            // With withooutDelay false, recording waits for a tap on the floating button.
            if (!withooutDelay) {
                return;
            }
        }
        // Reached by auto mode without a delay and by manual mode without asking when
        // withooutDelay is true.
        startRecordProcedure(context, number, direction, date);
    }

    /**
     * Only starts RecordService; number, direction and date are used just for logging here.
     */
    private void startRecordProcedure(Context context, String number, String direction, Date date) {
        Logger.d("PIZ_2 startRecordProcedure number=" + number + "  direction=" + direction);

        if (context == null) {
            Logger.d("DSA_2 context null");
            return;
        }

        // A failure to start the service is logged and not passed on to the caller.
        try {
            context.startService(new Intent(context, RecordService.class));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Also persists the button's current vertical position, so a position dragged during this call
     * is restored next time. It is called both when the dialog is answered and at the end of a
     * manual-mode call.
     */
    private void hideCallingDialog(Context context) {
        try {
            boolean drawOverlays = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).getBoolean("granted_perm_system_alert_window", false));
            if (drawOverlays) {

                context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).edit().putInt("position_y_manual_record_button", POSITION_Y_MANUAL_REC_BTN).apply();
                Logger.d("POSY_ end posy=" + POSITION_Y_MANUAL_REC_BTN);


                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (callDialogLayout != null) {
                    if (wm != null) {
                        wm.removeView(callDialogLayout);
                    }
                    // Nulled after removal so a repeated call finds nothing to remove.
                    callDialogLayout = null;
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Adds the cached floating button using the shared static layout params; any exception from
     * the window manager is only logged.
     */
    private void startCallingScreen(Context context) {
        Logger.d("LKK_ POSY_ SAF_ startCallingScreen");
        try {
            callingScreenWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            callingScreenWindowManager.addView(getManualLY(context), getWMLayoutParams(mContext));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Built on the first call and returned unchanged afterwards. Gravity END with CENTER_VERTICAL
     * places the window at the right edge, with y as the offset from the vertical centre: 0 is
     * centred and positive values move down. At density 2.0 the window is 270 by 190 px.
     */
    private WindowManager.LayoutParams getWMLayoutParams(Context context) {
        if (windowLayoutParams != null) {
            return windowLayoutParams;
        }

        windowLayoutParams = new WindowManager.LayoutParams();
        windowLayoutParams.format = PixelFormat.TRANSLUCENT;

        // Not focusable, so key input such as Back still reaches the call screen underneath.
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        windowLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        Logger.d(mContext == null ? "GBV_ context null" : "GBV_ context NOT null");
        // The size comes from the context argument, while the saved position comes from userprefs,
        // which was set up from the constructor's context.
        windowLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, context.getResources().getDisplayMetrics());
        windowLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, context.getResources().getDisplayMetrics());

        // restore the last position the user dragged the button to
        POSITION_Y_MANUAL_REC_BTN = userprefs.getInt("position_y_manual_record_button", 0);
        Logger.d("POSY posy start y=" + POSITION_Y_MANUAL_REC_BTN);
        windowLayoutParams.y = POSITION_Y_MANUAL_REC_BTN;

        return windowLayoutParams;
    }

    /**
     * Returns the cached layout until stopCallingScreen clears it. The 61 dp button sits inside an
     * 81 dp holder. The ring view is added first, so it draws beneath the button.
     */
    private RelativeLayout getManualLY(final Context context) {
        try {

            // Returns the cached layout so repeated calls, such as those from the drag handler,
            // act on the view already in the window.
            if (manualRecordLayout != null) {
                Logger.d("Drag ly2 not null");
                return manualRecordLayout;
            }
            manualRecordLayout = new RelativeLayout(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                manualRecordLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_ll));
            } else {
                manualRecordLayout.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_ll));
            }

            // Uses the platform button-bar style so the button has no default raised background.
            recBtn = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
            RelativeLayout.LayoutParams recBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            recBtnParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, mContext.getResources().getDisplayMetrics());
            recBtnParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, mContext.getResources().getDisplayMetrics());
            recBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // The 13 dp left margin is shared by the button, its holder and the ring, so the ring
            // lines up with the holder around the button.
            recBtnParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mContext.getResources().getDisplayMetrics());
            recBtn.setLayoutParams(recBtnParams);

            final RelativeLayout buttonHolder = new RelativeLayout(context);
            RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            holderParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 81, mContext.getResources().getDisplayMetrics());
            holderParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 81, mContext.getResources().getDisplayMetrics());
            holderParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mContext.getResources().getDisplayMetrics());
            holderParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            holderParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
            buttonHolder.setLayoutParams(holderParams);
            buttonHolder.addView(recBtn);
            // The holder takes no clicks, so taps reach the button or fall through to the
            // draggable container.
            buttonHolder.setClickable(false);
            buttonHolder.setFocusable(false);

            final View ringView = new View(context, null, android.R.attr.buttonBarButtonStyle);
            RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ringParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 81, mContext.getResources().getDisplayMetrics());
            ringParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 81, mContext.getResources().getDisplayMetrics());
            ringParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mContext.getResources().getDisplayMetrics());
            ringParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            ringParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
            ringView.setLayoutParams(ringParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ringView.setBackground(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_circle));
            } else {
                ringView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_circle));
            }
            ringView.setClickable(false);

            // When CallReceiver reports that a recording is already under way, the rebuilt button
            // starts out pulsing and in the on state. Both branches set the same drawable; only
            // the animation and swRecBt differ.
            if (CallReceiver.getRecorded()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    recBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
                } else {
                    recBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
                }
                Toast.makeText(context, R.string.call_recording_started, Toast.LENGTH_SHORT).show();

                animateRecButtonOn(recBtn);

                swRecBt = true;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    recBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
                } else {
                    recBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
                }
                animateRecButtonOff(recBtn);
                swRecBt = false;
            }

            // Toggles recording only on the very first click, then always sets recClicked so
            // ACTION_UP handles every later tap.
            recBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("DRG_ Drag btn clicked");
                    if (!recClicked && isFirstRecClick) {
                        if (!swRecBt) {
                            recBtnClickedOn(context);
                        } else {
                            recBtnClickedOff(context);
                        }
                        isFirstRecClick = false;
                    }
                    recClicked = true;
                }
            });

            // Both views get the same drag listener, so a drag that starts on the button or on its
            // background moves the window.
            recBtn.setOnTouchListener(lyOnTouchListener);
            manualRecordLayout.setOnTouchListener(lyOnTouchListener);

            manualRecordLayout.addView(ringView);
            manualRecordLayout.addView(buttonHolder);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return manualRecordLayout;
    }

    /**
     * Takes the number and current direction from CallReceiver, marks the call as recorded there,
     * updates the button and starts the service.
     */
    private void recBtnClickedOn(Context context) {
        Logger.d("DRG_ recBtnClickedOn");
        String number = CallReceiver.getNumber();
        String direction = CallReceiver.getDirectionCurrent();
        Logger.d("DRG_ number=" + number);
        Logger.d("DRG_ direction=" + direction);
        Logger.d("DRG_ not null");
        CallReceiver.setRecordStarted(true);
        recBtnOn(context);
        startRecordProcedure(context, number, direction, new Date());
    }

    /**
     * Shows the stopped toast, stops the pulsing, clears the on state and marks the call as not
     * recorded before stopping the service and undoing the audio changes.
     */
    private void recBtnClickedOff(Context context) {
        Toast.makeText(context, R.string.call_recording_stopped, Toast.LENGTH_SHORT).show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            recBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
        } else {
            recBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
        }

        animateRecButtonOff(recBtn);
        swRecBt = false;

        CallReceiver.setRecordStarted(false);
        stopRecordProcedure(context);
    }

    /**
     * Fades from transparent to opaque over 1000 ms and back again without end, so one full pulse
     * takes 2 seconds.
     */
    private static void animateRecButtonOn(ImageButton recButton) {
        if (recButton != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            recButton.startAnimation(alphaAnimation);
        }
    }

    private static void animateRecButtonOff(ImageButton recButton) {
        if (recButton != null) {
            recButton.clearAnimation();
        }
    }

    /**
     * Ends recording for the call. The start timer is cancelled so a delayed start cannot fire
     * after the call is over. The mode is read again at stop time, so the overlays are removed
     * only when manual mode is set now.
     */
    public void handleStopRecord(Context context, boolean isAddRecord) {

        Logger.d("BBB_ handleStopRecord");

        // Stored before stopping so stopRecord passes this choice on to RecordVoiceManager.
        mIsAddRecord = isAddRecord;

        stopRecordProcedure(context);

        if (counttimer != null) {
            counttimer.cancel();
        }

        if (context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
            hideCallingDialog(context);
            stopCallingScreen(context);
        }

        // Removes the crash handler that showRecIcon installs, putting back the one it replaced.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
        }
    }

    private static void hideRecIcon(Context context) {
        forceHideRecIcon(context);
    }

    /**
     * Cancels the notification that showRecIcon posts under the same id; any exception is logged.
     */
    public static void forceHideRecIcon(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(Constants.notificationRecId);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

    }

    /**
     * Nulling the layout makes getManualLY build a new button next call. The static layout params
     * stay cached, so the dragged position carries over within the process.
     */
    private void stopCallingScreen(Context context) {
        try {
            boolean drawOverlays = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).getBoolean("granted_perm_system_alert_window", false));
            if (drawOverlays) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (manualRecordLayout != null) {
                    if (wm != null) {
                        wm.removeView(manualRecordLayout);
                    }
                    manualRecordLayout = null;
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Volume boost is on by default and speakerphone is off by default. The notification and crash
     * handler are set up only when RecordVoiceManager reports a successful start.
     */
    public void startRecord(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE);
        if (prefs.getBoolean("increase_volume_during_call", true)) {
            increaseVolume(context);
        }
        if (prefs.getBoolean("rec_switch_speakerphone", false)) {
            setIsSpeakerPhoneOn(context);
        }

        Logger.d("PIZ_ RecordUtility direction=" + CurrentRecord.getInstance().getDirection());

        recordVoiceManager = RecordVoiceManager.getInstance(context);

        if (recordVoiceManager.startRecord()) {
            showRecIcon(context);
        }
    }

    public void stopRecord() {
        // getExistingInstance creates none, so stopping never creates a recorder instance.
        RecordVoiceManager recManager = RecordVoiceManager.getExistingInstance();
        if (recManager != null) {
            // mIsAddRecord is true unless handleStopRecord last set it to false.
            recManager.stopRecord(false, mIsAddRecord);
        }
    }

    /**
     * Undoes everything a start may have changed: the notification, the service, the volume and
     * the speakerphone. The volume and speaker steps are guarded by their flags, so calling this
     * without a prior start leaves audio settings alone.
     */
    private void stopRecordProcedure(Context context) {
        hideRecIcon(context);
        try {
            context.stopService(new Intent(context, RecordService.class));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        endIncreaseVolume(context);
        setIsSpeakerPhoneOff(context);
    }

    /**
     * Posts an ongoing notification with a running chronometer whose tap opens MainActivity in a
     * cleared task; the FLAG_ONE_SHOT intent can be sent once. CrashHandler is installed only when
     * the notification preference is on.
     */
    private static void showRecIcon(Context context) {
        Logger.d("BBB_ FTD_ showRecIcon");

        try {
            SharedPreferences prefs = context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE);
            if (prefs.getBoolean("icon_recording_call_in_notifications_bar", true)) {

                NotificationCompat.Builder noti_bar_builder;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("RECORD_CHANNEL_ID", "CallRecorder Record", NotificationManager.IMPORTANCE_DEFAULT);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    noti_bar_builder = new NotificationCompat.Builder(context, "SERVICE_CHANNEL_ID");
                } else {
                    noti_bar_builder = new NotificationCompat.Builder(context);
                }

                noti_bar_builder.setContentTitle(context.getResources().getString(R.string.app_name));
                noti_bar_builder.setTicker(context.getResources().getString(R.string.call_recording));
                noti_bar_builder.setSmallIcon(R.drawable.ic_stat_rec);
                noti_bar_builder.setContentText(context.getResources().getString(R.string.call_recording));
                noti_bar_builder.setOngoing(true);
                noti_bar_builder.setUsesChronometer(true);
                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.setAction("action_call_recording");
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
                noti_bar_builder.setContentIntent(pIntent);

                NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(Constants.notificationRecId, noti_bar_builder.build());
                }

                // Only a handler that is not a CrashHandler is saved, so repeated starts keep the
                // original handler as the one to restore.
                if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
                    previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
                }
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Switches to in-call mode and speaker after an 800 ms delay, posted on a Handler for the
     * calling thread's looper. The flag is set at once, so a second call during that delay does
     * not schedule another switch.
     */
    private static void setIsSpeakerPhoneOn(Context context) {
        Logger.d("FFR_ setIsSpeakerPhoneOn");
        if (!isSpeakerPhoneOn) {

            Logger.d("FFR_ here here");

            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (audioManager != null) {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            audioManager.setSpeakerphoneOn(true);
                        }
                    } catch (SecurityException e) {
                        Logger.e(e.getMessage());
                    }
                }
            }, 800);

            isSpeakerPhoneOn = true;
        }
    }

    /**
     * Restores normal mode and turns the speaker off right away, and only if setIsSpeakerPhoneOn
     * switched it on.
     */
    private static void setIsSpeakerPhoneOff(Context context) {
        if (isSpeakerPhoneOn) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                } catch (SecurityException e) {
                    Logger.e(e.getMessage());
                }
            }

            isSpeakerPhoneOn = false;
        }
    }

    private static void setModeCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    private static void setModeNormal(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * Saves the current voice-call volume and sets that stream to the larger of the voice-call and
     * ring maxima. With a current level of 3 and maxima of 5 and 7, 3 is saved and 7 is requested.
     * Flag 0 shows no volume panel.
     */
    private static void increaseVolume(Context context) {
        if (!volumeIncreased) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                int maxVolume = Math.max(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
                volumeIncreased = true;
            }
        }
    }

    /**
     * Writes back the saved level. The flag stays set when no AudioManager is available, so a
     * later call can still restore it.
     */
    private static void endIncreaseVolume(Context context) {
        if (volumeIncreased) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
                volumeIncreased = false;
            }
        }
    }

    /**
     * The toast always shows; the button restyle, the pulsing and swRecBt change only when the
     * floating button already exists.
     */
    private void recBtnOn(Context context) {
        Toast.makeText(context, R.string.call_recording_started, Toast.LENGTH_SHORT).show();
        if (recBtn != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
            } else {
                recBtn.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.record_callscreen_icon_started));
            }
            animateRecButtonOn(recBtn);
            swRecBt = true;
        }
    }

}
