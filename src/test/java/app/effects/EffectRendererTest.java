/*
 * Checks, through GlRecorder and Harness, which shaders the renderer compiles and draws and how GL
 * failures surface. It also checks when the listener is called, when the frame overlay is drawn,
 * and how glReadPixels output becomes the result bitmap.
 */
package app.effects;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import model.EffectSettings;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { GlRecorder.class, GlRecorder.Uploads.class } )
public class EffectRendererTest {
    @Test
    public void drawsNoEffectFromItsAssetsAndCapturesTheSquare() {
        final Harness h = new Harness( 300, 500 );
        h.load( "No effect" );
        h.draw( 20 );
        // The vertex shader is compiled first and the export pass last; the base photo's colour,
        // 0xff204080, shows that the photo was uploaded.
        assertEquals( "quad.vsh", GlRecorder.compiled.get( 0 ) );
        assertEquals( "export.fsh", GlRecorder.compiled.get( GlRecorder.compiled.size() - 1 ) );
        assertTrue( GlRecorder.calls.contains( "upload ff204080" ) );
        assertEquals( "draw export.fsh", GlRecorder.calls.get( GlRecorder.calls.size() - 1 ) );
        assertEquals( 300, h.renderer.result.getWidth() );
        // A 300x500 surface gives a 300x300 result: the capture is a square as wide as the
        // surface.
        assertEquals( 300, h.renderer.result.getHeight() );
    }

    @Test
    public void failedCompileOrLinkThrowsWithGlsLog() {
        final EffectRenderer renderer = new EffectRenderer( RuntimeEnvironment.getApplication() );
        GlRecorder.reset();
        GlRecorder.compileLog = "0:3: 'blurVec' : undeclared identifier";
        // No Harness or bitmaps are needed here: the failure comes while onSurfaceCreated builds
        // the programs, with a message ending in the log set here.
        Exception e = assertThrows( IllegalStateException.class, () -> renderer.onSurfaceCreated( null, null ) );
        assertTrue( e.getMessage(), e.getMessage().endsWith( "'blurVec' : undeclared identifier" ) );

        // reset clears compileLog, so this time compiling passes and only linking fails.
        GlRecorder.reset();
        GlRecorder.linkLog = "varying v_uv not written";
        e = assertThrows( IllegalStateException.class, () -> renderer.onSurfaceCreated( null, null ) );
        assertTrue( e.getMessage(), e.getMessage().endsWith( "varying v_uv not written" ) );
    }

    @Test
    public void listenerGetsOnePngPerLoadEffectOrSetFilter() {
        final Harness h = new Harness( 300, 500 );
        h.load( "No effect" );
        h.draw( 20 );
        assertEquals( 1, h.results.size() );
        final Bitmap png = BitmapFactory.decodeByteArray( h.results.get( 0 ), 0, h.results.get( 0 ).length );
        assertEquals( 300, png.getWidth() );
        assertEquals( 300, png.getHeight() );
        assertFalse( h.resultBitmaps.get( 0 ).isRecycled() );

        h.renderer.release();
        // release makes the renderer draw its steps again but sends no new PNG; setFilter and
        // loadEffect each add one.
        h.draw( 20 );
        assertEquals( 1, h.results.size() );
        h.renderer.setFilter( new EffectSettings( "No filter", null ) );
        h.draw( 20 );
        assertEquals( 2, h.results.size() );
        h.load( "No effect" );
        h.draw( 20 );
        assertEquals( 3, h.results.size() );
        // Later captures recycle the renderer's result, not the bitmaps the listener was given.
        assertFalse( h.resultBitmaps.get( 0 ).isRecycled() );
    }

    @Test
    public void frameIsDrawnOverTheEffectOnlyWhenThereIsOne() {
        final Harness h = new Harness( 300, 500 );
        h.load( "No effect" );
        h.draw( 20 );
        assertFalse( GlRecorder.calls.contains( "draw frame.fsh" ) );

        h.renderer.frameBitmap = Harness.bitmap( 0xff00ff00 );
        // release follows the setting of frameBitmap so that the redrawn steps upload it; the
        // frame pass then comes right after the export pass.
        h.renderer.release();
        GlRecorder.calls.clear();
        h.draw( 20 );
        assertTrue( GlRecorder.calls.contains( "upload ff00ff00" ) );
        final int n = GlRecorder.calls.size();
        assertEquals( Arrays.asList( "draw export.fsh", "draw frame.fsh" ), GlRecorder.calls.subList( n - 2, n ) );
    }

    @Test
    public void captureFlipsTheRowsAndSwapsRedAndBlue() {
        final Harness h = new Harness( 2, 3 );
        h.load( "No effect" );
        // GL's rows run bottom-up, each pixel's bytes R, G, B, A read as the int 0xAABBGGRR.
        GlRecorder.pixels = new int[] { 0xff0000ff, 0xff00ff00, 0xffff0000, 0xff302010 };
        h.draw( 20 );
        final Bitmap result = h.renderer.result;
        // The 2x3 surface gives a 2x2 capture of four ints, and the last two ints are GL's top
        // row. So pixels[3], with bytes 10 20 30 ff, becomes 0xff102030 at (1, 0), and pixels[0]
        // becomes 0xffff0000 at (0, 1).
        assertEquals( 0xff0000ff, result.getPixel( 0, 0 ) );
        assertEquals( 0xff102030, result.getPixel( 1, 0 ) );
        assertEquals( 0xffff0000, result.getPixel( 0, 1 ) );
        assertEquals( 0xff00ff00, result.getPixel( 1, 1 ) );
    }
}
