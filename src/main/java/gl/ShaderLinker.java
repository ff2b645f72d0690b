/*
 * Turns GLSL source into a shader object with create, and joins a vertex and a fragment shader
 * into a program with link. Each step checks its status and throws an IllegalStateException whose
 * message ends with GL's info log.
 */
package gl;

import android.opengl.GLES20;

/**
 * Compiles shader objects and links them into programs. A failure throws with GL's info log.
 */
public final class ShaderLinker {
    private ShaderLinker() {
    }

    /**
     * Compiles source as a shader of type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER) and returns
     * the shader object.
     */
    public static int create( final int type, final String source ) {
        final int shader = GLES20.glCreateShader( type );
        GLES20.glShaderSource( shader, source );
        GLES20.glCompileShader( shader );
        final int[] status = new int[1];
        GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, status, 0 );
        // A status of 0 means the compile failed; the shader is deleted before the throw so that
        // the failed object is not left in the context.
        if( status[0] == 0 ) {
            final String log = GLES20.glGetShaderInfoLog( shader );
            GLES20.glDeleteShader( shader );
            throw new IllegalStateException( "Shader compile failed: " + log );
        }
        return shader;
    }

    /**
     * Links the two shaders into a program, attribute i bound to index i.
     */
    public static int link( final int vertexShader, final int fragmentShader, final String[] attributes ) {
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader( program, vertexShader );
        GLES20.glAttachShader( program, fragmentShader );
        for( int i = 0; i < attributes.length; i++ ) {
            // Bindings take effect only at link time, so they must come before glLinkProgram;
            // {"a_position", "a_uv"} puts a_position at 0 and a_uv at 1.
            GLES20.glBindAttribLocation( program, i, attributes[i] );
        }
        GLES20.glLinkProgram( program );
        final int[] status = new int[1];
        GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, status, 0 );
        if( status[0] == 0 ) {
            final String log = GLES20.glGetProgramInfoLog( program );
            GLES20.glDeleteProgram( program );
            throw new IllegalStateException( "Program link failed: " + log );
        }
        return program;
    }
}
