package ru.zenvotia.callrecorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The contact icon of a list row, which turns over to a tick when the row is selected. Its two
 * children in the layout are the sides: the first is the front (the contact picture), the second
 * the back (the tick), shown when selected.
 */
public class FlipView extends FrameLayout {

	private static final int FLIP_DURATION = 150; // ms for each half turn

	private View frontView;
	private View backView;
	private boolean flipped = false;
	private AnimatorSet flipAnimation;

	public FlipView(Context context) {
		super(context);
	}

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		frontView = getChildAt(0);
		backView = getChildAt(1);
		showSide(false);
	}

	/**
	 * Turns over to the back (true) or the front (false): a half turn, the sides swap, then the
	 * second half. Nothing happens when that side already shows.
	 */
	public void flip(final boolean showBack) {
		if (showBack == flipped) {
			return;
		}
		flipped = showBack;
		cancelFlip();

		ObjectAnimator turnOut = ObjectAnimator.ofFloat(this, View.ROTATION_Y, 0f, 90f);
		turnOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				showSide(showBack);
			}
		});
		ObjectAnimator turnIn = ObjectAnimator.ofFloat(this, View.ROTATION_Y, -90f, 0f);
		flipAnimation = new AnimatorSet();
		flipAnimation.setDuration(FLIP_DURATION);
		flipAnimation.playSequentially(turnOut, turnIn);
		flipAnimation.start();
	}

	/**
	 * Shows the back (true) or the front (false) at once, stopping a turn under way.
	 */
	public void flipSilently(boolean showBack) {
		flipped = showBack;
		cancelFlip();
		setRotationY(0f);
		showSide(showBack);
	}

	private void cancelFlip() {
		if (flipAnimation != null) {
			// Ends the running half first, so its side swap cannot come after the one made here.
			flipAnimation.cancel();
			flipAnimation = null;
		}
	}

	private void showSide(boolean showBack) {
		frontView.setVisibility(showBack ? View.INVISIBLE : View.VISIBLE);
		backView.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
	}
}
