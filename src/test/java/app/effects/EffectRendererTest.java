package app.effects;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { GlRecorder.class, GlRecorder.Uploads.class } )
public class EffectRendererTest {
    @Test
    public void drawsNoEffectFromItsAssetsAndCapturesTheSquare() {
        final Harness h = new Harness( 300, 500 );
        h.load( "No effect" );
        h.draw( 20 );
        assertEquals( "quad.vsh", GlRecorder.compiled.get( 0 ) );
        assertEquals( "export.fsh", GlRecorder.compiled.get( GlRecorder.compiled.size() - 1 ) );
        assertTrue( GlRecorder.calls.contains( "upload ff204080" ) );
        assertEquals( "draw export.fsh", GlRecorder.calls.get( GlRecorder.calls.size() - 1 ) );
        assertEquals( 300, h.renderer.result.getWidth() );
        assertEquals( 300, h.renderer.result.getHeight() );
    }

    @Test
    public void failedCompileOrLinkThrowsWithGlsLog() {
        final EffectRenderer renderer = new EffectRenderer( RuntimeEnvironment.getApplication() );
        GlRecorder.reset();
        GlRecorder.compileLog = "0:3: 'blurVec' : undeclared identifier";
        Exception e = assertThrows( IllegalStateException.class, () -> renderer.onSurfaceCreated( null, null ) );
        assertTrue( e.getMessage(), e.getMessage().endsWith( "'blurVec' : undeclared identifier" ) );

        GlRecorder.reset();
        GlRecorder.linkLog = "varying v_uv not written";
        e = assertThrows( IllegalStateException.class, () -> renderer.onSurfaceCreated( null, null ) );
        assertTrue( e.getMessage(), e.getMessage().endsWith( "varying v_uv not written" ) );
    }
}
