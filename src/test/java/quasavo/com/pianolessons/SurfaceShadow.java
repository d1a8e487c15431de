package quasavo.com.pianolessons;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays Android's part of a SurfaceView, which Robolectric lacks: showing the view makes its
 * surface (surfaceCreated, then surfaceChanged with the view's size), hiding it destroys it, and
 * while it exists the holder hands out a Canvas on a Bitmap, one drawer at a time.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    private final Holder holder = new Holder();
    private final ReentrantLock lock = new ReentrantLock();
    private Bitmap surface;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void setVisibility(int visibility) {
        boolean wasShown = realView.getVisibility() == View.VISIBLE;
        reflector(SurfaceViewReflector.class, realView).setVisibility(visibility);
        if (!wasShown && visibility == View.VISIBLE) {
            int width = realView.getWidth();
            int height = realView.getHeight();
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        } else if (wasShown && visibility != View.VISIBLE) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
            surface = null;
        }
    }

    /** Draws what the surface shows onto the canvas at (x, y), as the screen would. */
    public void drawSurface(Canvas canvas, int x, int y) {
        lock.lock();
        try {
            if (surface != null) {
                canvas.drawBitmap(surface, x, y, null);
            }
        } finally {
            lock.unlock();
        }
    }

    /** A copy of what the surface shows, or null while it has none. */
    public Bitmap copySurface() {
        lock.lock();
        try {
            return surface == null ? null : surface.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    private class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            lock.lock();
            if (surface == null) {
                lock.unlock();
                return null;
            }
            return new Canvas(surface);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lock.unlock();
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void setVisibility(int visibility);
    }
}
