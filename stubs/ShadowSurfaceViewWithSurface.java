/*
 * Stand-in for the display: Robolectric's own SurfaceView holder hands out no Surface. This
 * shadow's holder hands out a real android.view.Surface, on a SurfaceTexture, and keeps the
 * callbacks added to it, so that tests play surfaceCreated and surfaceDestroyed through
 * getFakeSurfaceHolder(). Nothing is drawn.
 */
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface(new SurfaceTexture(0));

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
