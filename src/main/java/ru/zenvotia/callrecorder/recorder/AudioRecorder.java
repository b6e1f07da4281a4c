/*
 * Records an audio stream into a file in a folder chosen from preferences, using one of three
 * engines selected by the "recorder_format" preference. "wav" and "pcm" use the OmRecorder pull
 * pipeline, "mp3" runs AudioRecord plus AndroidLame on a background thread, and any other value
 * goes through MediaRecorder, which falls back across several audio sources. One shared instance
 * holds the active engine objects and the isRecording flag; stop() reads these to end whichever
 * engine start() launched. The target path is kept in CurrentRecord so stop() and the error
 * listener can delete a failed file. Most failures are stored as flags in the "user_prefs"
 * preferences instead of being thrown.
 */
package ru.zenvotia.callrecorder.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.library.fix.RecorderHelper;
import ru.zenvotia.callrecorder.models.CurrentRecord;
import ru.zenvotia.callrecorder.recorder.omrecorder.AudioChunk;
import ru.zenvotia.callrecorder.recorder.omrecorder.AudioRecordConfig;
import ru.zenvotia.callrecorder.recorder.omrecorder.OmRecorder;
import ru.zenvotia.callrecorder.recorder.omrecorder.PullTransport;
import ru.zenvotia.callrecorder.recorder.omrecorder.PullableSource;
import ru.zenvotia.callrecorder.recorder.omrecorder.Recorder;
import ru.zenvotia.callrecorder.recorder.omrecorder.WriteAction;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Obtained only through getInstance, because the constructor is private; every caller therefore
 * shares the fields below.
 */
public class AudioRecorder {

	/**
	 * start() overwrites this with the application_folder string resource before it builds the
	 * default folder path.
	 */
	private static String AUDIO_RECORDER_FOLDER = "CallRecorder";
	// Volatile: stop() clears it from another thread than the MP3 loop that reads it.
	private volatile boolean isRecording = false;
	/**
	 * Set by start() to the recording folder with a trailing separator, because record names are
	 * appended to it directly; start() must run before any engine builds a path.
	 */
	private String folderPath;
    /**
     * Read for every setting used here and written with status flags that report failed sources,
     * outputs and devices.
     */
    private SharedPreferences userprefs;

	private final Context mContext;
	private RecorderHelper recorderHelper;

	/**
	 * Created once from the first Context passed to getInstance; later Context arguments are
	 * ignored.
	 */
	private static AudioRecorder sInstance;
    /**
     * Non-null only while the MediaRecorder engine is configured or running; it is set to null
     * after a failed prepare or start, and by stop().
     */
    private MediaRecorder mediarecorder;
    /**
     * The wav/pcm recorder built by setupAudioRecorder or setupNoiseAudioRecorder; stop() calls
     * stopRecording on it whenever it is non-null.
     */
    private Recorder recorder;
    /**
     * Thread that runs startMP3Recording; stop() joins it and then sets it to null.
     */
    private Thread mp3Thread;
    private AudioSettings audioSettings;
    /**
     * Set after a startFixCallRecorder call returns normally; it gates the stopFixCallRecorder
     * call that follows each engine's start.
     */
    private boolean fixCallRecorderStarted = false;
	/**
	 * Opens the private "user_prefs" store and builds AudioSettings once; because the instance is
	 * shared, both last for the life of the singleton.
	 */
	private AudioRecorder(Context context) {
		mContext = context;
        userprefs = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		audioSettings = new AudioSettings(mContext);
		// Fetched here, as every format's path calls the fix.
		recorderHelper = RecorderHelper.getInstance();
	}

