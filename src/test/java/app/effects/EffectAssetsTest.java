/*
 * Drives every effect file through a fresh Harness and checks three things: the frame count, the
 * last fragment shader compiled and drawn, and that exactly one PNG comes out. A second test swaps
 * filters on an effect that is already loaded.
 */
package app.effects;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import model.EffectSettings;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { GlRecorder.class, GlRecorder.Uploads.class } )
public class EffectAssetsTest {
    // These effects keep asking for frames, so draw(30) stops at its cap for them instead of after
    // ten.
    static final List<String> ANIMATED = Arrays.asList( "Fade", "Wet", "Drawn", "Neon", "Pool" );

    /**
     * Each effect on a new renderer, so that an input its file leaves out is missing, not kept.
     */
    @Test
    public void everyEffectDrawsWithItsOwnShaderAndInputs() throws Exception {
        for( final String name : new String[] { "Shadow", "Art Paper", "Crumbled Paper", "Concrete", "Wall", "Brick Wall",
                "Soft Wood", "Old Wood", "Painted Wood", "Silk", "Fabric", "White lines", "Marker", "Crayon", "Pencil",
                "Hatching", "Acryl", "Aquarelle", "Smears", "Canvas", "Retro Poster", "Woodwork", "Stamp", "Fairy",
                "Leather", "Bath Towel", "Knitted", "Sand", "Neon Graffiti", "Candy", "Shiny", "Glass", "Watercolor",
                "Carving", "Fade", "Wet", "Drawn", "Neon", "Pool" } ) {
            final Harness h = new Harness( 300, 500 );
            h.load( name );
            final String file = GlRecorder.asset( EffectActivity.effectFile( name ) );
            // substring(8) drops the eight characters of "shaders/" from the JSON's shader path,
            // e.g. "shaders/paper.fsh" gives "paper.fsh". Carving is expected to draw with
            // export_carving.fsh, whatever its file names.
            final String shader = name.equals( "Carving" ) ? "export_carving.fsh" : new JSONObject( file ).getString( "shader" ).substring( 8 );
            // Nine steps, the capture, and for animated effects a frame after every draw.
            assertEquals( name, ANIMATED.contains( name ) ? 30 : 10, h.draw( 30 ) );
            assertEquals( name, shader, GlRecorder.compiled.get( GlRecorder.compiled.size() - 1 ) );
            assertEquals( name, "draw " + shader, GlRecorder.calls.get( GlRecorder.calls.size() - 1 ) );
            assertEquals( name, 1, h.results.size() );
        }
    }

    @Test
    public void setFilterDrawsItsOwnLutOrTheOriginalOne() throws Exception {
        final Harness h = new Harness( 300, 500 );
        h.load( "No effect" );
        h.draw( 20 );
        GlRecorder.calls.clear();
        // No real LUT sits at this path, so the renderer is expected to upload the original LUT,
        // run the LUT pass, and send a second PNG.
        h.renderer.setFilter( new EffectSettings( "No filter", "asset/luts/missing.png" ) );
        h.draw( 20 );
        assertTrue( GlRecorder.calls.contains( GlRecorder.Uploads.of( "asset/luts/lut_original.png" ) ) );
        assertTrue( GlRecorder.calls.contains( "draw lutattr.fsh" ) );
        assertEquals( 2, h.results.size() );

        GlRecorder.calls.clear();
        h.renderer.setFilter( new EffectSettings( "Paper", "asset/paper.jpg" ) );
        h.draw( 20 );
        // A new filter on a loaded effect redoes only the LUT upload, the LUT pass and the export
        // pass, with no target or blur steps, and gives a third PNG.
        assertEquals( Arrays.asList( GlRecorder.Uploads.of( "asset/paper.jpg" ), "draw lutattr.fsh", "draw export.fsh" ), GlRecorder.calls );
        assertEquals( 3, h.results.size() );
    }
}
