/*
 * Decodes the photo named by the launching Intent and hands it to an EffectRenderer on a
 * GLSurfaceView, together with the chosen effect and filter, then saves each PNG the renderer
 * reports. onCreate sets every renderer field and the listener before setRenderer, and only then
 * asks for the effect and the filter. onPause and onResume pass the lifecycle on to the view.
 * Missing extras fall back to "No effect" and "No filter".
 */
package app.effects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import model.EffectSettings;

/**
 * Shows the photo in the launching Intent's data Uri with the effect and filter that its extras
 * name, and writes each PNG the renderer reports to files/&lt;effect name&gt;.png. An effect's file
 * is effects/&lt;name in lower case, spaces as underscores&gt;.json ("Art Paper" reads
 * effects/art_paper.json); a filter's LUT is asset/luts/&lt;filter&gt;.png.
 */
public class EffectActivity extends Activity {
    public static final String EXTRA_EFFECT = "effect";
    public static final String EXTRA_FILTER = "filter";

    GLSurfaceView surfaceView;
    EffectRenderer renderer;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        final Bitmap photo;
        // The Intent's data Uri is opened through the content resolver, so both file and content
        // Uris can be read; a read failure stops the activity with an unchecked exception.
        try( InputStream stream = getContentResolver().openInputStream( getIntent().getData() ) ) {
            photo = BitmapFactory.decodeStream( stream );
        } catch( IOException e ) {
            throw new IllegalStateException( "Cannot read the photo " + getIntent().getData(), e );
        }
        final String effect = extra( EXTRA_EFFECT, "No effect" );
        final String filter = extra( EXTRA_FILTER, "No filter" );

        surfaceView = new GLSurfaceView( this );
        surfaceView.setEGLContextClientVersion( 2 );
        renderer = new EffectRenderer( this );
        renderer.surfaceView = surfaceView;
        renderer.baseBitmap = photo;
        // The overlay and outline come from parts of the app that these files do not hold: the
        // photo stands in for the overlay, and a transparent bitmap for an outline with no line.
        renderer.overlayBitmap = photo;
        renderer.outlineBitmap = Bitmap.createBitmap( photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888 );
        // The effect name is captured once, so every PNG for this activity overwrites the same
        // file, e.g. files/Canvas.png for "Canvas".
        renderer.listener = ( bitmap, imageBytes ) -> save( effect, imageBytes );
        surfaceView.setRenderer( renderer );
        // WHEN_DIRTY draws only after a surface change or a requestRender, so the renderer must
        // ask for each frame it needs.
        surfaceView.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
        setContentView( surfaceView );

        renderer.loadEffect( new EffectSettings( effect, effectFile( effect ) ) );
        // With no filter extra the path is asset/luts/No filter.png; the tests expect a LUT path
        // with no asset behind it to draw with asset/luts/lut_original.png.
        renderer.setFilter( new EffectSettings( filter, "asset/luts/" + filter + ".png" ) );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView must be told of pause and resume so that it can stop and restart its
        // render thread.
        surfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
    }

    /**
     * The asset path of an effect's file: "Art Paper" is effects/art_paper.json.
     */
    static String effectFile( final String name ) {
        // Locale.ROOT makes the lower-casing the same whatever the device's locale; "White lines"
        // gives effects/white_lines.json.
        return "effects/" + name.toLowerCase( Locale.ROOT ).replace( ' ', '_' ) + ".json";
    }

    private String extra( final String key, final String fallback ) {
        final String value = getIntent().getStringExtra( key );
        // getStringExtra gives null for an absent key, which selects the fallback.
        return value != null ? value : fallback;
    }

    private void save( final String effect, final byte[] imageBytes ) {
        try( FileOutputStream out = new FileOutputStream( new File( getFilesDir(), effect + ".png" ) ) ) {
            out.write( imageBytes );
        } catch( IOException e ) {
            throw new IllegalStateException( "Cannot write the result of " + effect, e );
        }
    }
}
