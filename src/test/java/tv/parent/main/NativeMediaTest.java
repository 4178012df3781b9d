/*
 * Drives NativeMedia through its IEngineCallBackObserver calls and its lifecycle under
 * Robolectric. A registered "video/avc" decoder copies each input to output and records every
 * configure and decode in decoderEvents, in order. setUp launches the activity from the package's
 * launch intent, so each test starts with the layout built and TvCoreActivity requested. The tests
 * cover layout, brightness and surface sizing, decoder creation on the SurfaceView's surface,
 * sample delivery and queue reporting, rebuilds, closing, the error state, the static surface and
 * release on destroy. Where a call's effect shows in views or window attributes, the test idles
 * the main looper before checking it.
 */
package tv.parent.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zallevel.tv.TvCoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
	/**
	 * Codec-specific data passed to onSetMediaType, which must come back unchanged as csd-0 and
	 * csd-1.
	 */
	private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};
	private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

	/** What the decoders did, in order: "configure WIDTH" and "decode SIZE". */
	private final List<String> decoderEvents = new ArrayList<>();
	/**
	 * These lists fill in configure order, so index 0 is the first decoder built and index 1 is
	 * the decoder from a rebuild.
	 */
	private final List<MediaFormat> configuredFormats = new ArrayList<>();
	private final List<Surface> configuredSurfaces = new ArrayList<>();

	private ActivityController<NativeMedia> controller;
	private NativeMedia activity;

	@Before
	public void setUp() {
		// process copies input to output unchanged, so each decoded buffer is as long as the
		// sample that was sent.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				decoderEvents.add("decode " + in.remaining());
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				decoderEvents.add("configure " + format.getInteger(MediaFormat.KEY_WIDTH));
				configuredFormats.add(format);
				configuredSurfaces.add(surface);
			}
		}));
		// The launcher intent must resolve to NativeMedia, which also gives setUp its intent.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dralefen.bizonn");
		assertEquals(NativeMedia.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the layout exists and
		// the start of TvCoreActivity has been requested.
		controller = Robolectric.buildActivity(NativeMedia.class, intent).setup();
		activity = controller.get();
	}

	private FrameLayout contentRoot() {
		// The content view's first child is the activity's FrameLayout, and the SurfaceView is
		// that layout's first child.
		return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private SurfaceView surfaceView() {
		return (SurfaceView) contentRoot().getChildAt(0);
	}

	private boolean setMediaType() {
		boolean set = activity.onSetMediaType("video/avc", 1280, 720, ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS));
		// Idles the main looper so that any work posted to the UI thread has run before the result
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		return set;
	}

	private boolean sendSample(int size, long timeUs) {
		// Flags are 0 and the bytes are all zero; only the size shows up in decoderEvents.
		return activity.onSendSample(ByteBuffer.wrap(new byte[size]), timeUs, 0);
	}

	private boolean logged(int priority, String prefix) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMedia")) {
			// Matches on priority and message prefix under the NativeMedia tag, so callers pass
			// only the start of a message.
			if (item.type == priority && item.msg.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private void assertNoError() {
		// An empty prefix matches any message, so this fails on any error-level log.
		assertFalse(logged(Log.ERROR, ""));
	}

	@Test
	public void launchShowsBlackLayoutWithCentredSurfaceAndStartsTvCore() {
		FrameLayout root = contentRoot();
		assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) surfaceView().getLayoutParams()).gravity);

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(TvCoreActivity.class.getName(), started.intent.getComponent().getClassName());
		assertNoError();
	}

	@Test
	public void recreatedInstanceFinishesAndStartsNothing() {
		shadowOf(activity).getNextStartedActivityForResult(); // the start of the launch in setUp
		// A non-null saved Bundle makes this a recreation, which must finish at once without
		// starting TvCoreActivity again.
		NativeMedia recreated = Robolectric.buildActivity(NativeMedia.class).create(new Bundle()).get();
		assertTrue(recreated.isFinishing());
		assertNull(shadowOf(recreated).getNextStartedActivityForResult());
		assertNoError();
	}

	@Test
	public void brightnessIsAPercentage() {
		// 30 becomes a window brightness of 0.3, the value divided by 100.
		activity.onSetBrightness(30);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
	}

	@Test
	public void surfaceSizeFollowsRotationAndIgnoresEmptySizes() {
		activity.onSetSurfaceSize(1920, 1080, 0);
		shadowOf(Looper.getMainLooper()).idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
		assertEquals(Arrays.asList(1920, 1080, Gravity.CENTER), Arrays.asList(params.width, params.height, params.gravity));

		// A 90 rotation swaps the sides, and the two calls after it, with a zero or negative side,
		// must leave the layout unchanged.
		activity.onSetSurfaceSize(1920, 1080, 90);
		activity.onSetSurfaceSize(0, 1080, 0);
		activity.onSetSurfaceSize(1920, -1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
		// 607 is 1080 × 1080 / 1920 = 607.5 truncated, so the rotated frame keeps its 16:9 ratio
		// at the swapped width of 1080.
		assertEquals(Arrays.asList(1080, 607), Arrays.asList(params.width, params.height));
	}

	@Test
	public void mediaTypeBuildsDecoderOnTheSurface() {
		assertTrue(setMediaType());
		// One configure at width 1280 and no decode means onSetMediaType built exactly one
		// decoder.
		assertEquals(Arrays.asList("configure 1280"), decoderEvents);
		MediaFormat format = configuredFormats.get(0);
		assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
		assertEquals(ByteBuffer.wrap(SPS), format.getByteBuffer("csd-0"));
		assertEquals(ByteBuffer.wrap(PPS), format.getByteBuffer("csd-1"));
		// The decoder must render on the SurfaceView holder's own surface.
		assertSame(surfaceView().getHolder().getSurface(), configuredSurfaces.get(0));
	}

	@Test
	public void samplesReachTheDecoderAndQueuesReportIt() {
		setMediaType();
		assertTrue(sendSample(100, 0));
		assertTrue(sendSample(60, 40000));
		assertTrue(sendSample(30, 80000));
		// Each sample reaches the decoder whole and in order, since its size appears in its decode
		// event.
		assertEquals(Arrays.asList("configure 1280", "decode 100", "decode 60", "decode 30"), decoderEvents);
		// Every decoded sample was rendered, so all ten buffers of the decoder are free again.
		assertEquals(10, activity.onGetInputQueueSize());
		assertEquals(0, activity.onGetOutputQueueSize());
		// With no decoded output held, onGetOutputTime is expected to return -1.
		assertEquals(-1, activity.onGetOutputTime());
		assertNoError();
	}

	@Test
	public void withoutMediaTypeSamplesAreRefused() {
		// There is no decoder before onSetMediaType, so the sample is refused and both queues
		// report 0.
		assertFalse(sendSample(100, 0));
		assertEquals(0, activity.onGetInputQueueSize());
		assertEquals(0, activity.onGetOutputQueueSize());
		assertEquals(-1, activity.onGetOutputTime());
	}

	@Test
	public void newMediaTypeRebuildsDecoderAndReplaysPendingSample() {
		setMediaType();
		sendSample(100, 0);
		byte[] sps = {0, 0, 0, 1, 0x67, 0x64, 0, 0x28};
		activity.onSetNewMediaType("video/avc", 1920, 1080, ByteBuffer.wrap(sps), ByteBuffer.wrap(PPS));
		assertTrue(sendSample(70, 40000));
		// No decode follows "decode 100" until the width-1920 configure, so the 70-byte sample
		// goes to the rebuilt decoder.
		assertEquals(Arrays.asList("configure 1280", "decode 100", "configure 1920", "decode 70"), decoderEvents);
		assertEquals(ByteBuffer.wrap(sps), configuredFormats.get(1).getByteBuffer("csd-0"));
		assertNoError();
	}

	@Test
	public void decoderWaitsForAValidSurface() {
		setMediaType();
		activity.onSetNewMediaType("video/avc", 1920, 1080, ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS));
		// An invalid surface must block decoder creation: no width-1920 configure is recorded, and
		// both the sample and the media type are refused.
		surfaceView().getHolder().getSurface().release();
		assertFalse(sendSample(70, 0));
		assertFalse(setMediaType());
		// Closing replaces the SurfaceView, and its fresh surface lets setMediaType succeed again.
		activity.onCloseMediaCodec();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setMediaType());
		assertEquals(Arrays.asList("configure 1280", "configure 1280"), decoderEvents);
	}

	@Test
	public void outputFormatChangeReachesTheActivity() {
		setMediaType();
		sendSample(100, 0);
		// The decoder's output-format change must reach the activity, which logs it at debug level
		// with the MIME type.
		assertTrue(logged(Log.DEBUG, "Debug: detected new format: MimeType is video/avc"));
	}

	@Test
	public void closeReleasesDecoderAndReplacesSurfaceView() {
		setMediaType();
		SurfaceView old = surfaceView();
		activity.onCloseMediaCodec();
		shadowOf(Looper.getMainLooper()).idle();
		// After a close, samples are refused, and a new centred SurfaceView has replaced the old
		// one.
		assertFalse(sendSample(100, 0));
		assertNotSame(old, surfaceView());
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) surfaceView().getLayoutParams()).gravity);
	}

	@Test
	public void errorStateRefusesMediaTypeAndSamples() {
		setMediaType();
		// After error(), samples and media types are refused even though a decoder was built.
		activity.error();
		assertFalse(sendSample(100, 0));
		assertFalse(setMediaType());
	}

	@Test
	public void statSurfaceFollowsTheHolder() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView()).getFakeSurfaceHolder();
		// Playing the callback NativeMedia registered on the holder shows that the static surface
		// is set on surfaceCreated and cleared on surfaceDestroyed.
		SurfaceHolder.Callback callback = holder.getCallbacks().iterator().next();
		callback.surfaceCreated(holder);
		assertSame(holder.getSurface(), NativeMedia.getStatSurface());
		callback.surfaceDestroyed(holder);
		assertNull(NativeMedia.getStatSurface());
	}

	@Test
	public void destroyReleasesDecoderAndRemovesCallback() {
		setMediaType();
		// Destroying the activity must release the decoder and remove the callback without logging
		// an exception, and samples are refused afterwards.
		controller.pause().stop().destroy();
		assertFalse(sendSample(100, 0));
		assertFalse(logged(Log.ERROR, "Error: Exception"));
	}
}
