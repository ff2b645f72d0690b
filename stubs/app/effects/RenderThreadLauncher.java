/*
 * Renderer callbacks run synchronously on the test thread here, unlike GLSurfaceView, which makes
 * them on its own render thread.
 */
package app.effects;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for GLSurfaceView's render thread, which Robolectric never runs (there is no EGL
 * surface). Not a test: it starts EffectActivity under Robolectric with an Intent made from
 * -Dphoto=, -Deffect= and -Dfilter=, then does the thread's part and no more: onSurfaceCreated,
 * onSurfaceChanged at -Dsize=WxH (300x500 by default) and onDrawFrame until the Activity has written
 * its PNG, which it copies to -Dout= and reports. Robolectric's GLES20 draws nothing, so the pixels
 * are those glReadPixels leaves.
 */
@RunWith( RobolectricTestRunner.class )
public class RenderThreadLauncher {
    @Test
    public void run() throws Exception {
        final String effect = System.getProperty( "effect", "No effect" );
        final Intent intent = new Intent( Intent.ACTION_MAIN, Uri.fromFile( new File( System.getProperty( "photo" ) ).getAbsoluteFile() ) );
        intent.putExtra( EffectActivity.EXTRA_EFFECT, effect );
        if( System.getProperty( "filter" ) != null ) {
            intent.putExtra( EffectActivity.EXTRA_FILTER, System.getProperty( "filter" ) );
        }
        final EffectActivity activity = Robolectric.buildActivity( EffectActivity.class, intent ).setup().get();
        final String[] size = System.getProperty( "size", "300x500" ).split( "x" );
        final File png = new File( activity.getFilesDir(), effect + ".png" );

        // GLSurfaceView passes real GL10 and EGLConfig objects; here the EGLConfig and every GL10
        // are null.
        activity.renderer.onSurfaceCreated( null, null );
        activity.renderer.onSurfaceChanged( null, Integer.parseInt( size[0] ), Integer.parseInt( size[1] ) );
        for( int frame = 0; frame < 100 && !png.exists(); frame++ ) {
            activity.renderer.onDrawFrame( null );
        }
        if( !png.exists() ) {
            throw new IllegalStateException( "No result after 100 frames" );
        }
        final File out = new File( System.getProperty( "out", "result.png" ) ).getAbsoluteFile();
        Files.copy( png.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING );
        final Bitmap result = BitmapFactory.decodeFile( out.getPath() );
        System.out.println( out + ": " + result.getWidth() + "x" + result.getHeight() );
    }
}
