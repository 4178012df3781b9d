package tv.parent.main;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A decoder over android.media.MediaCodec in synchronous mode. Each call first takes, without
 * blocking, what the decoder has ready: free input buffers, decoded outputs and format changes.
 */
public class MediaCodecWrapper {

	public interface OutputFormatChangedListener {
		void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat);
	}

	private final MediaCodec mDecoder;
	private final Queue<Integer> mAvailableInputBuffers = new LinkedList<Integer>();
	private final Queue<Integer> mAvailableOutputBuffers = new LinkedList<Integer>();
	private final Queue<MediaCodec.BufferInfo> mOutputBufferInfo = new LinkedList<MediaCodec.BufferInfo>();

	private OutputFormatChangedListener mOutputFormatChangedListener = null;
	private Handler mOutputFormatChangedHandler = null;

	private MediaCodecWrapper(MediaCodec codec) {
		mDecoder = codec;
	}

	/**
	 * Returns a started decoder for the format's MIME type that renders on the surface, or null
	 * when no decoder can be had.
	 */
	public static MediaCodecWrapper fromVideoFormat(MediaFormat format, Surface surface) {
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, surface, null, 0);
			codec.start();
			return new MediaCodecWrapper(codec);
		}
		catch (IOException | RuntimeException e) {
			if (codec != null) {
				codec.release();
			}
			return null;
		}
	}

	/**
	 * The listener hears each output-format change, through the handler when one is given.
	 */
	public void setOutputFormatChangedListener(OutputFormatChangedListener listener, Handler handler) {
		mOutputFormatChangedListener = listener;
		mOutputFormatChangedHandler = handler;
	}

	private void update() {
		int index;
		while ((index = mDecoder.dequeueInputBuffer(0)) >= 0) {
			mAvailableInputBuffers.add(index);
		}

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while ((index = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index >= 0) {
				mAvailableOutputBuffers.add(index);
				mOutputBufferInfo.add(info);
				info = new MediaCodec.BufferInfo();
			}
			else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				notifyOutputFormatChanged(mDecoder.getOutputFormat());
			}
		}
	}

	private void notifyOutputFormatChanged(final MediaFormat format) {
		final OutputFormatChangedListener listener = mOutputFormatChangedListener;
		if (listener == null) {
			return;
		}
		if (mOutputFormatChangedHandler == null) {
			listener.outputFormatChanged(this, format);
			return;
		}
		mOutputFormatChangedHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.outputFormatChanged(MediaCodecWrapper.this, format);
			}
		});
	}

	/**
	 * Copies the sample into a free input buffer and queues it. Returns false, with the sample
	 * left as it was, when no input buffer is free.
	 */
	public boolean writeSample(ByteBuffer input, MediaCodec.CryptoInfo crypto, long presentationTimeUs, int flags) {
		update();
		Integer index = mAvailableInputBuffers.poll();
		if (index == null) {
			return false;
		}

		ByteBuffer buffer = mDecoder.getInputBuffer(index);
		int size = input.remaining();
		buffer.clear();
		buffer.put(input);
		if (crypto == null) {
			mDecoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
		}
		else {
			mDecoder.queueSecureInputBuffer(index, 0, crypto, presentationTimeUs, flags);
		}
		return true;
	}

	/**
	 * Fills out from the oldest decoded output buffer still held, without releasing it.
	 */
	public boolean peekSample(MediaCodec.BufferInfo out) {
		update();
		MediaCodec.BufferInfo info = mOutputBufferInfo.peek();
		if (info == null) {
			return false;
		}
		out.set(info.offset, info.size, info.presentationTimeUs, info.flags);
		return true;
	}

	/**
	 * Releases the oldest held output buffer, rendering it to the surface when render is true.
	 */
	public boolean popSample(boolean render) {
		update();
		Integer index = mAvailableOutputBuffers.poll();
		if (index == null) {
			return false;
		}
		mOutputBufferInfo.remove();
		mDecoder.releaseOutputBuffer(index, render);
		return true;
	}

	public int getInputQueueSize() {
		update();
		return mAvailableInputBuffers.size();
	}

	public int getOutputQueueSize() {
		update();
		return mAvailableOutputBuffers.size();
	}

	public void stopAndRelease() {
		mDecoder.stop();
		mDecoder.release();
	}
}
