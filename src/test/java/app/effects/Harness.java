/*
 * Builds an EffectRenderer with a fake GLSurfaceView whose requestRender only sets a flag, so
 * tests decide when frames run and can count them. results and resultBitmaps collect each listener
 * call in order.
 */
package app.effects;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import model.EffectSettings;

/**
 * A renderer with the app's context and distinct one-colour bitmaps, driven as GLSurfaceView's
 * thread drives it in RENDERMODE_WHEN_DIRTY: a frame after each surface change, then one more
 * for each round of requestRender.
 */
class Harness {
    final EffectRenderer renderer = new EffectRenderer( RuntimeEnvironment.getApplication() );
    final List<byte[]> results = new ArrayList<>();
    final List<Bitmap> resultBitmaps = new ArrayList<>();
    boolean requested;

    Harness( final int width, final int height ) {
        // Clears GlRecorder's logs so that each harness starts from empty ones.
        GlRecorder.reset();
        renderer.surfaceView = new GLSurfaceView( RuntimeEnvironment.getApplication() ) {
            @Override
            public void requestRender() {
                requested = true;
            }
        };
        // 8x8 bitmaps in distinct colours, so that an upload's logged colour tells base, overlay
        // and outline apart.
        renderer.baseBitmap = bitmap( 0xff204080 );
        renderer.overlayBitmap = bitmap( 0xff808080 );
        renderer.outlineBitmap = bitmap( 0xffffffff );
        renderer.listener = ( bitmap, imageBytes ) -> {
            resultBitmaps.add( bitmap );
            results.add( imageBytes );
        };
        renderer.onSurfaceCreated( null, null );
        resize( width, height );
    }

    static Bitmap bitmap( final int colour ) {
        final Bitmap bitmap = Bitmap.createBitmap( 8, 8, Bitmap.Config.ARGB_8888 );
        bitmap.eraseColor( colour );
        return bitmap;
    }

    void resize( final int width, final int height ) {
        renderer.onSurfaceChanged( null, width, height );
        // GLSurfaceView draws after every surface change, so a resize counts as a request.
        requested = true;
    }

    void load( final String name ) {
        renderer.loadEffect( new EffectSettings( name, EffectActivity.effectFile( name ) ) );
    }

    /**
     * Draws frames while they are asked for, at most max; returns how many were drawn.
     */
    int draw( final int max ) {
        int frames = 0;
        while( requested && frames < max ) {
            // Cleared before drawing, so that only a requestRender made during this frame asks for
            // the next one.
            requested = false;
            renderer.onDrawFrame( null );
            frames++;
        }
        return frames;
    }
}
