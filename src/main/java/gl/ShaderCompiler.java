/*
 * Loads shader text from the app's assets as UTF-8 strings: fragment sources get a default float
 * precision put in front, and vertex sources come back unchanged. The GL compile itself happens
 * later, in ShaderLinker.create.
 */
package gl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads GLSL ES 1.00 shader sources from the app's assets, ready for ShaderLinker.create.
 */
public final class ShaderCompiler {
    /**
     * GLSL ES gives fragment shaders no default float precision, so each one gets this first.
     */
    private static final String FRAGMENT_PRECISION = "precision mediump float;\n";

    private ShaderCompiler() {
    }

    /**
     * The fragment shader at path, with the default float precision in front.
     */
    public static String compile( final Context context, final String path ) {
        return FRAGMENT_PRECISION + read( context, path );
    }

    /**
     * The vertex shader at path, as it is: vertex shaders have a default float precision.
     */
    public static String compileVertex( final Context context, final String path ) {
        return read( context, path );
    }

    private static String read( final Context context, final String path ) {
        try( InputStream stream = context.getAssets().open( path ) ) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. All the bytes are
            // gathered before decoding, so a multi-byte UTF-8 character split across two 4096-byte
            // reads still decodes correctly.
            for( int n; ( n = stream.read( buffer ) ) > 0; ) {
                out.write( buffer, 0, n );
            }
            return out.toString( StandardCharsets.UTF_8.name() );
        } catch( IOException e ) {
            throw new IllegalStateException( "Cannot read shader " + path, e );
        }
    }
}
