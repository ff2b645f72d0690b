/*
 * Pins down the renderer's step order frame by frame through GlRecorder's call log. It covers
 * which inputs an effect file sets or keeps, which steps release, a resize or a new context redo,
 * and how timeStrength advances. frames and targets build the expected per-frame logs that the
 * order test compares whole.
 */
package app.effects;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import model.EffectSettings;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { GlRecorder.class, GlRecorder.Uploads.class } )
public class EffectRulesTest {
    // The calls of the last step: the LUT upload, the LUT pass and the export pass.
    private static final String EFFECT = "upload ff000091, draw lutattr.fsh, draw export.fsh";

    @Test
    public void loadEffectReadsPathsAndKeepsWhatAFileLeavesOut() throws Exception {
        final Harness h = new Harness( 300, 500 );
        h.load( "Crumbled Paper" );
        h.draw( 20 );
        final HashSet<String> overlays = new HashSet<>();
        for( int frame = 0; frame < 40; frame++ ) {
            GlRecorder.calls.clear();
            h.renderer.onDrawFrame( null );
            // Index 2 is the overlay upload of each frame; over 40 frames it must switch between
            // exactly the two Crumbled Paper images.
            overlays.add( GlRecorder.calls.get( 2 ) );
        }
        assertEquals( new HashSet<>( Arrays.asList( GlRecorder.Uploads.of( "asset/crumbled_paper1.jpg" ),
                GlRecorder.Uploads.of( "asset/crumbled_paper2.jpg" ) ) ), overlays );

        // Marker's own file sets its background; Art Paper's sets only the overlay and the shader.
        h.load( "Marker" );
        h.draw( 20 );
        h.renderer.loadEffect( new EffectSettings( "Marker", "effects/art_paper.json" ) );
        GlRecorder.calls.clear();
        h.draw( 20 );
        // Calls 2 to 4 are the overlay upload, the background upload and the effect pass.
        assertEquals( Arrays.asList( GlRecorder.Uploads.of( "asset/art_paper.jpg" ), GlRecorder.Uploads.of( "asset/marker_paper.jpg" ),
                "draw paper.fsh" ), GlRecorder.calls.subList( 2, 5 ) );

        // A file that is missing or is no JSON keeps the shader, and still asks for a frame.
        for( final String path : new String[] { "effects/missing.json", "shaders/export.fsh" } ) {
            h.renderer.loadEffect( new EffectSettings( "Marker", path ) );
            assertTrue( h.requested );
            GlRecorder.calls.clear();
            h.draw( 20 );
            // shaders/export.fsh exists but is not JSON; the draw still uses paper.fsh from Art
            // Paper's file.
            assertEquals( "draw paper.fsh", GlRecorder.calls.get( GlRecorder.calls.size() - 1 ) );
        }
    }

    /**
     * What each frame asks of the GPU, a frame per entry, until no more frames are asked for.
     */
    private static List<String> frames( final Harness h ) {
        final List<String> frames = new ArrayList<>();
        while( h.requested ) {
            GlRecorder.calls.clear();
            // draw(1) draws one frame and clears requested; the loop ends when that frame makes no
            // requestRender.
            h.draw( 1 );
            frames.add( String.join( ", ", GlRecorder.calls ) );
        }
        return frames;
    }

    private static List<String> targets( final String size ) {
        final String target = "target " + size;
        // The first two target frames allocate one and then two render targets at the capture
        // size.
        final List<String> frames = new ArrayList<>( Arrays.asList( target, target + ", " + target ) );
        for( int blur = 0; blur < 4; blur++ ) {
            // Each of the four blur frames allocates a target and runs dblur.fsh twice.
            frames.add( target + ", draw dblur.fsh, draw dblur.fsh" );
        }
        frames.add( EFFECT );
        return frames;
    }

    @Test
    public void eachFrameTakesOneStepInOrderAndTheEffectComesLast() {
        final Harness h = new Harness( 300, 500 );
        h.load( "No effect" );
        // Frame one uploads the base, frame two the overlay and outline, and frame three records
        // nothing; with the six target frames and the effect frame, that makes ten.
        final List<String> all = new ArrayList<>( Arrays.asList( "upload ff204080", "upload ff808080, upload ffffffff", "" ) );
        all.addAll( targets( "300x300" ) );
        assertEquals( all, frames( h ) );

        h.renderer.release();
        assertEquals( all, frames( h ) );

        // At the same size only the final effect frame runs again; a new size redoes every target
        // step but not the uploads.
        h.resize( 300, 500 );
        assertEquals( Arrays.asList( EFFECT ), frames( h ) );
        h.resize( 400, 400 );
        assertEquals( targets( "400x400" ), frames( h ) );

        // A new context: every program is built again and every step redone.
        GlRecorder.compiled.clear();
        h.renderer.onSurfaceCreated( null, null );
        h.resize( 300, 500 );
        assertEquals( all, frames( h ) );
        // onSurfaceCreated on a new context compiles all 13 shader sources again and redoes every
        // step, uploads included.
        assertEquals( 13, GlRecorder.compiled.size() );
    }

    @Test
    public void timeStrengthWrapsToZeroAfterPassingOne() {
        final Harness h = new Harness( 300, 500 );
        h.load( "Fade" );
        h.draw( 10 );
        float last = -1f;
        int wraps = 0;
        for( int frame = 0; frame < 600; frame++ ) {
            h.draw( 1 );
            final float time = GlRecorder.uniforms.get( "timeStrength" )[0];
            assertTrue( time <= 1f );
            if( time < last ) {
                assertEquals( 0f, time, 0f );
                assertTrue( last > 0.99f );
                wraps++;
            } else {
                // Each frame adds 0.002. The first frame, with last at -1, may take any value,
                // hence the tolerance of 1.
                assertEquals( 0.002f, time - last, last < 0f ? 1f : 1e-4f );
            }
            last = time;
        }
        // At 0.002 a frame, timeStrength passes 1 after about 500 frames, so 600 frames give
        // exactly one wrap.
        assertEquals( 1, wraps );
    }
}
