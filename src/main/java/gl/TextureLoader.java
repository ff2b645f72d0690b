/*
 * Creates GL_TEXTURE_2D objects from Bitmaps, either given directly or decoded from an asset path,
 * and returns the texture name. Both paths end in loadTexture, whose GL calls must run on the
 * thread that holds the GL context.
 */
package gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads bitmaps as 2D textures. Each texture is left bound on the active unit, so a caller may
 * pick the unit with glActiveTexture and sample it there without binding it again.
 */
public final class TextureLoader {
    private TextureLoader() {
    }

    /**
     * Linear filters without mipmaps and clamp-to-edge wrapping keep a texture of any size complete
     * in OpenGL ES 2.0.
     */
    public static int loadTexture( final Context context, final Bitmap bitmap ) {
        final int[] ids = new int[1];
        GLES20.glGenTextures( 1, ids, 0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, ids[0] );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        // Uploads level 0 from the bitmap's own pixels; GL keeps its own copy, so the bitmap may
        // be changed or recycled afterwards.
        GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
        return ids[0];
    }

    /**
     * Decodes the image at the asset path and uploads it; the decoded bitmap is freed afterwards.
     */
    public static int loadAssetTexture( final Context context, final String path ) {
        final Bitmap bitmap;
        try( InputStream stream = context.getAssets().open( path ) ) {
            bitmap = BitmapFactory.decodeStream( stream );
        } catch( IOException e ) {
            throw new IllegalStateException( "Cannot read texture " + path, e );
        }
        // BitmapFactory returns null, rather than throwing, when the data is not an image it can
        // decode.
        if( bitmap == null ) {
            throw new IllegalStateException( "Cannot decode texture " + path );
        }
        final int texture = loadTexture( context, bitmap );
        // Only the bitmap decoded here is recycled; loadTexture leaves a bitmap passed in by a
        // caller alone.
        bitmap.recycle();
        return texture;
    }
}
