/*
 * Tests MediaCodecWrapper against an emulated AVC decoder under Robolectric. Each test gets a
 * fresh 1280x720 decoder from setUp and checks one path: running out of input buffers, the
 * first-in-first-out order of decoded outputs, or format-change delivery through a Handler.
 */
package tv.parent.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecWrapperTest {
	private MediaCodecWrapper wrapper;

	@Before
	public void setUp() {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
		// fromVideoFormat returns null when no decoder can be had, so without a "video/avc"
		// decoder in the test environment every test fails with a NullPointerException.
		wrapper = MediaCodecWrapper.fromVideoFormat(format, new Surface(new SurfaceTexture(0)));
	}

	@Test
	public void writeSampleKeepsTheSampleWhenNoInputBufferIsFree() {
		int written = 0;
		// Each call copies 16 bytes into a free input buffer, and the loop stops at the first
		// false, so written counts the input buffers the decoder hands out.
		while (wrapper.writeSample(ByteBuffer.wrap(new byte[16]), null, written, 0)) {
			written++;
		}
		assertEquals(10, written);
		ByteBuffer sample = ByteBuffer.wrap(new byte[16]);
		// A refused write must not consume the sample: writeSample polls for an index before
		// reading input, so all 16 bytes stay for a retry.
		assertFalse(wrapper.writeSample(sample, null, 10, 0));
		assertEquals(16, sample.remaining());
	}

	@Test
	public void peekAndPopFollowTheOldestDecodedOutput() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Nothing has been written yet, so both calls find no held output and return false.
		assertFalse(wrapper.peekSample(info));
		assertFalse(wrapper.popSample(true));

		wrapper.writeSample(ByteBuffer.wrap(new byte[16]), null, 1000, 0);
		wrapper.writeSample(ByteBuffer.wrap(new byte[16]), null, 2000, 0);
		// Both samples are decoded by the time update runs, so two output buffers are held.
		assertEquals(2, wrapper.getOutputQueueSize());
		assertTrue(wrapper.peekSample(info));
		assertEquals(1000, info.presentationTimeUs);
		// Popping drops the index and its BufferInfo together, so the next peek sees the 2000 µs
		// sample.
		assertTrue(wrapper.popSample(true));
		assertTrue(wrapper.peekSample(info));
		assertEquals(2000, info.presentationTimeUs);
	}

	@Test
	public void listenerHearsFormatChangeThroughTheHandler() {
		final MediaFormat[] heard = new MediaFormat[1];
		wrapper.setOutputFormatChangedListener(new MediaCodecWrapper.OutputFormatChangedListener() {
			@Override
			public void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat) {
				assertSame(wrapper, sender);
				heard[0] = newFormat;
			}
		}, new Handler(Looper.getMainLooper()));
		// Any call that runs update drains pending decoder events, and this call is made only to
		// trigger the format change.
		wrapper.getOutputQueueSize();
		// With a handler set, the listener is posted rather than called, so it hears nothing until
		// the main looper runs.
		assertNull(heard[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("video/avc", heard[0].getString(MediaFormat.KEY_MIME));
	}
}
