/*
 * Replaces GLES20 and GLUtils.texImage2D under Robolectric with recorders. Shader sources are
 * matched back to their asset names, and each program takes the name of its last attached shader.
 * Draws and target allocations go into calls, and bitmap uploads are logged there by their centre
 * colour. reset clears the logs and the failure settings between tests, while the shader, program,
 * asset and uniform-location maps carry over.
 */
package app.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test shadow of GLES20 that writes down what the renderer asks of the GPU: each draw by the shader
 * asset of its program, each render target, and the last value of each uniform. It can fail the
 * next compile or link, and hands glReadPixels the pixels a test sets.
 */
@Implements( GLES20.class )
public class GlRecorder extends ShadowGLES20 {
    /**
     * Every recorded call in order: "draw <shader>", "target <w>x<h>" or "upload <colour>".
     */
    static final List<String> calls = new ArrayList<>();
    static final List<String> compiled = new ArrayList<>();
    /**
     * Only glUniform2f is recorded, by uniform name, keeping the last two floats set.
     */
    static final Map<String, float[]> uniforms = new HashMap<>();
    /**
     * null means success; set either one to make the next status query report failure and hand it
     * back as the info log.
     */
    static String compileLog, linkLog;
    /**
     * Ints handed to glReadPixels, in GL's bottom-up row order; null leaves the buffer untouched.
     */
    static int[] pixels;
    /**
     * Maps shader id to asset name, and program id to the name of the last shader attached to it.
     */
    private static final Map<Integer, String> shaders = new HashMap<>(), programs = new HashMap<>();
    private static final Map<String, String> assets = new HashMap<>();
    /**
     * A uniform's location is its index in this list, shared by all programs and never cleared, so
     * locations stay stable across reset.
     */
    private static final List<String> uniformNames = new ArrayList<>();
    private static int program;

    static void reset() {
        calls.clear();
        compiled.clear();
        uniforms.clear();
        compileLog = linkLog = null;
        pixels = null;
    }

    /**
     * The name of the shader asset that source holds, once the default precision that fragment
     * shaders get in front is taken off.
     */
    static String assetOf( final String source ) throws Exception {
        // The prefix is stripped only once, at the start; "?" comes back when no file under
        // shaders/ matches exactly.
        final String text = source.replaceFirst( "^precision mediump float;\n", "" );
        for( final String name : RuntimeEnvironment.getApplication().getAssets().list( "shaders" ) ) {
            if( text.equals( asset( "shaders/" + name ) ) ) {
                return name;
            }
        }
        return "?";
    }

    static String asset( final String path ) throws Exception {
        // Each asset is read once and cached by path for the rest of the run.
        if( !assets.containsKey( path ) ) {
            try( InputStream in = RuntimeEnvironment.getApplication().getAssets().open( path ) ) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo( out );
                assets.put( path, out.toString( "UTF-8" ) );
            }
        }
        return assets.get( path );
    }

    @Implementation
    protected static void glShaderSource( final int shader, final String source ) throws Exception {
        shaders.put( shader, assetOf( source ) );
        compiled.add( shaders.get( shader ) );
    }

    @Implementation
    protected static void glGetShaderiv( final int shader, final int pname, final int[] params, final int offset ) {
        // pname is ignored: every query on any shader reports 1 unless compileLog is set.
        params[offset] = compileLog == null ? 1 : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog( final int shader ) {
        return compileLog;
    }

    @Implementation
    protected static void glGetProgramiv( final int program, final int pname, final int[] params, final int offset ) {
        params[offset] = linkLog == null ? 1 : 0;
    }

    @Implementation
    protected static String glGetProgramInfoLog( final int program ) {
        return linkLog;
    }

    /** The vertex shader is attached first, so a program is named after its fragment shader. */
    @Implementation
    protected static void glAttachShader( final int program, final int shader ) {
        // Each attach overwrites the entry, so with the vertex shader attached first, a program
        // maps to its fragment shader, e.g. export.fsh.
        programs.put( program, shaders.get( shader ) );
    }

    @Implementation
    protected static void glUseProgram( final int used ) {
        program = used;
    }

    @Implementation
    protected static void glDrawElements( final int mode, final int count, final int type, final int offset ) {
        calls.add( "draw " + programs.get( program ) );
    }

    @Implementation
    protected static void glTexImage2D( final int target, final int level, final int internalformat, final int width, final int height,
            final int border, final int format, final int type, final Buffer data ) {
        // This form is logged as a render target of its size, e.g. "target 300x300"; bitmap
        // uploads go through GLUtils instead.
        calls.add( "target " + width + "x" + height );
    }

    @Implementation
    protected static int glGetUniformLocation( final int program, final String name ) {
        if( !uniformNames.contains( name ) ) {
            uniformNames.add( name );
        }
        // The first name asked for gets 0 and the next new one gets 1, whatever the program.
        return uniformNames.indexOf( name );
    }

    @Implementation
    protected static void glUniform2f( final int location, final float x, final float y ) {
        uniforms.put( uniformNames.get( location ), new float[] { x, y } );
    }

    @Implementation
    protected static void glReadPixels( final int x, final int y, final int width, final int height, final int format, final int type, final Buffer buffer ) {
        if( pixels != null ) {
            ( (IntBuffer)buffer ).put( pixels );
        }
    }

    /**
     * Writes down each bitmap upload by the colour at its centre.
     */
    @Implements( GLUtils.class )
    public static class Uploads {
        @Implementation
        protected static void texImage2D( final int target, final int level, final Bitmap bitmap, final int border ) {
            calls.add( "upload " + colour( bitmap ) );
        }

        /**
         * The call that uploading the image at this asset path writes down.
         */
        static String of( final String path ) throws Exception {
            try( InputStream in = RuntimeEnvironment.getApplication().getAssets().open( path ) ) {
                // Decoding the asset and naming it the same way yields the string that an upload
                // of that image logs.
                return "upload " + colour( BitmapFactory.decodeStream( in ) );
            }
        }

        static String colour( final Bitmap bitmap ) {
            // Gives the centre pixel as lower-case hex, e.g. "ff204080"; distinct one-colour
            // bitmaps make each upload easy to tell apart.
            return Integer.toHexString( bitmap.getPixel( bitmap.getWidth() / 2, bitmap.getHeight() / 2 ) );
        }
    }
}
