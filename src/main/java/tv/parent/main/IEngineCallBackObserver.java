package tv.parent.main;

import java.nio.ByteBuffer;

/**
 * The calls through which the native engine drives the activity that registered itself with
 * NativeMedia.setCallBackNM.
 */
public interface IEngineCallBackObserver {
	void onSetBrightness(int val);

	void onSetSurfaceSize(int w, int h, int rotation);

	boolean onSetMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps);

	void onSetNewMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps);

	boolean onSendSample(ByteBuffer buffer, long timeStamp, int flags);

	int onGetOutputQueueSize();

	int onGetInputQueueSize();

	long onGetOutputTime();

	void onCloseMediaCodec();

	void error();
}