	/**
	 * Builds folderPath + record name + "." + format, for example "/sdcard/CallRecorder/" + "rec1"
	 * + "wav" gives "/sdcard/CallRecorder/rec1.wav". It also stores that path in CurrentRecord, so
	 * calling it has a side effect, not just a return value.
	 */
	@NonNull
	private File file(String format) {
		String filepath = folderPath + CurrentRecord.getInstance().getRecordName() + "." + format;
		CurrentRecord.getInstance().setFilepath(filepath);
		return new File(filepath);
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static AudioRecorder getInstance(Context context) {
		if (sInstance != null) return sInstance;
		sInstance = new AudioRecorder(context);
		return sInstance;
	}

	/**
	 * Builds a mono 16-bit PCM microphone source at the rate returned by getValidSampleRates. With
	 * audio_high_quality set, the source is wrapped in NoiseSuppressor and then
	 * AutomaticGainControl.
	 */
	private PullableSource mic() {
        if (userprefs.getBoolean("audio_high_quality", false))
		    return new PullableSource.AutomaticGainControl(new PullableSource.NoiseSuppressor(new PullableSource.Default(new AudioRecordConfig.Default(
				MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO,
				AudioSettings.getValidSampleRates(mContext)))));
        else
            return new PullableSource.Default(
                    new AudioRecordConfig.Default(
                            MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                            AudioFormat.CHANNEL_IN_MONO, AudioSettings.getValidSampleRates(mContext)
                    )
            );
	}

    /**
     * Same as mic(), but for the given audio source constant.
     */
    private PullableSource otherSources(int audiosource) {
        if (userprefs.getBoolean("audio_high_quality", false))
            return new PullableSource.AutomaticGainControl(new PullableSource.NoiseSuppressor(new PullableSource.Default(new AudioRecordConfig.Default(
                    audiosource, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO,
                    AudioSettings.getValidSampleRates(mContext)))));
        else
            return new PullableSource.Default(
                    new AudioRecordConfig.Default(
                            audiosource, AudioFormat.ENCODING_PCM_16BIT,
                            AudioFormat.CHANNEL_IN_MONO, AudioSettings.getValidSampleRates(mContext)
                    )
            );
    }

    /**
     * Picks one of four recorders: the "pcm" format gives OmRecorder.pcm and any other value gives
     * wav, each using either mic() or otherSources(). Only the chosen branch is evaluated, so
     * file() runs once and sets the CurrentRecord path once.
     */
    private void setupAudioRecorder(String utilisedRecorderFormat) {
		int audioSource = audioSettings.getAudioSource();
		recorder = utilisedRecorderFormat.equalsIgnoreCase("pcm") ?
				(audioSource == MediaRecorder.AudioSource.MIC ?
						OmRecorder.pcm(new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
							@Override public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						}), file(utilisedRecorderFormat)) :
						OmRecorder.pcm(new PullTransport.Default(otherSources(audioSource), new PullTransport.OnAudioChunkPulledListener() {
							@Override
							public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						}), file(utilisedRecorderFormat))) :
				(audioSource == MediaRecorder.AudioSource.MIC ?
						OmRecorder.wav(new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
							@Override public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						}), file(utilisedRecorderFormat)) :
						OmRecorder.wav(new PullTransport.Default(otherSources(audioSource), new PullTransport.OnAudioChunkPulledListener() {
							@Override public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						}), file(utilisedRecorderFormat)));
	}

	/**
	 * Same four-way choice as setupAudioRecorder, but through PullTransport.Noise with
	 * WriteAction.Default and 1500 as its last argument. The silence listener only logs the
	 * reported time.
	 */
	private void setupNoiseAudioRecorder(String utilisedRecorderFormat) {
		int audioSource = audioSettings.getAudioSource();
		recorder = utilisedRecorderFormat.equalsIgnoreCase("pcm") ?
				(audioSource == MediaRecorder.AudioSource.MIC ?
						OmRecorder.pcm(
								new PullTransport.Noise(mic(), new PullTransport.OnAudioChunkPulledListener() {
							@Override
							public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						},
								new WriteAction.Default(),
								new Recorder.OnSilenceListener() {
									@Override
									public void onSilence(long silenceTime) {
										Logger.e("silenceTime=" + String.valueOf(silenceTime));
									}
								}, 1500), file(utilisedRecorderFormat)
						)
						:
						OmRecorder.pcm(
								new PullTransport.Noise(otherSources(audioSource), new PullTransport.OnAudioChunkPulledListener() {
							@Override
							public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						},
								new WriteAction.Default(),
								new Recorder.OnSilenceListener() {
									@Override
									public void onSilence(long silenceTime) {
										Logger.e("silenceTime=" + String.valueOf(silenceTime));
									}
								}, 1500), file(utilisedRecorderFormat)
						)
				)
				:
				(audioSource == MediaRecorder.AudioSource.MIC ?
						OmRecorder.wav(
								new PullTransport.Noise(mic(), new PullTransport.OnAudioChunkPulledListener() {
							@Override
							public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						},
								new WriteAction.Default(),
								new Recorder.OnSilenceListener() {
									@Override
									public void onSilence(long silenceTime) {
										Logger.e("silenceTime" + String.valueOf(silenceTime));
									}
								}, 1500), file(utilisedRecorderFormat)
						)
						:
						OmRecorder.wav(
								new PullTransport.Noise(otherSources(audioSource), new PullTransport.OnAudioChunkPulledListener() {
							@Override
							public void onAudioChunkPulled(AudioChunk audioChunk) {
							}
						},
								new WriteAction.Default(),
								new Recorder.OnSilenceListener() {
									@Override
									public void onSilence(long silenceTime) {
										Logger.e("silenceTime" + String.valueOf(silenceTime));
									}
								}, 1500), file(utilisedRecorderFormat)
						)
				);
	}

	/**
	 * Builds the recorder, calls startFixCallRecorder, waits, starts recording, then calls
	 * stopFixCallRecorder. Any exception from building, sleeping or starting ends in the outer
	 * catch, which calls Utility.invalidThisTimeRecord.
	 */
	private void startAudioRecorder(String utilisedRecorderFormat) {
        Logger.d("FFF AudioRecord starting");
        // Fetches the helper again before use, even though the constructor already set it.
        recorderHelper = RecorderHelper.getInstance();
		// skip_silence selects the Noise transport pipeline instead of the plain one.
		boolean skipSilence = userprefs.getBoolean("skip_silence", false);
		try {
			if (skipSilence) setupNoiseAudioRecorder(utilisedRecorderFormat);
			else setupAudioRecorder(utilisedRecorderFormat);

            // The startFixCallRecorder / stopFixCallRecorder pair brackets startRecording. Stop is
            // only called when start succeeded, which is tracked by fixCallRecorderStarted. The
            // delay value is 100 to 149.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Random random = new Random();
                    int randomInt = random.nextInt(50) + 100;
                    recorderHelper.startFixCallRecorder(mContext, randomInt);
                    fixCallRecorderStarted = true;
                } catch(Exception e) {
                    Logger.e("ERR_ :" + e.getMessage());
                }
            }
            // Blocks the calling thread for one second between startFixCallRecorder and
            // startRecording; an interrupt here reaches the outer catch and invalidates the
            // record.
            Thread.sleep(1000);
			recorder.startRecording();
			// Set only after startRecording returns without throwing, so a failed start leaves the
			// flag unchanged.
			isRecording = true;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fixCallRecorderStarted)
                try {
                    recorderHelper.stopFixCallRecorder();
                } catch(Exception e) {
                    Logger.e("ERR_ :" + e.getMessage());
                }

        } catch (Exception e) {
			Logger.e("CCC_ " + e.getMessage());
			Utility.invalidThisTimeRecord(userprefs);
		}
	}

	/**
	 * Runs on mp3Thread. It opens an AudioRecord, reads PCM while isRecording is true, doubles
	 * each sample, encodes it to MP3 with LAME and appends the result to the file, then flushes
	 * and releases everything when stop() clears the flag.
	 */
	private void startMP3Recording(final int audiosource) {
        Logger.d("PIZ_ startMP3Recording");

		final String filename = folderPath + CurrentRecord.getInstance().getRecordName() + ".mp3";
		CurrentRecord.getInstance().setFilepath(filename);

        // 8000 Hz by default; audio_high_quality switches to the rate from getValidSampleRates,
        // and the same rate is used for LAME input and output.
        int rate = 8000;
        if (userprefs.getBoolean("audio_high_quality", false)) {
            rate = AudioSettings.getValidSampleRates(mContext);
        }

        int channel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;

        int mMinBufferSize = AudioRecord.getMinBufferSize(rate, channel, encoding);

        AudioRecord audioRecorder = null;

        try {
            Logger.d("PIZ_ Initialising audio recorder..");
            // The internal buffer is twice the minimum size that getMinBufferSize reports for this
            // rate, channel and encoding.
            audioRecorder = new AudioRecord(audiosource, rate, channel, encoding, mMinBufferSize*2);
        } catch (Exception e) {
            userprefs.edit().putBoolean("voice_call_unsupported_source_in_this_device", false).apply();
            try {
                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channel, encoding, mMinBufferSize * 2);
            } catch (Exception e2) {
                userprefs.edit().putBoolean("unsupported_full_device", true).apply();
                Logger.e(e2.getMessage());
                return;
            }
        }

        Logger.d("PIZ_ creating short buffer array");
        // Holds rate*2*5 shorts, for example 8000 Hz gives 80000; each read requests only
        // mMinBufferSize of them.
        short[] mPCMBuffer = new short[(rate*2*5)];

        Logger.d("PIZ_ creating mp3 buffer");
        // Sized from the PCM buffer length, for example 80000 shorts gives 7200 + 80000*2*1.25 =
        // 207200 bytes.
        byte[] mp3buffer = new byte[(int) (7200 + (mPCMBuffer.length * 2 * 1.25))];

        FileOutputStream outputStream = null;
        try {
            // Creates or truncates the target file before encoding starts.
            outputStream = new FileOutputStream(new File(filename));
        } catch (FileNotFoundException e) { e.printStackTrace(); }

        Logger.d("PIZ_ Initialising Andorid Lame");

        // Mono output at 32 kbps, with input and output sample rates both equal to rate.
        AndroidLame androidLame = new LameBuilder().setInSampleRate(rate)
                .setOutChannels(1).setOutBitrate(32).setOutSampleRate(rate).build();

        Logger.d("PIZ_ started audio recording isRecording=" + isRecording);
        Logger.v("PIZ_ Recording...");

        // Brackets startRecording with the helper's start/stop calls. If startRecording throws,
        // the catch below rebuilds the recorder on MIC and repeats the bracket, and failures in
        // that retry are only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Random random = new Random();
                    int randomInt = random.nextInt(50) + 100;
                    recorderHelper.startFixCallRecorder(mContext, randomInt);
                    fixCallRecorderStarted = true;
                } catch (Exception e) {
                    Logger.e("ERR_ :" + e.getMessage());
                }
            }
            audioRecorder.startRecording();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fixCallRecorderStarted)
                try {
                    recorderHelper.stopFixCallRecorder();
                } catch (Exception e) {
                    Logger.e("ERR_ :" + e.getMessage());
                }
        } catch (Exception e) {
            // Records the same flag as the constructor fallback; the rebuilt AudioRecord always
            // uses MIC, whatever source was requested.
            userprefs.edit().putBoolean("voice_call_unsupported_source_in_this_device", false).apply();
            try {
                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channel, encoding, mMinBufferSize * 2);
            } catch (Exception e2) {
                userprefs.edit().putBoolean("unsupported_full_device", true).apply();
                Logger.e(e2.getMessage());
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Random random = new Random();
                    int randomInt = random.nextInt(50) + 100;
                    recorderHelper.startFixCallRecorder(mContext, randomInt);
                    fixCallRecorderStarted = true;
                } catch (Exception e12) {
                    Logger.e("ERR_ :" + e12.getMessage());
                }
            }
            try {
                audioRecorder.startRecording();
            } catch (Exception e2) {
                Logger.e(e2.getMessage());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fixCallRecorderStarted)
                try {
                    recorderHelper.stopFixCallRecorder();
                } catch (Exception e2) {
                    Logger.e("ERR_ :" + e2.getMessage());
                }
        }

        // Loops until stop(), or a repeated start() on the mp3 path, sets isRecording to false;
        // each read blocks until audio is available.
        while (isRecording)
        {
            Logger.v("reading to short array buffer, buffer sze- " + mMinBufferSize);
            // read returns a count of shorts, or a negative error code; only positive counts are
            // amplified and encoded.
            int numberOfShort = audioRecorder.read(mPCMBuffer, 0, mMinBufferSize);
            Logger.v("bytes read=" + numberOfShort);

            if(numberOfShort > 0){

                //amplify
                for (int i = 0; i < numberOfShort; ++i) {
                    // Doubles each sample and caps it at the short range, e.g. 20000 becomes 40000
                    // and is written as 32767, -20000 is written as -32768.
                    mPCMBuffer[i] = (short) Math.max(Math.min((int) (mPCMBuffer[i] * 2.0), Short.MAX_VALUE), Short.MIN_VALUE);
                }

                Logger.v("encoding bytes to mp3 buffer..");
                // Passes the same buffer as both left and right input, because the output is mono.
                int bytesEncoded = androidLame.encode(mPCMBuffer, mPCMBuffer, numberOfShort, mp3buffer);
                Logger.v("bytes encoded=" + bytesEncoded);

                // LAME can buffer input without producing output, so a zero or negative result
                // writes nothing for this chunk.
                if (bytesEncoded > 0) {

                    try {
                        Logger.v("writing mp3 buffer to outputstream with " + bytesEncoded + " bytes");
                        outputStream.write(mp3buffer, 0, bytesEncoded);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Logger.d("PIZ_ stopped recording");
        Logger.v("PIZ_ Recording stopped");
        Logger.d("flushing final mp3buffer");
        // Drains the frames LAME still holds after the last chunk; they are written and the stream
        // is closed only when the flush produced bytes.
        int outputMp3buf = androidLame.flush(mp3buffer);
        Logger.d("flushed " + outputMp3buf + " bytes");

        if (outputMp3buf > 0) {
            try {
                Logger.d("writing final mp3buffer to outputstream");
                outputStream.write(mp3buffer, 0, outputMp3buf);
                Logger.d("closing output stream");
                outputStream.close();
                Logger.v("Output recording saved in " + filename);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(e.getMessage());
            }
        }

        // Stops and releases the microphone, then frees the LAME encoder, after the file has been
        // finalized.
        Logger.d("releasing audio recorder");
        audioRecorder.stop();
        audioRecorder.release();
        Logger.d("closing android lame");
        androidLame.close();

        isRecording = false;
    }

	/**
	 * Configures MediaRecorder in the order its state machine requires: source, output format,
	 * encoder, rate, bitrate, output file, prepare, start. It returns true once recording starts.
	 * Each failing step writes its own preference flag through Utility and returns false. When
	 * isInRecursion is true, which happens during start()'s source fallback loop, a successful
	 * start also asks the existing RecordVoiceManager to stopRecord(true, true).
	 */
	private boolean startMediaRecorder(boolean isInRecursion, int audioSource) {
        Logger.d("FFF MediaRecord starting");
        Logger.d("KIK_ source=" + audioSource);
		mediarecorder = new MediaRecorder();
		mediarecorder.reset();

		try {
			// A source the device refuses makes this throw, and the failure is recorded with
			// Utility.invalidSource.
			mediarecorder.setAudioSource(audioSource);
		} catch (Exception e) {
			Utility.invalidSource(userprefs);
			Logger.e("ERR_ :" + e.getMessage());
			return false;
		}

		audioSettings.applyRecorderFormat();

		try {
			mediarecorder.setOutputFormat(audioSettings.getOutputFormat());
		} catch(Exception e){
			Utility.invalidOutput(userprefs);
			Logger.e("ERR_ :" + e.getMessage());
			return false;
		}

		// Not guarded, so an exception here propagates out of start() to its caller.
		mediarecorder.setAudioEncoder(audioSettings.getEncoder());

		// A value of zero or less leaves the MediaRecorder default in place; the same rule applies
		// to the bitrate below.
		final int samplingRate = audioSettings.getSamplingRate();
		if (samplingRate > 0) mediarecorder.setAudioSamplingRate(samplingRate);

		final int bitrate = audioSettings.getEncodingBitRate();
		if (bitrate > 0) mediarecorder.setAudioEncodingBitRate(bitrate);

		final String format = audioSettings.getFormat();
		final String filepath = folderPath + CurrentRecord.getInstance().getRecordName() + "." + format;
		CurrentRecord.getInstance().setFilepath(filepath);

		// 1*1000*60*70 = 4,200,000 ms, which is 70 minutes. When this is reached MediaRecorder
		// stops and reports through OnInfoListener, which here only logs.
		mediarecorder.setMaxDuration(1 * 1000 * 60 * 70);

		File file = null;
		try {
			// If FileUtils.getFile throws, file stays null and the plain path string is used as
			// the output below.
			file = FileUtils.getFile(filepath, CurrentRecord.getInstance().getRecordName());
		} catch (Exception e) {
			Logger.e("MYH_ " + e.getMessage());
			e.printStackTrace();
		}

		ParcelFileDescriptor pfd = null;
		if (file != null)
		try {
			// A descriptor opened in "w" mode through the ContentResolver is preferred; if it
			// cannot be opened, the method falls back to setOutputFile(filepath).
			pfd = mContext.getContentResolver().openFileDescriptor(Uri.fromFile(file), "w");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (pfd != null) {
			mediarecorder.setOutputFile(pfd.getFileDescriptor());
		} else {
			mediarecorder.setOutputFile(filepath);
		}

		// On a recorder error, deletes the partial file and calls stop(), which stops and releases
		// this recorder.
		mediarecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Logger.e("OnErrorListener " + what + "," + extra);
				FileUtils.deleteFile(filepath);
				try {
					stop();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		mediarecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				Logger.e("OnInfoListener " + what + "," + extra);
			}
		});

		try {
			mediarecorder.prepare();
		} catch (IOException e) {
			String cause = e.getMessage();
			Logger.e(cause);
			// ENOSPC is the error text for a full device, so only that case is additionally
			// flagged as a space problem.
			if (cause.contains("ENOSPC")) {
				Utility.invalidSpace(userprefs);
			}
			mediarecorder = null;
			return false;
		} catch (Exception e) {
			Logger.e("ERR_ :" + e.getMessage());
			mediarecorder = null;
			return false;
		}

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Random random = new Random();
                int randomInt = random.nextInt(50) + 100;
                recorderHelper.startFixCallRecorder(mContext, randomInt);
                fixCallRecorderStarted = true;
            } catch(Exception e) {
                Logger.e("ERR_ :" + e.getMessage());
            }
        }

		// Waits 1.5 s after startFixCallRecorder before starting, then marks recording as active.
		try {
			if (mediarecorder != null) {
                Thread.sleep(1500);
				mediarecorder.start();
				isRecording = true;
			}

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fixCallRecorderStarted)
                try {
                    recorderHelper.stopFixCallRecorder();
                } catch(Exception e) {
                    Logger.e("ERR_ :" + e.getMessage());
                }

			// Used only for fallback attempts: once one succeeds, the existing RecordVoiceManager
			// is told to stop; a null manager is only logged.
			if (isInRecursion) {
                Logger.d("KIK_ canStopped");
                RecordVoiceManager manager = RecordVoiceManager.getExistingInstance();
                if(manager != null)
                    manager.stopRecord(true, true);
                else Logger.d("KIK_ rvm null");
			}
            Logger.d("KIK_ return true");
			return true;
		} catch (Exception e) {
			Logger.e("ERR_ 1: KIK_" + e.getMessage());
			try {
				Utility.invalidSource(userprefs);
				if (mediarecorder != null) {
					mediarecorder.release();
					mediarecorder = null;
				}
			} catch (Exception e2) {
				Logger.e(e2.getMessage());
			}
			return false;
		}
	}

	/**
	 * Recorder.
	 * Prepare --> Start recording  --> Stop recording
	 */
	public void start() throws IOException {
		// Checks storage, then resolves and creates the folder, then dispatches on
		// "recorder_format" (default "wav"). Storage and folder problems throw IOException; engine
		// failures are reported through preferences instead.
		Logger.d("PIZ_ start isRecording=" + isRecording);

		String state = Environment.getExternalStorageState();
		// Throws unless external storage is mounted read-write.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Logger.d("DDC_ " + "SD Card is not mounted.  It is " + state + ".");
			throw new IOException("errorFromAudioRecorderSDCardIsNotMounted SD Card is not mounted.  It is "
					+ state + ".");
		}

		AUDIO_RECORDER_FOLDER = mContext.getResources().getString(R.string.application_folder);
		// The "recording_folder" preference overrides the default path, which is external storage
		// + separator + application folder name.
		String path = userprefs.getString("recording_folder", Environment.getExternalStorageDirectory()
				+ File.separator + AUDIO_RECORDER_FOLDER);
		File file = new File(path);
		// Passes if the path is a directory, already exists, or can be created; a .nomedia entry
		// is then handled by Utility and the separator is appended.
		if (file.isDirectory() || file.exists() || file.mkdirs()) {
            Utility.nomediaCreate(path, userprefs);
			folderPath = path + File.separator;
		} else {
			throw new IOException("errorFromAudioRecorderFolderCouldNotBeCreated Folder could not be created.");
		}

		String utilisedRecorderFormat = userprefs.getString("recorder_format", "wav");
        int audioSource = audioSettings.getAudioSource();

        if (utilisedRecorderFormat.equalsIgnoreCase("wav") || utilisedRecorderFormat.equalsIgnoreCase("pcm")) {
			startAudioRecorder(utilisedRecorderFormat);

		} else if(utilisedRecorderFormat.equalsIgnoreCase("mp3")){
            // A second start() while the mp3 loop runs does not start another thread; it clears
            // the flag, which ends the running loop.
            if(!isRecording) {
                mp3Thread = new Thread() {
                    public void run() {
                        try {
                            // The flag is set on the new thread before the loop, because
                            // startMP3Recording reads until the flag becomes false.
                            isRecording = true;
                            startMP3Recording(audioSource);
                        } catch (Exception e) {
                            Logger.e("CCC_ " + e.getMessage());
                            Utility.invalidThisTimeRecord(userprefs);
                        }

                    }
                };
                mp3Thread.start();
            } else {
                isRecording = false;
            }
		} else {
			// First attempt uses the configured source without fallback behaviour.
			boolean status = startMediaRecorder(false, audioSource);

			if(!status){
                Logger.d("KIK_ here ty=");
                // When the configured source is VOICE_UPLINK, its failure also records
                // voice_call_unsupported_source_in_this_device as false.
                if(userprefs.getInt("recorder_audiosource", MediaRecorder.AudioSource.MIC) ==
                        MediaRecorder.AudioSource.VOICE_UPLINK) {
                    userprefs.edit().putBoolean("voice_call_unsupported_source_in_this_device", false).apply();
                }
                int i = 0;
                // Tries each entry of Constants.AudioSource.audioSources until one succeeds. The
                // loop increments i before testing status, so success at index 2 leaves i at 3,
                // which is why index i-1 is saved below.
                for(i = 0; !status && i < Constants.AudioSource.audioSources.length; i++) {
                    Logger.d("KIK_ inside i=" + i);
                    status = startMediaRecorder(true, Constants.AudioSource.audioSources[i]);
                    Logger.d("KIK_ ret=" + status);
                }
                Logger.d("KIK_ i=" +i);
                // If every source failed, MIC is stored as the device's source. Invalidation is
                // full unless an earlier record succeeded, in which case only this record is
                // invalidated.
                if (!status) {
                    userprefs.edit().putInt("supported_source_in_this_device", MediaRecorder.AudioSource.MIC).apply();
                    if (!userprefs.getBoolean("one_record_was_good",false))
                        Utility.invalidFull(userprefs);
                    else   Utility.invalidThisTimeRecord(userprefs);
                    Logger.d("KIK_ here");
                } else {
                    userprefs.edit().putInt("supported_source_in_this_device", Constants.AudioSource.audioSources[i-1]).apply();
                }
			} else {
                // Remembers that at least one MediaRecorder start has worked, which softens later
                // failures above.
                userprefs.edit().putBoolean("one_record_was_good", true).apply();
			}
		}
	}

	public void stop() {
		// Cleared first so the MP3 loop on its own thread stops reading. That thread then flushes
		// LAME and closes the file; it is waited for, so the file is complete when this returns.
		isRecording = false;
		if (mp3Thread != null) {
			try {
				mp3Thread.join();
			} catch (InterruptedException e) {
				Logger.e("CCC_ " + e.getMessage());
			}
			mp3Thread = null;
		}
        Logger.d("CCC_ " + "PIZ_ stop()");

		// Stopping a MediaRecorder that never started throws IllegalStateException; the recorder
		// is still reset and released, and the file is then deleted and its CurrentRecord path
		// cleared.
		if (mediarecorder != null) {
            Logger.d("CCC_ " + "mediarecorder not null");
            boolean fail = false;
            try {
                mediarecorder.stop();
            } catch (IllegalStateException e) {
                Logger.e("Failed to stop media recorder.  Perhaps it wasn't started?", e);
                fail = true;
            }
            if (mediarecorder != null) {
                mediarecorder.reset();
                mediarecorder.release();
                mediarecorder = null;
            }
            if (fail) {
                String filepath = CurrentRecord.getInstance().getFilepath();
                if (filepath != null) {
                    FileUtils.deleteFile(filepath);
                    CurrentRecord.getInstance().setFilepath(null);
                }
            }
		}

        // Finalizes the wav/pcm recorder; an IOException here is only logged.
        if (recorder != null) {
            Logger.d("CCC_ " + "recorder not null");
            try {
                recorder.stopRecording();
            } catch(IOException e){
                Logger.e("CCC_ " + e.getMessage());
            }
        }
	}
}
