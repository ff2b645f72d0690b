/*
 * Runs EffectActivity under Robolectric with the GL shadows, on a 40x30 PNG and the "Canvas"
 * effect. It checks how onCreate wires up the renderer, then plays the GL thread's callbacks by
 * hand until the result file appears.
 */
package app.effects;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { GlRecorder.class, GlRecorder.Uploads.class } )
public class EffectActivityTest {
    @Test
    public void startsTheRendererOnTheIntentsPhotoAndEffect() throws Exception {
        final File photo = new File( RuntimeEnvironment.getApplication().getCacheDir(), "photo.png" );
        try( FileOutputStream out = new FileOutputStream( photo ) ) {
            final Bitmap source = Bitmap.createBitmap( 40, 30, Bitmap.Config.ARGB_8888 );
            source.eraseColor( 0xff204080 );
            // A quality-100 PNG is lossless and the colour is opaque, so the decoded photo keeps
            // 0xff204080 exactly.
            source.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        final Intent intent = new Intent( Intent.ACTION_MAIN, Uri.fromFile( photo ) ).putExtra( EffectActivity.EXTRA_EFFECT, "Canvas" );
        GlRecorder.reset();
        // setup runs onCreate through onResume; the intent has no filter extra, so the activity
        // falls back to "No filter".
        final EffectActivity activity = Robolectric.buildActivity( EffectActivity.class, intent ).setup().get();
        final EffectRenderer renderer = activity.renderer;
        assertSame( activity.surfaceView, renderer.surfaceView );
        assertEquals( 0xff204080, renderer.baseBitmap.getPixel( 4, 4 ) );
        assertSame( renderer.baseBitmap, renderer.overlayBitmap );
        // An outline with no line on it: transparent, at the photo's size
        assertEquals( 40, renderer.outlineBitmap.getWidth() );
        assertEquals( 30, renderer.outlineBitmap.getHeight() );
        assertEquals( 0, renderer.outlineBitmap.getPixel( 4, 4 ) );

        // What GLSurfaceView's thread would do
        renderer.onSurfaceCreated( null, null );
        renderer.onSurfaceChanged( null, 300, 500 );
        final File result = new File( activity.getFilesDir(), "Canvas.png" );
        // Frames are drawn until the listener has written Canvas.png; the 20-frame cap ends the
        // test instead of looping forever if no capture comes.
        for( int frame = 0; frame < 20 && !result.exists(); frame++ ) {
            renderer.onDrawFrame( null );
        }
        assertEquals( "draw canvas.fsh", GlRecorder.calls.get( GlRecorder.calls.size() - 1 ) );
        // The saved PNG is as wide as the 300x500 surface, because the capture is a 300x300
        // square.
        assertEquals( 300, BitmapFactory.decodeFile( result.getPath() ).getWidth() );
    }
}
