/*
 * Hosts a full-screen SurfaceView and decodes a video stream into it for native code, which
 * registers this Activity as its observer and drives it through the IEngineCallBackObserver
 * methods. onSetMediaType builds a MediaFormat from the SPS/PPS buffers and creates a decoder
 * bound to the view's surface. onSendSample then feeds each sample, retrying for up to 500 ms. A
 * mid-stream format change is staged by onSetNewMediaType and applied on the next sample by
 * SendSampleNewType, which rebuilds the decoder. mLock guards decoder state and mViewLock guards
 * the view fields; caught exceptions set mIsErrorState, after which onSetMediaType and
 * onSendSample refuse work.
 */
package tv.parent.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zallevel.tv.TvCoreActivity;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NativeMedia extends Activity implements IEngineCallBackObserver, MediaCodecWrapper.OutputFormatChangedListener {

	static {
		// Loads the native library when the class is initialised, before setCallBackNM or
		// removeCallBackNM can be called.
		System.loadLibrary("main");
	}

	private static final String TAG = "NativeMedia";

	/**
	 * Kept static so it can be read through getStatSurface without an instance; the holder
	 * callback sets and clears it.
	 */
	private static Surface m_statSurface;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private FrameLayout mFrameLayout;

    private FrameLayout.LayoutParams mSurfaceParams;

	private MediaCodecWrapper mCodecWrapper=null;
	private MediaFormat mFormat=null;
	/**
	 * Pending format from onSetNewMediaType; while it is non-null, the next onSendSample rebuilds
	 * the decoder instead of writing.
	 */
	private MediaFormat mNewFormat=null;
	/**
	 * Holds frames to replay into the rebuilt decoder; onSetNewMediaType and clearNewType empty
	 * it.
	 */
	private Queue<Frame> mNewFrameQueue=new LinkedList<Frame>();

	/**
	 * Window brightness in the 0..1 range, derived from the percentage passed to onSetBrightness.
	 */
	private float mBrightness=0.5f;

	class Frame {
		public ByteBuffer mBuffer;
		public long mTimeStampUs;
		Frame(ByteBuffer buffer, long timeStampUs) {
			mBuffer=buffer;
			mTimeStampUs=timeStampUs;
		}
	};

	/**
	 * Sticky flag: the shown code only ever sets it to true, so one failure disables decoding
	 * until the Activity is recreated.
	 */
	private boolean mIsErrorState=false;

	/**
	 * Both locks are reentrant, so methods already holding mLock's write lock can call
	 * clearNewType, setMediaTypeObserver paths or onSendSample again. Where both locks are held,
	 * mLock is always taken first.
	 */
	private ReadWriteLock mLock = new ReentrantReadWriteLock();
	private ReadWriteLock mViewLock = new ReentrantReadWriteLock();

	private Intent mIntent = null;

	public static native void setCallBackNM(IEngineCallBackObserver callback);
	public static native void removeCallBackNM();


	/**
	 * Drops any staged format switch and its buffered frames. onSetMediaType, onCloseMediaCodec
	 * and onDestroy call it while already holding the write lock.
	 */
	private void clearNewType() {
        mLock.writeLock().lock();
		try {
			mNewFormat=null;
			mNewFrameQueue.clear();
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	private boolean mFirstFrame=true;

	/**
	 * Posted to the UI thread after each decoder creation, so it registers this Activity as the
	 * format listener on whichever wrapper is current when it runs.
	 */
	private void setMediaTypeObserver() {
        mLock.writeLock().lock();
		try {
            Log.d(TAG, String.format("Debug: setMediaTypeObserver()"));
            mCodecWrapper.setOutputFormatChangedListener(this, /*callback*/null);
        }
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Builds a centred WRAP_CONTENT surface inside a black full-screen frame. It runs from
	 * onCreate and again from onCloseMediaCodec, which replaces the view and therefore its
	 * surface.
	 */
	private void initView() {
		mViewLock.writeLock().lock();
		try {
			mSurfaceView = new SurfaceView(this);
			mSurfaceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			mSurfaceParams.gravity = Gravity.CENTER;
			mSurfaceView.setLayoutParams(mSurfaceParams);

			mFrameLayout = new FrameLayout(this);
			mFrameLayout.setLayoutParams(
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mFrameLayout.setAlpha(1);
			mFrameLayout.setBackgroundColor(Color.BLACK);

			mFrameLayout.addView(mSurfaceView);
			setContentView(mFrameLayout);

			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					Log.i(TAG, "SurfaceChanged " + "format=" + format + ", width=" + width + ", height=" + height);
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.i(TAG, "SurfaceCreated");
					m_statSurface = holder.getSurface();
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.i(TAG, "SurfaceDestroyed");
					m_statSurface = null;
				}
			});
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mViewLock.writeLock().unlock();
		}
	}

	/**
	 * Applies a staged format: it queues the current frame, stops the old decoder, and creates a
	 * new one on the view's surface. It then replays the queued frames. If the surface is invalid
	 * or creation fails, it returns with mCodecWrapper null, which onSendSample reports as false.
	 */
	private void SendSampleNewType(ByteBuffer buffer, long timeStampUs) {

        mLock.writeLock().lock();
		try {
			if (mCodecWrapper == null) {
				return;
			}

			// Queued so the sample that triggered the switch is decoded by the new decoder rather
			// than the old one.
			mNewFrameQueue.add(new Frame(buffer, timeStampUs));
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			mCodecWrapper.peekSample(info);

			Log.d(TAG, String.format("SendSampleNewType: queues` sizes: %d/%d, time %d", mCodecWrapper.getInputQueueSize(), mCodecWrapper.getOutputQueueSize(), timeStampUs));

			mCodecWrapper.stopAndRelease();
			mCodecWrapper = null;
			Log.d(TAG, String.format("SendSampleNewType: codec is stopped"));

			mViewLock.readLock().lock();
			try {
				Surface surface = mSurfaceView.getHolder().getSurface();
				if (surface == null || !surface.isValid()) {
					return;
				}

				mFormat = mNewFormat;
				mCodecWrapper = MediaCodecWrapper.fromVideoFormat(mFormat, surface);

				if (mCodecWrapper == null) {
					return;
				}

				Log.d(TAG, String.format("Debug: new media codec is ready"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setMediaTypeObserver();
					}
				});

				// Cleared before replaying, because onSendSample would otherwise see a pending
				// format and re-enter this method for each frame.
				mNewFormat = null;
				while (!mNewFrameQueue.isEmpty()) {
					Frame frame = mNewFrameQueue.remove();
					onSendSample(frame.mBuffer, frame.mTimeStampUs, 0);
				}
			}
			finally {
				mViewLock.readLock().unlock();
			}
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	// IEngineCallBackObserver

	@Override
	public void onSetBrightness(int val) {
        try {
            // For example, 75 becomes 0.75f. Window attributes are changed on the UI thread.
            mBrightness = val / 100.0f;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        Log.i(TAG, "Brightness: " + params.screenBrightness + " -> " + mBrightness);
                        params.screenBrightness = mBrightness;
                        getWindow().setAttributes(params);
                    } catch (Throwable e) {
                        Log.e(TAG, String.format("Error: Exception!!!"));
                        e.printStackTrace();
                        mIsErrorState = true;
                    }
                }
            });
        }
        catch (Throwable e) {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState=true;
        }
	}

	@Override
	public void onSetSurfaceSize(final int w, final int h, int rotation) {
        mViewLock.writeLock().lock();
		try {
			// Non-positive dimensions are ignored and leave the current layout untouched.
			if (h > 0 && w > 0) {
				Log.i(TAG, "onSetSurfaceSize: Surface: " + w + "x" + h + ", rot: " + rotation);

				final int width;
				final int height;
				if (rotation > 0) {
					// Rotated: width takes the old height, height is scaled by the aspect ratio
					width = h;
					// For 1920x1080 with rotation, aspectRatio is about 1.78, so height is
					// (int)(1080 / 1.78), giving 607 and a 1080x607 view.
					double aspectRatio = (double)w / h;
					height = (int)(h / aspectRatio);
				}
				else {
					width = w;
					height = h;
				}

				Log.i(TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation);

				mSurfaceParams = new FrameLayout.LayoutParams(width, height);
				mSurfaceParams.gravity = Gravity.CENTER;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Locks again because the runnable may run later on the UI thread, after
						// the outer lock is released. The lock is reentrant if the runnable runs
						// inline.
						mViewLock.writeLock().lock();
						try {
							mSurfaceView.setLayoutParams(mSurfaceParams);
						}
						catch (Throwable e) {
							Log.e(TAG, String.format("Error: Exception!!!"));
							e.printStackTrace();
							mIsErrorState=true;
						}
						finally {
							mViewLock.writeLock().unlock();
						}
					}
				});
			}
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mViewLock.writeLock().unlock();
		}
	}

	@Override
	public boolean onSetMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps) {

        // Checked before taking the lock, so a failed instance returns immediately.
        if (mIsErrorState) {
            Log.e(TAG, String.format("onSendSample: Error state!!!"));
            return false;
        }

        mLock.writeLock().lock();
		try {
			String s="";
			for (int i=0;i<sps.capacity();++i) {
				s += sps.get(i) + " ";
			}
			for (int i=0;i<pps.capacity();++i) {
				s += pps.get(i) + " ";
			}

			Log.i(TAG, "onSetMediaType: " + mimeType + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + "\r\n pps: " + pps.toString());

			// A full media type replaces any half-applied switch staged earlier.
			clearNewType();

			if (mCodecWrapper != null) {
				mCodecWrapper.stopAndRelease();
				mCodecWrapper = null;
			}

			// csd-0 and csd-1 are MediaFormat's codec-specific data slots, which receive the SPS
			// and PPS respectively.
			MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
			format.setByteBuffer("csd-0", sps);
			format.setByteBuffer("csd-1", pps);

			mViewLock.readLock().lock();
			try {
				Surface surface = mSurfaceView.getHolder().getSurface();
				if (surface == null || !surface.isValid()) {
					Log.e(TAG, "Error: surface is null");
					return false;
				}

				mFormat = format;
				mCodecWrapper = MediaCodecWrapper.fromVideoFormat(format, surface);

				// Makes the next onSendSample judge success by whether the new decoder produced
				// output.
				mFirstFrame=true;
			}
			finally {
				mViewLock.readLock().unlock();
			}

			// A null wrapper means the decoder could not be created for this format and surface,
			// so the caller gets false.
			if (mCodecWrapper != null) {
				Log.d(TAG, String.format("Debug: media codec is ready"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setMediaTypeObserver();
					}
				});
			}
			else {
				return false;
			}
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
			return false;
		}
		finally {
			mLock.writeLock().unlock();
		}
		return true;
	}

	@Override
	public void onSetNewMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps) {

        mLock.writeLock().lock();
		try {
			Log.i(TAG, "onSetNewMediaType: " + mimeType + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + "\r\n pps: " + pps.toString());

			mNewFormat = MediaFormat.createVideoFormat(mimeType, width, height);
			mNewFormat.setByteBuffer("csd-0", sps);
			mNewFormat.setByteBuffer("csd-1", pps);

			mNewFrameQueue.clear();
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Holds the write lock for the whole retry loop, so other callbacks can wait up to about 500
	 * ms. Each pass writes, then pops one decoded sample to free the decoder. The loop stops on
	 * success or when the buffer is empty. After 500 ms it gives up and returns false, sleeping 1
	 * ms between tries.
	 */
	@Override
	public boolean onSendSample(ByteBuffer buffer, long timeStamp, int flags) {
		mLock.writeLock().lock();
		try {
        	if (mCodecWrapper == null) {
				Log.e(TAG, String.format("onSendSample: mCodecWrapper is empty!!!"));
				return false;
			}

        	if (mIsErrorState) {
				Log.e(TAG, String.format("onSendSample: Error state!!!"));
				return false;
			}

			long startTime = SystemClock.uptimeMillis();
			boolean done;
			boolean result = true;
			for (;;) {
				// Try to write sample to decoder
				if (mNewFormat != null) {
					Log.i(TAG, String.format("Performing new type - wait"));
					SendSampleNewType(buffer, timeStamp);
					// The rebuild can leave no decoder when the surface is invalid or creation
					// fails.
					if (mCodecWrapper == null) {
						return false;
					}
					done = true;
				}
				else {
					done = mCodecWrapper.writeSample(buffer, /*crypto*/ null, timeStamp, 0);
					if (mFirstFrame) {
						// On the first frame the buffer is rewound after each write, so a retry
						// resends the whole sample.
						buffer.rewind();
					}
				}

				// Try to free resources
				boolean popped = mCodecWrapper.popSample(true);

				// On the first frame the result of freeing the decoder decides
				if (mFirstFrame) {
					done = popped;
				}

				if (done || buffer.remaining() <= 0) {
					// Data were written to decoder without problems or buffer is empty
					break;
				}

				// Elapsed time is measured with uptimeMillis, which does not jump when the wall
				// clock changes.
				if ((SystemClock.uptimeMillis() - startTime) > 500) {
					Log.e(TAG, String.format("Error: writeSample method doesn't want to eat our data"));
					result = false;
					break;
				}

				Thread.sleep(1);
			}

			// Cleared even after a timeout, so only one sample per decoder gets the first-frame
			// handling.
			if (mFirstFrame) {
				mFirstFrame=false;
			}

			return result;
		}
		catch (MediaCodec.CryptoException e) {
			Log.e(TAG, String.format("Error: MediaCodec.CryptoException!!!"));
			e.printStackTrace();
			mIsErrorState=true;
			return false;
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Throwable exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
			return false;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public int onGetOutputQueueSize() {
        mLock.readLock().lock();
		try {
        	// Reports 0 when there is no decoder, the same value as an empty queue.
        	if (mCodecWrapper == null) {
				return 0;
			}

			return mCodecWrapper.getOutputQueueSize();
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
			return 0;
		}
        finally {
            mLock.readLock().unlock();
        }
	}

	@Override
	public int onGetInputQueueSize() {
        mLock.readLock().lock();
		try {
        	if (mCodecWrapper == null) {
				return 0;
			}

			return mCodecWrapper.getInputQueueSize();
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
			return 0;
		}
        finally {
            mLock.readLock().unlock();
        }
	}

	@Override
	public long onGetOutputTime() {
        mLock.readLock().lock();
		try {
			// Returns -1 when there is no decoder or no output to peek. Otherwise it returns the
			// presentation time in microseconds of the next decoded sample.
			if (mCodecWrapper == null) {
				return -1;
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			if (!mCodecWrapper.peekSample(info)) {
				return -1;
			}

			return info.presentationTimeUs;
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
			return -1;
		}
        finally {
            mLock.readLock().unlock();
        }
	}

	/**
	 * Releases the decoder and rebuilds the view on the UI thread, so a later onSetMediaType gets
	 * a fresh surface.
	 */
	@Override
	public void onCloseMediaCodec() {
        mLock.writeLock().lock();
		try {
			Log.i(TAG, "Close MediaCodec");

			clearNewType();

			if (mCodecWrapper!= null) {
				mCodecWrapper.stopAndRelease();
				mCodecWrapper=null;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initView();
				}
			});
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mLock.writeLock().unlock();
		}
    }

	/**
	 * Null before surfaceCreated and after surfaceDestroyed.
	 */
	public static Surface getStatSurface() {
		return m_statSurface;
	}

	void startMe() {
		startActivityForResult(mIntent, 1); // Activity is started with requestCode 1
	}

	/**
	 * Closes the child started with request code 1, then this Activity.
	 */
	void finishMe() {
		finishActivity(1);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Log.i(TAG, "onCreate - start");
			// Only a fresh start wires the native callback and launches TvCoreActivity. A restored
			// instance finishes itself and the child.
			if (savedInstanceState == null) {
				initView();
				NativeMedia.setCallBackNM(this);
				mIntent = new Intent(getApplicationContext(), TvCoreActivity.class);
				startMe();
			} else {
				finishMe();
				Log.i(TAG, "onCreate - exit");
			}
			Log.i(TAG, "onCreate - end");
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
	}

	@Override
	protected void onPause() {
    	Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
    	Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		// Taking mLock first makes onDestroy wait for any callback in progress before
		// unregistering and releasing the decoder.
		mLock.writeLock().lock();
		try {
			NativeMedia.removeCallBackNM();

			clearNewType();

			if (mCodecWrapper != null) {
				mCodecWrapper.stopAndRelease();
				mCodecWrapper = null;
			}
		}
		catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
		}
		finally {
			mLock.writeLock().unlock();
		}

		super.onDestroy();
	}

	// OutputFormatChangedListener

	@Override
    public void outputFormatChanged(MediaCodecWrapper sender, MediaFormat format) {
        try {
            Log.d(TAG, String.format("Debug: detected new format: MimeType is %s \r\nFormat: %s", format.getString(MediaFormat.KEY_MIME), format.toString()));
        }
        catch (Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			mIsErrorState=true;
        }
    }

	// - error

	@Override
	public void error() {
		// Lets the wrapper or native side force the sticky error state, after which onSetMediaType
		// and onSendSample return false.
		mIsErrorState=true;
	}
}
