/*
 * Renders a source bitmap through a chosen effect into a square image and returns a Bitmap copy
 * plus PNG bytes. loadEffect reads an effect JSON asset into a shader path and asset paths, and
 * setFilter picks a lookup-table asset. Neither of them touches GL. On the GL thread,
 * onSurfaceCreated builds the quad buffers, one framebuffer and the helper programs, and
 * onSurfaceChanged sizes the square area. renderFrame then uploads bitmaps, builds a LUT target
 * and four blur targets, and hands off to a per-effect draw method that binds textures from unit 3
 * upward. Asset textures loaded for one frame are deleted at the end of that frame.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import setup.AppInitializer;
import setup.VertexShaderAsset;

import gl.ShaderCompiler;
import gl.ShaderLinker;
import gl.TextureLoader;

import model.EffectSettings;

/**
 * Renderer that applies one named effect to baseBitmap and reports a PNG of the result. Work is
 * driven by dirtyFlags. Each frame handles at most one pending upload or render-target step, then
 * requests another frame. Only when none of the base, overlay, frame or pass flags is left does it
 * draw the effect and, if FLAG_CAPTURE is set, capture it. All GLES20 calls here must run on the
 * GL thread; loadEffect, setFilter and release only change fields and ask for a frame. They and
 * onDrawFrame hold the renderer's lock, so a request made during a frame is never lost.
 */
public class EffectRenderer implements GLSurfaceView.Renderer {
    /**
     * Used for asset access by the loaders and the shader compiler, and to open the effect JSON.
     * The constructor passes it to AppInitializer.init before storing it.
     */
    private final Context context;
    public Context appContext;
    /**
     * Must be assigned before release, loadEffect, setFilter or the first frame, because each of
     * them calls requestRender on it and would otherwise throw a NullPointerException.
     */
    public GLSurfaceView surfaceView;
    /**
     * Limits the listener to one callback per loadEffect or setFilter call. release does not reset
     * it, so a capture triggered only by release reaches the listener only if nothing was sent
     * since the last loadEffect or setFilter.
     */
    private boolean resultSent = false;

    /**
     * onResult is called from renderFrame inside onDrawFrame, so it runs on the GL thread while
     * the renderer's lock is held; a slow listener delays the frame.
     */
    public ResultListener listener;

    public interface ResultListener {
        /**
         * bitmap is a separate ARGB_8888 copy of the captured image, and imageBytes is the same
         * capture encoded as PNG.
         */
        void onResult(Bitmap bitmap, byte[] imageBytes);
    }

    /**
     * Uploaded to baseTexture when FLAG_BASE_TEXTURE is handled, and blurred into blurTexture3
     * during the pass steps. It is bound to unit 0 as "tex" in every effect draw.
     */
    public Bitmap baseBitmap;
    /**
     * Uploaded to overlayTexture and used as the start of the blurTexture0 to blurTexture2 chain.
     * It is also read directly as "outline" by the wall, outline and light passes.
     */
    public Bitmap overlayBitmap;
    /**
     * Optional. When it is null or recycled, frameTexture stays 0 and renderFrame skips the frame
     * overlay draw.
     */
    public Bitmap frameBitmap;
    /**
     * Uploaded in the same step as overlayBitmap and bound to unit 1 as "outline" by
     * bindBaseTextures.
     */
    public Bitmap outlineBitmap;
    /**
     * quadProgram holds a vertex shader id, not a linked program; loadProgram links it into every
     * fragment program, and destroy deletes it with glDeleteShader. effectProgram is the current
     * effect's linked program.
     */
    private int effectProgram, quadProgram;

    // Quad geometry
    private final float[] quadVertices = {-1.0f,1.0f,  -1.0f,-1.0f,  1.0f,-1.0f,  1.0f,1.0f};
    /**
     * One UV per vertex of quadVertices in the same order, so the top-left vertex (-1,1) samples
     * v=0. flippedUvs inverts v and is used by every offscreen pass (drawQuad with flip true).
     */
    private final float[] quadUvs = {0f,0f,  0f,1f,  1f,1f,  1f,0f};
    private final float[] flippedUvs = {0f,1f, 0f,0f, 1f,0f, 1f,1f};
    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the quad; the values fit GL_UNSIGNED_BYTE, which
     * drawQuad passes to glDrawElements.
     */
    private final byte[] quadIndices = {0,1,2, 2,3,0};

    /**
     * Holds four buffer ids in the order filled by onSurfaceCreated: 0 position, 1 UV, 2 flipped
     * UV, 3 index. The get*BufferId helpers depend on that order.
     */
    private BufferPool vboPool = new BufferPool();
    /**
     * Filled by Matrix.orthoM in onSurfaceChanged. With bounds of -1 to 1 on every axis it leaves
     * x and y unchanged, so the quad spans the viewport exactly.
     */
    private float[] mvpMatrix = new float[16];

    /**
     * Textures uploaded from the public bitmaps. Zero means none, and the nonzero checks before
     * deletion depend on fields being reset to 0.
     */
    private int  baseTexture = 0, overlayTexture = 0, frameTexture = 0, outlineTexture = 0;
    /**
     * Advanced by updateTimeStrength on each call and wrapped to 0 after passing 1, so animated
     * effects cycle over roughly 500 frames.
     */
    private float timeStrength  = 0f;
    /**
     * Nothing in this class assigns these after initialization, so bindBaseTextures sends
     * outlineColor as (0,0,0).
     */
    private float outlineR = 0f, outlineG = 0f, outlineB = 0f;
    /**
     * Chooses the draw method in renderFrame. Names with no matching branch fall through to
     * drawDefault, which binds only the base textures.
     */
    private String effectName = "";
    /**
     * viewWidth and viewHeight are the GL surface size. surfaceWidth and surfaceHeight are both
     * set to the smaller side, giving the square that is drawn, captured and used as the
     * render-target size.
     */
    private int viewWidth = 0, viewHeight = 0, surfaceWidth = 0, surfaceHeight = 0;
    /**
     * Scales the effect viewport around the view center in renderFrame; at 1f the effect fills the
     * square.
     */
    private float scale = 1f;

    /**
     * Path of the fragment shader currently linked into effectProgram. Setting it to "" forces
     * renderFrame to rebuild the program on the next draw.
     */
    private String currentShaderPath = "";
    /**
     * Filled by loadEffect from the effect JSON "inputs". A path is overwritten only when the new
     * JSON names that input.
     */
    private String shaderPath, patternsPath, bumpmapPath, displacementPath, sandPath, specularMapPath,
            noisetexPath, dispPath, backgroundPath, noisePath;
    /**
     * Inputs that may list several assets. Draw methods pick one at random per draw, except Acryl
     * and Wet, which use element 0 of overlayPaths and papertexPaths.
     */
    private String[] overlayPaths, basetexPaths, grungetexPaths, papertexPaths, hatchPaths;
    /**
     * Asset path of the lookup table that applyLut renders into lutTexture on every effect draw.
     */
    private String lutPath;

    /**
     * Each flag is a distinct power of two, so they can be combined with | and tested with & in
     * dirtyFlags.
     */
    private final short FLAG_NONE             = 0;
    private final short FLAG_CAPTURE          = 1;
    private final short FLAG_BASE_TEXTURE     = 2;
    private final short FLAG_OVERLAY_TEXTURES = 4;
    private final short FLAG_FRAME_TEXTURE    = 8;
    private final short FLAG_PASSES           = 16;
    /**
     * Pending work bits. renderFrame handles the upload and pass flags first, one step per frame,
     * and takes the draw path only when just FLAG_CAPTURE or nothing is left.
     */
    private int dirtyFlags = FLAG_NONE;

    /**
     * Frame counter for updateAnimation, running 1 to 500 and then wrapping to 0.
     */
    private int animationFrame;
    /**
     * Last captured image. It is recycled before the next capture and in destroy, which is why the
     * listener receives a copy.
     */
    public Bitmap result;
    /**
     * Asset textures loaded during one renderFrame call. renderFrame deletes all of them at its
     * end, so none outlives its frame.
     */
    private BufferPool textureSet = new BufferPool();
    /**
     * The single offscreen framebuffer. Passes swap its color attachment between targets instead
     * of creating more framebuffers.
     */
    private int framebuffer = 0;
    /**
     * Surface-sized render targets built by the FLAG_PASSES steps. lutTexture is created first, so
     * a zero lutTexture means none of them exist.
     */
    private int lutTexture = 0, tempTexture1 = 0, tempTexture2 = 0,
            blurTexture0 = 0, blurTexture1 = 0, blurTexture2 = 0, blurTexture3 = 0;

    /**
     * Every helper program loaded by loadNamedProgram is added here so that destroy can delete
     * them all.
     */
    private BufferPool shaderPrograms = new BufferPool();
    /**
     * Maps the keys used by the get*Program helpers to program ids. Entries are replaced each time
     * onSurfaceCreated loads the programs again.
     */
    private HashMap<String, Integer> programMap = new HashMap<>();

    /**
     * Only sets up CPU-side defaults: the original LUT and the export shader. No GL call can run
     * here, since the GL context exists only from onSurfaceCreated onward.
     */
    public EffectRenderer(final Context context) {
        AppInitializer.init(context);
        this.context = context;
        lutPath = "asset/luts/lut_original.png";
        shaderPath = "shaders/export.fsh";
        timeStrength = 0f;
        animationFrame = 0;
    }


    /**
     * Only marks every resource and the capture as stale and asks for a frame; nothing is freed
     * here. The following frames reload the bitmaps and rebuild the render targets one step at a
     * time.
     */
    public synchronized void release() {
        // Setting every upload flag and FLAG_PASSES makes the following frames reload base,
        // overlay and frame textures and rebuild the targets. The base step's releaseTextures
        // zeroes the targets, so the pass steps start from lutTexture.
        dirtyFlags |= FLAG_CAPTURE | FLAG_BASE_TEXTURE | FLAG_OVERLAY_TEXTURES | FLAG_FRAME_TEXTURE | FLAG_PASSES;
        surfaceView.requestRender();
    }

    /**
     * Frees all GL objects and the captured bitmap and resets their ids to 0. It makes GL calls,
     * so it must run on the GL thread with the context current; onSurfaceCreated calls it first.
     */
    public void destroy() {
        if( result != null ) {
            if( !result.isRecycled() ) result.recycle();
            result = null;
        }

        // Deletes the per-frame asset textures that renderFrame normally deletes itself.
        int[] ids = textureSet.ids();
        GLES20.glDeleteTextures( ids.length, ids, 0 );
        textureSet.clear();

        // The nonzero checks skip texture fields that were never uploaded; zeroing each field
        // afterwards lets the next upload step skip its own delete.
        if( baseTexture != 0 ) {
            deleteTexture( baseTexture );
            baseTexture = 0;
        }
        if( overlayTexture != 0 ) {
            deleteTexture( overlayTexture );
            overlayTexture = 0;
        }
        if( frameTexture != 0 ) {
            deleteTexture( frameTexture );
            frameTexture = 0;
        }
        if( outlineTexture != 0 ) {
            deleteTexture( outlineTexture );
            outlineTexture = 0;
        }

        releaseTextures();
        // quadProgram is a shader object, so it is deleted with glDeleteShader. Programs linked
        // with it keep working until they are deleted themselves.
        GLES20.glDeleteShader( quadProgram );
        quadProgram = 0;

        GLES20.glDeleteProgram( effectProgram );
        effectProgram = 0;

        // Deletes the helper programs. programMap still holds their ids until onSurfaceCreated
        // replaces the entries.
        ids = shaderPrograms.ids();
        for( int i = 0; i < ids.length; i++ ) {
            GLES20.glDeleteProgram( ids[i] );
        }
        shaderPrograms.clear();

        ids = vboPool.ids();
        GLES20.glDeleteBuffers( ids.length, ids, 0 );
        vboPool.clear();

        // GL ignores the name 0, so this is harmless when no framebuffer was created.
        GLES20.glDeleteFramebuffers( 1, new int[] { framebuffer }, 0 );
        framebuffer = 0;
    }


    /**
     * Parses the effect JSON and only records paths, then asks for a capture. It runs under the
     * renderer's lock, so a frame never sees a half-updated set of paths.
     */
    public synchronized void loadEffect( final EffectSettings effect ) {
        resultSent = false;
        effectName = effect.name;

        // "No effect" switches to the export shader without reading any JSON; the asset paths from
        // the previous effect remain set.
        if( effect.name.equals( "No effect" ) ) {
            shaderPath = "shaders/export.fsh";

        } else {
            BufferedReader reader = null;
            try {
                // Reads the whole asset as UTF-8 text, keeping line breaks, before handing it to
                // JSONObject.
                InputStream stream = context.getResources().getAssets().open( effect.path );
                reader = new BufferedReader( new InputStreamReader( stream, "UTF-8" ) );
                StringBuilder sb = new StringBuilder();
                String line;

                while( ( line = reader.readLine() ) != null ) {
                    sb.append( line ).append( '\n' );
                }

                JSONObject root = new JSONObject( sb.toString() );
                JSONArray values;
                // A JSON without "shader" throws here, so shaderPath and every input path keep
                // their previous values.
                shaderPath = root.getString( "shader" );
                if( root.has( "inputs" ) ) {
                    // An overlay entry that has its own "shader" key is skipped, leaving
                    // overlayPaths as it was.
                    if( root.getJSONObject( "inputs" ).has( "overlay" ) && !root.getJSONObject( "inputs" ).getJSONObject( "overlay" ).has( "shader" ) ) {
                        // "path" may be a single string or an array. Either way overlayPaths
                        // becomes an array, e.g. "a.png" gives {"a.png"}. The same pattern repeats
                        // for papertex, basetex, grungetex and hatch.
                        if( root.getJSONObject( "inputs" ).getJSONObject( "overlay" ).get( "path" ) instanceof JSONArray ) {
                            values = root.getJSONObject( "inputs" ).getJSONObject( "overlay" ).getJSONArray( "path" );
                            overlayPaths = new String[values.length()];
                            for( int i = 0, n = values.length(); i < n; i++ ) {
                                try {
                                    overlayPaths[i] = (String)values.get( i );
                                } catch( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            overlayPaths = new String[] { root.getJSONObject( "inputs" ).getJSONObject( "overlay" ).getString( "path" ) };
                        }
                    }
                    if( root.getJSONObject( "inputs" ).has( "background" ) ) {
                        backgroundPath = root.getJSONObject( "inputs" ).getJSONObject( "background" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "noise" ) ) {
                        noisePath = root.getJSONObject( "inputs" ).getJSONObject( "noise" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "patterns" ) ) {
                        patternsPath = root.getJSONObject( "inputs" ).getJSONObject( "patterns" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "papertex" ) ) {
                        if( root.getJSONObject( "inputs" ).getJSONObject( "papertex" ).get( "path" ) instanceof JSONArray ) {
                            values = root.getJSONObject( "inputs" ).getJSONObject( "papertex" ).getJSONArray( "path" );
                            papertexPaths = new String[values.length()];
                            for( int i = 0, n = values.length(); i < n; i++ ) {
                                try {
                                    papertexPaths[i] = (String)values.get( i );
                                } catch( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            papertexPaths = new String[] { root.getJSONObject( "inputs" ).getJSONObject( "papertex" ).getString( "path" ) };
                        }
                    }
                    if( root.getJSONObject( "inputs" ).has( "basetex" ) ) {
                        if( root.getJSONObject( "inputs" ).getJSONObject( "basetex" ).get( "path" ) instanceof JSONArray ) {
                            values = root.getJSONObject( "inputs" ).getJSONObject( "basetex" ).getJSONArray( "path" );
                            basetexPaths = new String[values.length()];
                            for( int i = 0, n = values.length(); i < n; i++ ) {
                                try {
                                    basetexPaths[i] = (String)values.get( i );
                                } catch( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            basetexPaths = new String[] { root.getJSONObject( "inputs" ).getJSONObject( "basetex" ).getString( "path" ) };
                        }
                    }
                    if( root.getJSONObject( "inputs" ).has( "displacement" ) ) {
                        displacementPath = root.getJSONObject( "inputs" ).getJSONObject( "displacement" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "sand" ) ) {
                        sandPath = root.getJSONObject( "inputs" ).getJSONObject( "sand" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "specularMap" ) ) {
                        specularMapPath = root.getJSONObject( "inputs" ).getJSONObject( "specularMap" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "bumpmap" ) ) {
                        bumpmapPath = root.getJSONObject( "inputs" ).getJSONObject( "bumpmap" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "noisetex" ) ) {
                        noisetexPath = root.getJSONObject( "inputs" ).getJSONObject( "noisetex" ).getString( "path" );
                    }
                    if( root.getJSONObject( "inputs" ).has( "grungetex" ) ) {
                        if( root.getJSONObject( "inputs" ).getJSONObject( "grungetex" ).get( "path" ) instanceof JSONArray ) {
                            values = root.getJSONObject( "inputs" ).getJSONObject( "grungetex" ).getJSONArray( "path" );
                            grungetexPaths = new String[values.length()];
                            for( int i = 0, n = values.length(); i < n; i++ ) {
                                try {
                                    grungetexPaths[i] = (String)values.get( i );
                                } catch( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            grungetexPaths = new String[] { root.getJSONObject( "inputs" ).getJSONObject( "grungetex" ).getString( "path" ) };
                        }
                    }
                    if( root.getJSONObject( "inputs" ).has( "hatch" ) ) {
                        if( root.getJSONObject( "inputs" ).getJSONObject( "hatch" ).get( "path" ) instanceof JSONArray ) {
                            values = root.getJSONObject( "inputs" ).getJSONObject( "hatch" ).getJSONArray( "path" );
                            hatchPaths = new String[values.length()];
                            for( int i = 0, n = values.length(); i < n; i++ ) {
                                try {
                                    hatchPaths[i] = (String)values.get( i );
                                } catch( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            hatchPaths = new String[] { root.getJSONObject( "inputs" ).getJSONObject( "hatch" ).getString( "path" ) };
                        }
                    }
                    // The "disp" lookup has its own catch, so a malformed disp entry is printed
                    // here instead of reaching the outer handler.
                    try {
                        if( root.getJSONObject( "inputs" ).has( "disp" ) ) {
                            dispPath = root.getJSONObject( "inputs" ).getJSONObject( "disp" ).getString( "path" );
                        }
                    } catch( JSONException e ) {
                        e.printStackTrace();
                    }
                }
            } catch( JSONException e ) {
                e.printStackTrace();
            } catch( IOException e ) {
            } finally {
                if( reader != null ) {
                    try {
                        reader.close();
                    } catch( IOException e ) {
                    }
                }
            }
        }
        // Runs on success and failure alike, so a capture is always requested after loadEffect.
        requestRedraw();
    }


    /**
     * Only changes lutPath. "No filter" maps to the original LUT asset; any other filter uses its
     * own path. The capture it requests picks up the change through bindBaseTextures.
     */
    public synchronized void setFilter( final EffectSettings lut ) {
        resultSent = false;
        lutPath = lut.name.equals( "No filter" ) ? "asset/luts/lut_original.png" : lut.path;
        requestRedraw();
    }


    /**
     * Synchronized with loadEffect, setFilter and release, so field updates from other threads
     * land either before or after a whole frame.
     */
    @Override
    public synchronized void onDrawFrame( final GL10 unused ) {
        renderFrame();
    }


    /**
     * Returns early when the size is unchanged, so repeated calls with the same size keep the
     * existing targets and compiled effect program.
     */
    @Override
    public void onSurfaceChanged( final GL10 unused, final int width, final int height ) {
        if( viewWidth == width && viewHeight == height ) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        // The square side is the smaller dimension: a 1080x1920 view gives surfaceWidth =
        // surfaceHeight = 1080.
        if( width < height ) {
            surfaceWidth = surfaceHeight = width;
        } else {
            surfaceWidth = surfaceHeight = height;
        }
        // This square viewport at the origin is the one offscreen passes render with, matching the
        // surface-sized targets.
        GLES20.glViewport( 0, 0, surfaceWidth, surfaceHeight );
        Matrix.orthoM( mvpMatrix, 0, -1f, 1f, -1f, 1f, -1f, 1f );
        // Clearing the path makes renderFrame relink effectProgram on the next draw.
        currentShaderPath = "";
        // Targets were sized for the old surface. Freeing them and setting FLAG_PASSES makes the
        // pass steps rebuild them at the new size, and FLAG_CAPTURE requests a fresh capture.
        releaseTextures();
        dirtyFlags |= FLAG_CAPTURE | FLAG_PASSES;
    }


    /**
     * Called whenever a new GL context is made. Every GL id from before belongs to the lost
     * context, so all state is rebuilt here.
     */
    @Override
    public void onSurfaceCreated( final GL10 gl10, final EGLConfig config ) {
        // On the first call every texture field, program field and framebuffer id is 0, and GL
        // ignores 0 in these delete calls.
        destroy();
        GLES20.glDisable( GLES20.GL_DEPTH_TEST );
        GLES20.glClearColor( 0f, 0f, 0f, 0f );

        // The four ids must be added in this order; the get*BufferId helpers read them back by
        // index.
        int[] buffers = new int[] { 0, 0, 0, 0 };
        GLES20.glGenBuffers( 4, buffers, 0 );
        vboPool.addAll( buffers );

        // 8 floats x 4 bytes = 32 bytes. The two UV arrays have the same length, so the same size
        // is reused for them.
        int numBytes = quadVertices.length * Float.BYTES;
        // GL reads vertex data from a direct buffer in native byte order; position(0) rewinds it
        // after put so the upload starts at the first float.
        FloatBuffer vertices = ByteBuffer.allocateDirect( numBytes ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
        vertices.put( quadVertices ).position( 0 );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, getPositionBufferId() );
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, numBytes, vertices, GLES20.GL_STATIC_DRAW );

        FloatBuffer uvs = ByteBuffer.allocateDirect( numBytes ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
        uvs.put( quadUvs ).position( 0 );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, getUvBufferId() );
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, numBytes, uvs, GLES20.GL_STATIC_DRAW );

        FloatBuffer flippedUvs = ByteBuffer.allocateDirect( numBytes ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
        flippedUvs.put( this.flippedUvs ).position( 0 );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, getFlippedUvBufferId() );
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, numBytes, flippedUvs, GLES20.GL_STATIC_DRAW );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );

        // 2 triangles * 3 unsigned byte indices
        numBytes = quadIndices.length;
        // Six one-byte indices, matching the GL_UNSIGNED_BYTE type used in drawQuad.
        ByteBuffer indices = ByteBuffer.allocateDirect( numBytes ).order( ByteOrder.nativeOrder() );
        indices.put( quadIndices ).position( 0 );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, getIndexBufferId() );
        GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER, numBytes, indices, GLES20.GL_STATIC_DRAW );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );

        int[] framebuffers = new int[] { 0 };
        GLES20.glGenFramebuffers( 1, framebuffers, 0 );
        framebuffer = framebuffers[0];

        // Must run before the named programs, because loadProgram links every fragment shader
        // against quadProgram.
        loadBaseProgram( VertexShaderAsset.PATH );
        loadNamedProgram( "shaders/frame.fsh", programMap, "frame", shaderPrograms );
        loadNamedProgram( "shaders/flipY.fsh", programMap, "flipY", shaderPrograms );
        loadNamedProgram( "shaders/lutattr.fsh", programMap, "Lut", shaderPrograms );
        loadNamedProgram( "shaders/dblur.fsh", programMap, "Blur", shaderPrograms );
        loadNamedProgram( "shaders/mix_fromoutlines.fsh", programMap, "overlayOutline", shaderPrograms );
        loadNamedProgram( "shaders/leather_bevel.fsh", programMap, "bevelOutline", shaderPrograms );
        loadNamedProgram( "shaders/shadowmap.fsh", programMap, "shadowmap", shaderPrograms );
        loadNamedProgram( "shaders/neon_graffiti_bevel.fsh", programMap, "graffitiBevel", shaderPrograms );
        loadNamedProgram( "shaders/candy_normalmaps.fsh", programMap, "candyNormalMap", shaderPrograms );
        loadNamedProgram( "shaders/newwatercolor_displace.fsh", programMap, "displace", shaderPrograms );
        loadNamedProgram( "shaders/carving_bevel.fsh", programMap, "carvingbevel", shaderPrograms );

        // Rows of RGBA pixels are always a multiple of 4 bytes, so an unpack alignment of 4 never
        // needs row padding for them.
        GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 4 );

        // Zeroing the sizes makes the next onSurfaceChanged skip its early return, so it rebuilds
        // the targets and clears currentShaderPath for this new context.
        viewWidth = viewHeight = surfaceWidth = surfaceHeight = 0;

        // Queues the full reload and capture through dirtyFlags. The bitmaps are uploaded on later
        // frames, not here.
        release();
    }


    /**
     * Each call does one step. After release, that is base, overlay and frame uploads in one frame
     * each, six pass steps, and then the draw with capture: ten frames in all.
     */
    private void renderFrame() {
        boolean animate = false;
        if( (dirtyFlags & FLAG_BASE_TEXTURE) == FLAG_BASE_TEXTURE ) {
            // The old id is replaced on the next line, so it is deleted first instead of being
            // zeroed.
            if( baseTexture != 0 ) {
                deleteTexture( baseTexture );
            }
            baseTexture = TextureLoader.loadTexture( context, baseBitmap );
            // The render targets hold passes over the old inputs, so FLAG_PASSES rebuilds them all.
            releaseTextures();
            dirtyFlags &= ~FLAG_BASE_TEXTURE; // Clear the flag
            surfaceView.requestRender();

        } else if( (dirtyFlags & FLAG_OVERLAY_TEXTURES) == FLAG_OVERLAY_TEXTURES ) {
            if( overlayTexture != 0 ) {
                deleteTexture( overlayTexture );
            }
            // Overlay and outline are reloaded together under one flag, so changing either bitmap
            // requires setting FLAG_OVERLAY_TEXTURES.
            overlayTexture = TextureLoader.loadTexture( context, overlayBitmap );
            if( outlineTexture != 0 ) {
                deleteTexture( outlineTexture );
            }
            outlineTexture = TextureLoader.loadTexture( context, outlineBitmap );
            dirtyFlags &= ~FLAG_OVERLAY_TEXTURES; // Clear the flag
            surfaceView.requestRender();

        } else if( (dirtyFlags & FLAG_FRAME_TEXTURE) == FLAG_FRAME_TEXTURE ) {
            // The frame texture is zeroed before the optional reload, so a missing frame bitmap
            // leaves 0 and the frame draw is skipped.
            if( frameTexture != 0 ) {
                deleteTexture( frameTexture );
                frameTexture = 0;
            }
            if( frameBitmap != null && !frameBitmap.isRecycled() ) {
                frameTexture = TextureLoader.loadTexture( context, frameBitmap );
            }
            dirtyFlags &= ~FLAG_FRAME_TEXTURE; // Clear the flag
            surfaceView.requestRender();

        } else if( (dirtyFlags & FLAG_PASSES) == FLAG_PASSES ) {
            // One render target is prepared per frame
            if( lutTexture == 0 ) {
                // The targets are created in order, so the first zero field marks the next step.
                // FLAG_PASSES clears only when blurTexture3 is made, and each path that sets the
                // flag zeroes the targets through releaseTextures.
                lutTexture = createTexture();

            } else if( tempTexture1 == 0 ) {
                // tempTexture1 is scratch for the horizontal half of each blur. Both temps are
                // also overwritten later by the offscreen passes of some effects during their
                // draw.
                tempTexture1 = createTexture();
                tempTexture2 = createTexture();

            } else if( blurTexture0 == 0 ) {
                // Each blur step draws a horizontal pass into tempTexture1, then a vertical pass
                // into the new target. Here overlayTexture passes 0 and 1 give blurTexture0.
                blurTexture0 = createTexture();
                final int blurProgram = getBlurProgram();
                drawBlurAtRadius( blurProgram, overlayTexture, 0, tempTexture1, true );
                drawBlurAtRadius( blurProgram, tempTexture1, 1, blurTexture0, false );
            } else if( blurTexture1 == 0 ) {
                blurTexture1 = createTexture();
                final int blurProgram = getBlurProgram();
                drawBlurAtRadius( blurProgram, blurTexture0, 2, tempTexture1, true );
                drawBlurAtRadius( blurProgram, tempTexture1, 3, blurTexture1, false );
            } else if( blurTexture2 == 0 ) {
                blurTexture2 = createTexture();
                final int blurProgram = getBlurProgram();
                drawBlurAtRadius( blurProgram, blurTexture1, 4, tempTexture1, true );
                drawBlurAtRadius( blurProgram, tempTexture1, 5, blurTexture2, false );
            } else if( blurTexture3 == 0 ) {
                blurTexture3 = createTexture();
                final int blurProgram = getBlurProgram();
                // Unlike the other three, this target blurs baseTexture rather than the overlay,
                // using passes 6 and 7.
                drawBlurAtRadius( blurProgram, baseTexture, 6, tempTexture1, true );
                drawBlurAtRadius( blurProgram, tempTexture1, 7, blurTexture3, false );
                dirtyFlags &= ~FLAG_PASSES; // Clear the flag
            }
            // Requests a frame after every pass step, including the last, so the effect draw and
            // capture follow without outside input.
            surfaceView.requestRender();

        } else {
            // Carving always uses its own export shader, whatever "shader" its JSON named.
            String path = effectName.equals( "Carving" ) ? "shaders/export_carving.fsh" : shaderPath;
            // The effect program is relinked only when the path changes. On the first draw
            // effectProgram is 0, and GL ignores glDeleteProgram(0).
            if( !path.equals( currentShaderPath ) ) {
                GLES20.glDeleteProgram( effectProgram );
                effectProgram = loadProgram( path );
                currentShaderPath = path;
            }

            final int program = effectProgram;
            // Each branch binds that effect's inputs to effectProgram; the single draw of the
            // effect happens after the dispatch.
            if( effectName.equals( "Shadow" ) ) {
                drawShadow( program );
            } else if( effectName.equals( "Art Paper" ) || effectName.equals( "Crumbled Paper" ) || effectName.equals( "Concrete" ) || effectName.equals( "Wall" ) || effectName.equals( "Brick Wall" ) || effectName.equals( "Soft Wood" ) || effectName.equals( "Old Wood" ) || effectName.equals( "Painted Wood" ) || effectName.equals( "Silk" ) || effectName.equals( "Fabric" ) ) {
                drawPaper( program );
            } else if( effectName.equals( "White lines" ) ) {
                drawWhiteLines( program );
            } else if( effectName.equals( "Marker" ) ) {
                drawMarker( program );
            } else if( effectName.equals( "Crayon" ) ) {
                drawCrayon( program );
            } else if( effectName.equals( "Pencil" ) ) {
                drawPencil( program );
            } else if( effectName.equals( "Hatching" ) ) {
                drawHatching( program );
            } else if( effectName.equals( "Acryl" ) ) {
                drawAcryl( program );
            } else if( effectName.equals( "Aquarelle" ) ) {
                drawAquarelle( program );
            } else if( effectName.equals( "Smears" ) ) {
                drawSmears( program );
            } else if( effectName.equals( "Canvas" ) ) {
                drawCanvas( program );
            } else if( effectName.equals( "Retro Poster" ) ) {
                drawRetroPoster( program );
            } else if( effectName.equals( "Woodwork" ) ) {
                drawWoodwork( program );
            } else if( effectName.equals( "Stamp" ) ) {
                drawStamp( program );

            } else if( effectName.equals( "Fairy" ) ) {
                drawFairy( program );
            } else if( effectName.equals( "Leather" ) ) {
                drawLeather( program );
            } else if( effectName.equals( "Bath Towel" ) ) {
                drawBathTowel( program );
            } else if( effectName.equals( "Knitted" ) ) {
                drawKnitted( program );
            } else if( effectName.equals( "Sand" ) ) {
                drawSand( program );
            } else if( effectName.equals( "Neon Graffiti" ) ) {
                drawNeonGraffiti( program );
            } else if( effectName.equals( "Candy" ) ) {
                drawCandy( program );
            } else if( effectName.equals( "Shiny" ) || effectName.equals( "Glass" ) ) {
                drawGlass( program );
            } else if( effectName.equals( "Watercolor" ) ) {
                drawWatercolor( program );
            } else if( effectName.equals( "Carving" ) ) {
                drawCarving( program );

            } else if( effectName.equals( "Fade" ) ) {
                // These five effects set animate, so renderFrame keeps asking for frames and their
                // time and animation uniforms advance.
                drawFade( program );
                animate = true;
            } else if( effectName.equals( "Wet" ) ) {
                drawWet( program );
                animate = true;
            } else if( effectName.equals( "Drawn" ) ) {
                drawDrawn( program );
                animate = true;
            } else if( effectName.equals( "Neon" ) ) {
                drawNeon( program );
                animate = true;
            } else if( effectName.equals( "Pool" ) ) {
                drawPool( program );
                animate = true;
            } else {
                // Unknown names, including "No effect", bind only base, outline and LUT.
                drawDefault( program );
            }

            // With scale 1f in a 1080x1920 view: w = h = 1080, x = round(0 x 0.5) = 0, y =
            // round(840 x 0.5) = 420. The square is centered vertically.
            int w = Math.round( surfaceWidth * scale );
            int h = Math.round( surfaceHeight * scale );
            int x = Math.round( (viewWidth - w) * 0.5f );
            int y = Math.round( (viewHeight - h) * 0.5f );
            GLES20.glViewport( x, y, w, h );
            drawQuad( program, false );

            // The frame is drawn at the full square size regardless of scale, on top of the
            // effect, before the capture below reads the pixels back.
            if( frameTexture != 0 ) {
                w = surfaceWidth;
                h = surfaceHeight;
                x = Math.round( (viewWidth - w) * 0.5f );
                y = Math.round( (viewHeight - h) * 0.5f );
                GLES20.glViewport( x, y, w, h );
                // Standard alpha blending lets transparent parts of the frame show the effect
                // underneath. Blending is switched off again so later opaque passes are not
                // blended.
                GLES20.glEnable( GLES20.GL_BLEND );
                GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
                final int frameProgram = getFrameProgram();
                GLES20.glUseProgram( frameProgram );
                GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, frameTexture );
                int loc = GLES20.glGetUniformLocation( frameProgram, "tex" );
                GLES20.glUniform1i( loc, 0 );
                drawQuad( frameProgram, false );
                GLES20.glDisable( GLES20.GL_BLEND );
            }

            // Restores the origin-based square viewport, so the next frame's offscreen passes
            // cover their whole target.
            GLES20.glViewport( 0, 0, surfaceWidth, surfaceHeight );

            // Runs only on a draw frame, so the captured pixels come from a draw that used fully
            // built targets.
            if( (dirtyFlags & FLAG_CAPTURE) == FLAG_CAPTURE ) {
                if( result != null && !result.isRecycled() ) {
                    result.recycle();
                }
                result = captureBitmap();
                // Only FLAG_CAPTURE can be set on this path, because the upload and pass flags
                // were clear to reach the draw branch; resetting to FLAG_NONE therefore just
                // clears the capture request.
                dirtyFlags = FLAG_NONE;
                // The PNG and the copy come from the same captured bitmap, so both callback
                // arguments show the same pixels.
                if( listener != null && !resultSent ) {
                    resultSent = true;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    result.compress( Bitmap.CompressFormat.PNG, 100, baos );
                    byte[] imageBytes = baos.toByteArray();
                    // The next capture or destroy recycles result, so the listener gets a copy.
                    listener.onResult( result.copy( Bitmap.Config.ARGB_8888, false ), imageBytes );
                }
            }

            // Only animated effects keep redrawing. The others stop here until a new request sets
            // a flag.
            if( animate ) {
                surfaceView.requestRender();
            }
        }

        // Deletes the asset textures from this frame's draw. Static effects load them again on
        // their next draw, which can pick different random assets.
        final int[] ids = textureSet.ids();
        GLES20.glDeleteTextures( ids.length, ids, 0 );
        textureSet.clear();
    }


    /**
     * Compiles a fragment shader from the asset path and links it with the shared vertex shader,
     * passing the attribute names a_position and a_uv.
     */
    private int loadProgram( final String path ) {
        final int fragmentShader = ShaderLinker.create(
                GLES20.GL_FRAGMENT_SHADER,
                ShaderCompiler.compile( context, path )
        );
        final int program = ShaderLinker.link(
                quadProgram,
                fragmentShader,
                new String[] { "a_position", "a_uv" }
        );
        // Deleting an attached shader only flags it; GL frees it when the linked program is
        // deleted, so the program keeps working.
        GLES20.glDeleteShader( fragmentShader );
        return program;
    }


    /**
     * Compiles only the shared vertex shader; it is linked into programs later by loadProgram.
     */
    private void loadBaseProgram( final String vertexPath ) {
        quadProgram = ShaderLinker.create(
                GLES20.GL_VERTEX_SHADER,
                ShaderCompiler.compileVertex( context, vertexPath )
        );
    }


    // Renders the LUT into lutTexture, then binds base, outline and LUT to units 0-2; returns the next free unit
    private int bindBaseTextures( final int program ) {
        // The LUT is rendered again on every effect draw, so a setFilter change shows on the next
        // capture without rebuilding any target.
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, lutTexture, 0 );
        applyLut( getLutProgram(), lutPath );
        // Returns drawing to the default framebuffer. Offscreen passes an effect needs must
        // therefore run before this call, not after.
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

        // Clears the screen before the effect quad; the program is then made current so the
        // uniforms that follow apply to it.
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, baseTexture );
        GLES20.glUniform1i( GLES20.glGetUniformLocation( program, "tex" ), 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, outlineTexture );
        GLES20.glUniform1i( GLES20.glGetUniformLocation( program, "outline" ), 1 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, lutTexture );
        GLES20.glUniform1i( GLES20.glGetUniformLocation( program, "lut" ), 2 );

        GLES20.glUniform3f( GLES20.glGetUniformLocation( program, "outlineColor" ), outlineR, outlineG, outlineB );
        // Units 0-2 are now taken, so callers bind extra inputs from unit 3. GLES 2.0 guarantees
        // at least 8 fragment texture units, and the heaviest effects here use units 0 through 7.
        return 3;
    }


    /**
     * Nothing beyond base, outline and LUT, for effects without their own branch.
     */
    private void drawDefault( final int program ) {
        bindBaseTextures( program );
    }


    /**
     * Used by ten paper, wall, wood and fabric effects. Each draw picks one overlay asset at
     * random and a random offset, so two captures with the same settings can differ.
     */
    private void drawPaper( final int program ) {
        final int overlay = bindBaseTextures( program );

        // overlayPaths must be set and non-empty; Random.nextInt throws IllegalArgumentException
        // for a bound of 0.
        final String path = overlayPaths[new Random().nextInt( overlayPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        // No explicit bind follows, so the sampler on this unit reads whatever loadAssetTexture
        // leaves bound there. The id goes into textureSet for deletion at the end of the frame.
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        int n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        // A fresh Random gives two values in [0,1) per draw.
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Adds only blurTexture0, the lightest blur of the overlay, on unit 3.
     */
    private void drawWhiteLines( final int program ) {
        final int blurmap0 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );
    }


    /**
     * Units: 3 random overlay asset, 4 background asset, 5 overlayTexture as indexTex.
     */
    private void drawMarker( final int program ) {
        final int overlay = bindBaseTextures( program );

        final String overlayPath = overlayPaths[new Random().nextInt( overlayPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, overlayPath ) );
        int n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final int background = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + background );
        textureSet.add( TextureLoader.loadAssetTexture( context, backgroundPath ) );
        n = GLES20.glGetUniformLocation( program, "background" );
        GLES20.glUniform1i( n, background );

        final int indexTex = background + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, overlayTexture );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );

        // Sent as 1f on every draw; no other value is set in this class.
        n = GLES20.glGetUniformLocation( program, "markerMode" );
        GLES20.glUniform1f( n, 1f );
    }


    /**
     * Units: 3 random overlay asset, 4 background asset, 5 blurTexture1.
     */
    private void drawCrayon( final int program ) {
        final int overlay = bindBaseTextures( program );

        final String path = overlayPaths[new Random().nextInt( overlayPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        int n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final int background = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + background );
        textureSet.add( TextureLoader.loadAssetTexture( context, backgroundPath ) );
        n = GLES20.glGetUniformLocation( program, "background" );
        GLES20.glUniform1i( n, background );

        final int blurmap1 = background + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Uses units 3 through 7: random overlay, background, blurTexture1, blurTexture2 and the noise
     * asset.
     */
    private void drawPencil( final int program ) {
        final int overlay = bindBaseTextures( program );

        final String overlayPath = overlayPaths[new Random().nextInt( overlayPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, overlayPath ) );
        int n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final int background = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + background );
        textureSet.add( TextureLoader.loadAssetTexture( context, backgroundPath ) );
        n = GLES20.glGetUniformLocation( program, "background" );
        GLES20.glUniform1i( n, background );

        final int blurmap1 = background + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int blurmap2 = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture2 );
        n = GLES20.glGetUniformLocation( program, "blurmap2" );
        GLES20.glUniform1i( n, blurmap2 );

        final int noiseTex = blurmap2 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + noiseTex );
        textureSet.add( TextureLoader.loadAssetTexture( context, noisePath ) );
        n = GLES20.glGetUniformLocation( program, "noise" );
        GLES20.glUniform1i( n, noiseTex );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units 3 through 7 hold the three overlay blurs, baseTexture again as indexTex, and the
     * patterns asset.
     */
    private void drawHatching( final int program ) {
        int blurmap0 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int blurmap1 = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int blurmap2 = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture2 );
        n = GLES20.glGetUniformLocation( program, "blurmap2" );
        GLES20.glUniform1i( n, blurmap2 );

        final int indexTex = blurmap2 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, baseTexture );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        final int patterns = indexTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + patterns );
        textureSet.add( TextureLoader.loadAssetTexture( context, patternsPath ) );
        n = GLES20.glGetUniformLocation( program, "patterns" );
        GLES20.glUniform1i( n, patterns );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 blurTexture0, 4 baseTexture as indexTex, 5 noise asset, 6 overlay asset.
     */
    private void drawAcryl( final int program ) {
        final int blurmap0 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int indexTex = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, baseTexture );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        final int noiseTex = indexTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + noiseTex );
        textureSet.add( TextureLoader.loadAssetTexture( context, noisePath ) );
        n = GLES20.glGetUniformLocation( program, "noise" );
        GLES20.glUniform1i( n, noiseTex );

        final int overlay = noiseTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        // Always the first overlay path, with no random pick, so only randomOffset varies between
        // draws.
        textureSet.add( TextureLoader.loadAssetTexture( context, overlayPaths[0] ) );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 blurTexture0, 4 overlayTexture as indexTex, 5 random overlay asset, 6 random
     * papertex asset. Both overlayPaths and papertexPaths must be non-empty.
     */
    private void drawAquarelle( final int program ) {
        final int blurmap1 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int indexTex = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, overlayTexture );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        final String overlayPath = overlayPaths[new Random().nextInt( overlayPaths.length )];
        final int overlay = indexTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, overlayPath ) );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final String path = papertexPaths[new Random().nextInt( papertexPaths.length )];
        final int papertex = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + papertex );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        n = GLES20.glGetUniformLocation( program, "papertex" );
        GLES20.glUniform1i( n, papertex );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 background asset, 4 the fixed smears asset as "om".
     */
    private void drawSmears( final int program ) {
        final int background = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + background );
        textureSet.add( TextureLoader.loadAssetTexture( context, backgroundPath ) );
        int n = GLES20.glGetUniformLocation( program, "background" );
        GLES20.glUniform1i( n, background );

        final int om = background + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + om );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/smears.jpg" ) );
        n = GLES20.glGetUniformLocation( program, "om" );
        GLES20.glUniform1i( n, om );
    }


    /**
     * Units: 3 random basetex asset, 4 blurTexture3, the blur of the base image.
     */
    private void drawCanvas( final int program ) {
        final int basetex = bindBaseTextures( program );

        final String path = basetexPaths[new Random().nextInt( basetexPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + basetex );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        int n = GLES20.glGetUniformLocation( program, "basetex" );
        GLES20.glUniform1i( n, basetex );

        final int blurmap3 = basetex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap3 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        n = GLES20.glGetUniformLocation( program, "blurmap3" );
        GLES20.glUniform1i( n, blurmap3 );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 blurTexture0, 4 blurTexture1, 5 a fixed paper asset.
     */
    private void drawRetroPoster( final int program ) {
        final int blurmap0 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int blurmap1 = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int paper = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + paper );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/paper-art1.jpg" ) );
        n = GLES20.glGetUniformLocation( program, "paper" );
        GLES20.glUniform1i( n, paper );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
        // Takes the next value from the same Random as the offset, so posterizeLevel is also in
        // [0,1) and changes on each draw.
        n = GLES20.glGetUniformLocation( program, "posterizeLevel" );
        GLES20.glUniform1f( n, random.nextFloat() );
    }


    /**
     * Units: 3 blurTexture0, 4 blurTexture1, 5 a fixed paper asset as indexTex.
     */
    private void drawWoodwork( final int program ) {
        final int blurmap0 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int blurmap1 = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int indexTex = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/paper1.png" ) );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 a fixed paper asset as indexTex. effectLevel is fixed at (1,1).
     */
    private void drawStamp( final int program ) {
        final int indexTex = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/paper1.png" ) );
        int n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        n = GLES20.glGetUniformLocation( program, "effectLevel" );
        GLES20.glUniform2f( n, 1f, 1f );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Only the base textures, plus a timeStrength that advances on each animated frame.
     */
    private void drawFade( final int program ) {
        bindBaseTextures( program );
        updateTimeStrength( GLES20.glGetUniformLocation( program, "timeStrength" ) );
    }


    /**
     * Units 3 through 7: blurTexture1, blurTexture2, a fixed paper asset, a random hatch asset and
     * the first papertex asset. Time strength advances on each frame.
     */
    private void drawWet( final int program ) {
        final int blurmap1 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        int n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int blurmap2 = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture2 );
        n = GLES20.glGetUniformLocation( program, "blurmap2" );
        GLES20.glUniform1i( n, blurmap2 );

        final int indexTex = blurmap2 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/paper.jpg" ) );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        final String hatchPath = hatchPaths[new Random().nextInt( hatchPaths.length )];
        final int hatch = indexTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + hatch );
        textureSet.add( TextureLoader.loadAssetTexture( context, hatchPath ) );
        n = GLES20.glGetUniformLocation( program, "hatch" );
        GLES20.glUniform1i( n, hatch );

        final int papertex = hatch + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + papertex );
        textureSet.add( TextureLoader.loadAssetTexture( context, papertexPaths[0] ) );
        n = GLES20.glGetUniformLocation( program, "papertex" );
        GLES20.glUniform1i( n, papertex );

        updateTimeStrength( GLES20.glGetUniformLocation( program, "timeStrength" ) );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units 3 through 6: random hatch, noise, disp and a fixed paper asset. Both timeStrength and
     * animationVec advance.
     */
    private void drawDrawn( final int program ) {
        final int hatch = bindBaseTextures( program );

        final String path = hatchPaths[new Random().nextInt( hatchPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + hatch );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        int n = GLES20.glGetUniformLocation( program, "hatch" );
        GLES20.glUniform1i( n, hatch );

        final int noise = hatch + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + noise );
        textureSet.add( TextureLoader.loadAssetTexture( context, noisePath ) );
        n = GLES20.glGetUniformLocation( program, "noise" );
        GLES20.glUniform1i( n, noise );

        final int disp = noise + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + disp );
        textureSet.add( TextureLoader.loadAssetTexture( context, dispPath ) );
        n = GLES20.glGetUniformLocation( program, "disp" );
        GLES20.glUniform1i( n, disp );

        final int indexTex = disp + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/paper.jpg" ) );
        n = GLES20.glGetUniformLocation( program, "indexTex" );
        GLES20.glUniform1i( n, indexTex );

        updateTimeStrength( GLES20.glGetUniformLocation( program, "timeStrength" ) );
        updateAnimation( GLES20.glGetUniformLocation( program, "animationVec" ) );
    }


    /**
     * Units: 3 blurTexture0, 4 blurTexture1, with the time and animation uniforms updated on each
     * frame.
     */
    private void drawNeon( final int program ) {
        final int blurmap0 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int blurmap1 = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        updateTimeStrength( GLES20.glGetUniformLocation( program, "timeStrength" ) );
        updateAnimation( GLES20.glGetUniformLocation( program, "animationVec" ) );
    }


    /**
     * Unit 3 carries the specular map from the JSON. Time strength advances on each frame.
     */
    private void drawPool( final int program ) {
        final int blurmap2 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap2 );
        textureSet.add( TextureLoader.loadAssetTexture( context, specularMapPath ) );
        int n = GLES20.glGetUniformLocation( program, "specularMap" );
        GLES20.glUniform1i( n, blurmap2 );

        updateTimeStrength( GLES20.glGetUniformLocation( program, "timeStrength" ) );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Used for both "Shiny" and "Glass". Units: 3 blurTexture0, 4 bump map asset, 5 specular map
     * asset.
     */
    private void drawGlass( final int program ) {
        final int indexTex = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, indexTex );

        final int bumpMap = indexTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + bumpMap );
        textureSet.add( TextureLoader.loadAssetTexture( context, bumpmapPath ) );
        n = GLES20.glGetUniformLocation( program, "bumpmap" );
        GLES20.glUniform1i( n, bumpMap );

        final int specularMap = bumpMap + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + specularMap );
        textureSet.add( TextureLoader.loadAssetTexture( context, specularMapPath ) );
        n = GLES20.glGetUniformLocation( program, "specularMap" );
        GLES20.glUniform1i( n, specularMap );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * First renders the displace pass into tempTexture1 through the offscreen framebuffer. This
     * must come before bindBaseTextures, which switches back to the default framebuffer and clears
     * it.
     */
    private void drawWatercolor( final int program ) {
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture1, 0 );
        drawMixPass( getDisplaceProgram() );

        // Units 3 through 7: blurTexture1, the displace result in tempTexture1, the noisetex
        // asset, a random grunge asset and a random papertex asset.
        final int blurmap0 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int displace = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + displace );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture1 );
        n = GLES20.glGetUniformLocation( program, "displace" );
        GLES20.glUniform1i( n, displace );

        final int noisetex = displace + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + noisetex );
        textureSet.add( TextureLoader.loadAssetTexture( context, noisetexPath ) );
        n = GLES20.glGetUniformLocation( program, "noisetex" );
        GLES20.glUniform1i( n, noisetex );

        final String grungetex = grungetexPaths[new Random().nextInt( grungetexPaths.length )];
        final int grunge = noisetex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + grunge );
        textureSet.add( TextureLoader.loadAssetTexture( context, grungetex ) );
        n = GLES20.glGetUniformLocation( program, "grungetex" );
        GLES20.glUniform1i( n, grunge );

        final String path = papertexPaths[new Random().nextInt( papertexPaths.length )];
        final int papertex = grunge + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + papertex );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        n = GLES20.glGetUniformLocation( program, "papertex" );
        GLES20.glUniform1i( n, papertex );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 blurTexture1, 4 random overlay asset, 5 a fixed second overlay asset. effectLevel
     * (1,1) and hazeLevel 0.5 are fixed.
     */
    private void drawFairy( final int program ) {
        final int blurmap1 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        int n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final String path = overlayPaths[new Random().nextInt( overlayPaths.length )];
        final int overlay = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final int overlay2 = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay2 );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/fairy4.png" ) );
        n = GLES20.glGetUniformLocation( program, "overlay2" );
        GLES20.glUniform1i( n, overlay2 );

        n = GLES20.glGetUniformLocation( program, "effectLevel" );
        GLES20.glUniform2f( n, 1f, 1f );
        n = GLES20.glGetUniformLocation( program, "hazeLevel" );
        GLES20.glUniform1f( n, 0.5f );
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Two offscreen passes share the framebuffer: the wall pass goes into tempTexture1, then the
     * attachment is swapped and the outline bevel goes into tempTexture2.
     */
    private void drawLeather( final int program ) {
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture1, 0 );
        drawWallPass( getOverlayOutlineProgram() );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture2, 0 );
        drawOutlinePass( getBevelOutlineProgram() );

        // Units: 3 blurTexture3, 4 tempTexture1 sampled as "overlay", 5 tempTexture2 as "bevel".
        final int blurmap3 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap3 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        int n = GLES20.glGetUniformLocation( program, "blurmap3" );
        GLES20.glUniform1i( n, blurmap3 );

        final int indexTex = blurmap3 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + indexTex );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture1 );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, indexTex );

        final int bevel = indexTex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + bevel );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture2 );
        n = GLES20.glGetUniformLocation( program, "bevel" );
        GLES20.glUniform1i( n, bevel );
    }


    /**
     * Units: 3 blurTexture3, 4 random overlay asset, 5 displacement asset.
     */
    private void drawBathTowel( final int program ) {
        final int blurmap3 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap3 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        int n = GLES20.glGetUniformLocation( program, "blurmap3" );
        GLES20.glUniform1i( n, blurmap3 );

        final String path = overlayPaths[new Random().nextInt( overlayPaths.length )];
        final int overlay = blurmap3 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final int displacement = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + displacement );
        textureSet.add( TextureLoader.loadAssetTexture( context, displacementPath ) );
        n = GLES20.glGetUniformLocation( program, "displacement" );
        GLES20.glUniform1i( n, displacement );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units: 3 blurTexture3, 4 random overlay asset.
     */
    private void drawKnitted( final int program ) {
        final int blurmap3 = bindBaseTextures( program );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap3 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        int n = GLES20.glGetUniformLocation( program, "blurmap3" );
        GLES20.glUniform1i( n, blurmap3 );

        final String path = overlayPaths[new Random().nextInt( overlayPaths.length )];
        final int overlay = blurmap3 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * Units 3 through 6: the three overlay blurs and a fixed black asset as animNoise.
     */
    private void drawShadow( final int program ) {
        final int blurmap0 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        int n = GLES20.glGetUniformLocation( program, "blurmap0" );
        GLES20.glUniform1i( n, blurmap0 );

        final int blurmap1 = blurmap0 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        n = GLES20.glGetUniformLocation( program, "blurmap1" );
        GLES20.glUniform1i( n, blurmap1 );

        final int blurmap2 = blurmap1 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture2 );
        n = GLES20.glGetUniformLocation( program, "blurmap2" );
        GLES20.glUniform1i( n, blurmap2 );

        final int animNoise = blurmap2 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + animNoise );
        textureSet.add( TextureLoader.loadAssetTexture( context, "asset/black.png" ) );
        n = GLES20.glGetUniformLocation( program, "animNoise" );
        GLES20.glUniform1i( n, animNoise );

        // Sets timeStrength to a fixed (0, 0.8), so Shadow is drawn once and does not animate.
        n = GLES20.glGetUniformLocation( program, "timeStrength" );
        GLES20.glUniform2f( n, 0f, 0.8f );
    }


    /**
     * The shadow map pass renders blurTexture3 into tempTexture1, which then feeds unit 3 as
     * normalShadow; the sand asset goes on unit 4.
     */
    private void drawSand( final int program ) {
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture1, 0 );
        drawShadowPass( getShadowmapProgram() );

        final int normalShadow = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + normalShadow );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture1 );
        int n = GLES20.glGetUniformLocation( program, "normalShadow" );
        GLES20.glUniform1i( n, normalShadow );

        final int sand = normalShadow + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + sand );
        textureSet.add( TextureLoader.loadAssetTexture( context, sandPath ) );
        n = GLES20.glGetUniformLocation( program, "sand" );
        GLES20.glUniform1i( n, sand );

        final Random random = new Random();
        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    /**
     * The wall pass goes into tempTexture1 and the light pass into tempTexture2. Both then feed
     * the main draw with blurTexture3.
     */
    private void drawNeonGraffiti( final int program ) {
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture1, 0 );
        drawWallPass( getOverlayOutlineProgram() );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture2, 0 );
        drawLightPass( getGraffitiBevelProgram() );

        final int blurmap3 = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + blurmap3 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        int n = GLES20.glGetUniformLocation( program, "blurmap3" );
        GLES20.glUniform1i( n, blurmap3 );

        final int overlay = blurmap3 + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + overlay );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture1 );
        n = GLES20.glGetUniformLocation( program, "overlay" );
        GLES20.glUniform1i( n, overlay );

        final int bevel = overlay + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + bevel );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture2 );
        n = GLES20.glGetUniformLocation( program, "bevel" );
        GLES20.glUniform1i( n, bevel );
    }


    /**
     * The blend pass combines the three overlay blurs into tempTexture1, which is bound as
     * normalMap, with the specular asset on unit 4.
     */
    private void drawCandy( final int program ) {
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture1, 0 );
        drawBlendPass( getCandyNormalMapProgram() );

        final int normalMap = bindBaseTextures( program );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + normalMap );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture1 );
        int n = GLES20.glGetUniformLocation( program, "normalMap" );
        GLES20.glUniform1i( n, normalMap );

        final int specularMap = normalMap + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + specularMap );
        textureSet.add( TextureLoader.loadAssetTexture( context, specularMapPath ) );
        n = GLES20.glGetUniformLocation( program, "specularMap" );
        GLES20.glUniform1i( n, specularMap );
    }


    /**
     * The grain pass renders a bevel from blurTexture0 into tempTexture1. The main draw then adds
     * a random basetex asset and that bevel.
     */
    private void drawCarving( final int program ) {
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture1, 0 );
        drawGrainPass( getCarvingBevelProgram() );

        final int basetex = bindBaseTextures( program );
        final String path = basetexPaths[new Random().nextInt( basetexPaths.length )];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + basetex );
        textureSet.add( TextureLoader.loadAssetTexture( context, path ) );
        int n = GLES20.glGetUniformLocation( program, "basetex" );
        GLES20.glUniform1i( n, basetex );

        final int bevel = basetex + 1;
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + bevel );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tempTexture1 );
        n = GLES20.glGetUniformLocation( program, "bevel" );
        GLES20.glUniform1i( n, bevel );

        n = GLES20.glGetUniformLocation( program, "randomOffset" );
        final Random random = new Random();
        GLES20.glUniform2f( n, random.nextFloat(), random.nextFloat() );
    }


    // Even passes blur horizontally, odd passes vertically
    private void drawBlurPass( final int program, final int prevtex, final int passIndex ) {
        // Offsets per pass: 0 and 1 use 0.0007, 2 and 3 use 0.0017, 4 and 5 use 0.0027, and 6 and
        // 7 use the 0.003 default. Pass 6 keeps x = 0.003, and pass 7 falls to default with y =
        // 0.003.
        float x = 0.003f, y = 0f;
        // Clears the target currently attached to the framebuffer before the pass overwrites it.
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        switch( passIndex ) {
        case 0:
            x = 0.0007f;
            break;
        case 1:
            x = 0f;
            y = 0.0007f;
            break;
        case 2:
            x = 0.0017f;
            break;
        case 3:
            x = 0f;
            y = 0.0017f;
            break;
        case 4:
            x = 0.0027f;
            break;
        case 5:
            x = 0f;
            y = 0.0027f;
            break;
        case 6:
            break;
        default:
            y = 0.003f;
            x = 0f;
            break;
        }
        // Relies on the blur program already being current from drawBlurAtRadius, since glUniform
        // applies to the program in use.
        GLES20.glUniform2f( GLES20.glGetUniformLocation( program, "blurVec" ), x, y );

        final int n = GLES20.glGetUniformLocation( program, "tex" );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, prevtex );
        GLES20.glUniform1i( n, 0 );

        // Offscreen passes always use the flipped UVs.
        drawQuad( program, true );
    }


    /**
     * Renders a bevel from overlayTexture and blurTexture0 with a fixed light direction (1,1) into
     * whatever target is attached.
     */
    private void drawOutlinePass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int outline = GLES20.glGetUniformLocation( program, "outline" );
        final int blurmap0 = GLES20.glGetUniformLocation( program, "blurmap0" );
        final int lightDir = GLES20.glGetUniformLocation( program, "lightDir" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, overlayTexture );
        GLES20.glUniform1i( outline, 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        GLES20.glUniform1i( blurmap0, 1 );

        GLES20.glUniform2f( lightDir, 1f, 1f );

        drawQuad( program, true );
    }


    /**
     * Like drawOutlinePass, but also samples blurTexture1 on unit 2.
     */
    private void drawLightPass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int outline = GLES20.glGetUniformLocation( program, "outline" );
        final int blurmap0 = GLES20.glGetUniformLocation( program, "blurmap0" );
        final int blurmap1 = GLES20.glGetUniformLocation( program, "blurmap1" );
        final int lightDir = GLES20.glGetUniformLocation( program, "lightDir" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, overlayTexture );
        GLES20.glUniform1i( outline, 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        GLES20.glUniform1i( blurmap0, 1 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        GLES20.glUniform1i( blurmap1, 2 );

        GLES20.glUniform2f( lightDir, 1f, 1f );

        drawQuad( program, true );
    }


    /**
     * Feeds the three overlay blurs on units 0-2 to a single pass.
     */
    private void drawBlendPass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int blurmap0 = GLES20.glGetUniformLocation( program, "blurmap0" );
        final int blurmap1 = GLES20.glGetUniformLocation( program, "blurmap1" );
        final int blurmap2 = GLES20.glGetUniformLocation( program, "blurmap2" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        GLES20.glUniform1i( blurmap0, 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture1 );
        GLES20.glUniform1i( blurmap1, 1 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture2 );
        GLES20.glUniform1i( blurmap2, 2 );

        drawQuad( program, true );
    }


    /**
     * Uses blurTexture0 with a per-draw random offset and a fixed light direction (1,1).
     */
    private void drawGrainPass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int blurmap0 = GLES20.glGetUniformLocation( program, "blurmap0" );
        final int randomOffset = GLES20.glGetUniformLocation( program, "randomOffset" );
        final int lightDir = GLES20.glGetUniformLocation( program, "lightDir" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture0 );
        GLES20.glUniform1i( blurmap0, 0 );

        final Random random = new Random();
        GLES20.glUniform2f( randomOffset, random.nextFloat(), random.nextFloat() );
        GLES20.glUniform2f( lightDir, 1f, 1f );

        drawQuad( program, true );
    }


    /**
     * Reads blurTexture3, the blurred base image, and nothing else.
     */
    private void drawShadowPass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int blurmap0 = GLES20.glGetUniformLocation( program, "blurmap0" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        GLES20.glUniform1i( blurmap0, 0 );

        drawQuad( program, true );
    }


    /**
     * Uses two fixed assets on units 0 and 1 and blurTexture3 on unit 2. The assets are deleted
     * right after the draw, not through textureSet.
     */
    private void drawMixPass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int blurmap1 = GLES20.glGetUniformLocation( program, "blurmap1" );
        final int om = GLES20.glGetUniformLocation( program, "om" );
        final int noisemap = GLES20.glGetUniformLocation( program, "noisemap" );
        final int randomOffset = GLES20.glGetUniformLocation( program, "randomOffset" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        // No explicit bind follows, so the sampler reads what loadAssetTexture leaves bound on
        // unit 0; the same holds for unit 1 below.
        final int omTexture = TextureLoader.loadAssetTexture( context, "asset/smears_straight.jpg" );
        GLES20.glUniform1i( om, 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        final int noiseTexture = TextureLoader.loadAssetTexture( context, "asset/noise3.jpg" );
        GLES20.glUniform1i( noisemap, 1 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, blurTexture3 );
        GLES20.glUniform1i( blurmap1, 2 );

        final Random random = new Random();
        GLES20.glUniform2f( randomOffset, random.nextFloat(), random.nextFloat() );

        drawQuad( program, true );
        // Deleting a texture after glDrawElements has been issued is allowed, because GL keeps it
        // alive for commands already queued.
        releaseTexture( omTexture );
        releaseTexture( noiseTexture );
    }


    /**
     * Binds overlayTexture as outline on unit 0 and two fixed wall assets on units 1 and 2,
     * freeing the assets after the draw.
     */
    private void drawWallPass( final int program ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int outline = GLES20.glGetUniformLocation( program, "outline" );
        final int tex1 = GLES20.glGetUniformLocation( program, "tex1" );
        final int tex2 = GLES20.glGetUniformLocation( program, "tex2" );
        final int randomOffset = GLES20.glGetUniformLocation( program, "randomOffset" );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, overlayTexture );
        GLES20.glUniform1i( outline, 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        final int tex1Texture = TextureLoader.loadAssetTexture( context, "asset/wall2.jpg" );
        GLES20.glUniform1i( tex1, 1 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
        final int tex2Texture = TextureLoader.loadAssetTexture( context, "asset/wall1.jpg" );
        GLES20.glUniform1i( tex2, 2 );

        final Random random = new Random();
        GLES20.glUniform2f( randomOffset, random.nextFloat(), random.nextFloat() );

        drawQuad( program, true );
        releaseTexture( tex1Texture );
        releaseTexture( tex2Texture );
    }

    /**
     * bindFirst makes the blur program current and binds the framebuffer. The second call of each
     * pair passes false and relies on both still being bound from the first.
     */
    private void drawBlurAtRadius( final int program, final int inputTexture, final int passIndex, final int framebufferTexture, final boolean bindFirst ) {
        if( bindFirst ) {
            GLES20.glUseProgram( program );
            GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, framebuffer );
        }

        // Swapping the attachment redirects the framebuffer to the next target; tempTexture1 then
        // serves as input for the vertical pass.
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTexture, 0 );
        drawBlurPass( program, inputTexture, passIndex );
    }


    /**
     * Does not call glUseProgram. The caller must have made program current, or the u_mvpMat
     * upload lands in another program.
     */
    private void drawQuad( final int program, final boolean flip ) {
        final int attrPosition = GLES20.glGetAttribLocation( program, "a_position" );
        final int attrUv = GLES20.glGetAttribLocation( program, "a_uv" );
        final int uniMvpMatrix = GLES20.glGetUniformLocation( program, "u_mvpMat" );

        GLES20.glUniformMatrix4fv( uniMvpMatrix, 1, false, mvpMatrix, 0 );
        GLES20.glEnableVertexAttribArray( attrPosition );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, getPositionBufferId() );
        GLES20.glVertexAttribPointer( attrPosition, 2, GLES20.GL_FLOAT, false, 0, 0 );

        GLES20.glEnableVertexAttribArray( attrUv );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, flip ? getFlippedUvBufferId() : getUvBufferId() );
        GLES20.glVertexAttribPointer( attrUv, 2, GLES20.GL_FLOAT, false, 0, 0 );

        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, getIndexBufferId() );

        // Six indices draw the two triangles, and offset 0 reads from the bound index buffer, not
        // from client memory.
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, quadIndices.length, GLES20.GL_UNSIGNED_BYTE, 0 );

        // Unbinding after the draw leaves no buffer bound for later calls in this class.
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );

        GLES20.glDisableVertexAttribArray( attrPosition );
        GLES20.glDisableVertexAttribArray( attrUv );
    }


    /**
     * The index matches the order the ids were generated in onSurfaceCreated; the next three
     * helpers follow the same order.
     */
    private int getPositionBufferId() {
        return vboPool.get( 0 );
    }


    private int getUvBufferId() {
        return vboPool.get( 1 );
    }


    private int getFlippedUvBufferId() {
        return vboPool.get( 2 );
    }


    private int getIndexBufferId() {
        return vboPool.get( 3 );
    }


    /**
     * Each of these helpers returns the id registered under its key in onSurfaceCreated. The
     * Integer is unboxed on return.
     */
    private int getCandyNormalMapProgram() {
        return programMap.get( "candyNormalMap" );
    }


    private int getBevelOutlineProgram() {
        return programMap.get( "bevelOutline" );
    }


    private int getOverlayOutlineProgram() {
        return programMap.get( "overlayOutline" );
    }


    private int getCarvingBevelProgram() {
        return programMap.get( "carvingbevel" );
    }


    private int getGraffitiBevelProgram() {
        return programMap.get( "graffitiBevel" );
    }


    private int getShadowmapProgram() {
        return programMap.get( "shadowmap" );
    }


    private int getBlurProgram() {
        return programMap.get( "Blur" );
    }


    private int getLutProgram() {
        return programMap.get( "Lut" );
    }


    private int getFrameProgram() {
        return programMap.get( "frame" );
    }


    private int getDisplaceProgram() {
        return programMap.get( "displace" );
    }


    /**
     * Renders the LUT asset with fixed grading values (lutPower 0.6, brightness 0.1, contrast 1,
     * saturation 1, vibrance 0, temperature 0) into the attached target, then frees the asset.
     */
    private void applyLut( final int program, final String res ) {
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
        GLES20.glUseProgram( program );

        final int lutPower = GLES20.glGetUniformLocation( program, "lutPower" );
        final int brightnessContrast = GLES20.glGetUniformLocation( program, "brightnessContrast" );
        final int saturationVibrance = GLES20.glGetUniformLocation( program, "saturationVibrance" );
        final int temperature = GLES20.glGetUniformLocation( program, "temperature" );
        GLES20.glUniform1f( lutPower, 0.6f );
        GLES20.glUniform2f( brightnessContrast, 0.1f, 1f );
        GLES20.glUniform2f( saturationVibrance, 1f, 0f );
        GLES20.glUniform1f( temperature, 0f );

        final int tex = GLES20.glGetUniformLocation( program, "tex" );
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        // The sampler on unit 0 reads what loadAssetTexture leaves bound there; no explicit bind
        // follows.
        final int lutAssetTexture = TextureLoader.loadAssetTexture( context, res );
        GLES20.glUniform1i( tex, 0 );

        drawQuad( program, true );
        releaseTexture( lutAssetTexture );
    }


    /**
     * Creates an empty surface-sized RGBA texture to serve as a render target. It must run after
     * onSurfaceChanged has set surfaceWidth and surfaceHeight.
     */
    private int createTexture() {
        final int[] buffers = new int[1];
        GLES20.glGenTextures( 1, buffers, 0 );
        final int texture = buffers[0];
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texture );
        // A surface side such as 1080 is not a power of two, and GLES 2.0 allows such textures
        // only without mipmap filtering and with clamp-to-edge wrap.
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        // Passing null allocates storage without uploading pixels; passes fill it by rendering.
        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, surfaceWidth, surfaceHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null );
        return texture;
    }


    /**
     * Deletes all seven targets in one call and zeroes them, so the FLAG_PASSES steps rebuild them
     * from lutTexture onward.
     */
    private void releaseTextures() {
        // The targets are created starting with lutTexture, so a zero lutTexture means none exist
        // yet.
        if( lutTexture == 0 ) {
            return;
        }
        // When an earlier frame stopped partway through the pass steps, some ids are still 0, and
        // GL ignores those.
        GLES20.glDeleteTextures( 7, new int[] { lutTexture, tempTexture1, tempTexture2, blurTexture0, blurTexture1, blurTexture2, blurTexture3 }, 0 );
        lutTexture = 0;
        tempTexture1 = 0;
        tempTexture2 = 0;
        blurTexture0 = 0;
        blurTexture1 = 0;
        blurTexture2 = 0;
        blurTexture3 = 0;
    }


    /**
     * Links the shader at path, records it under key for the getters, and adds it to pool so
     * destroy can delete it.
     */
    private void loadNamedProgram( final String path, final HashMap<String, Integer> map, final String key, final BufferPool pool ) {
        final int program = loadProgram( path );
        map.put( key, program );
        pool.add( program );
    }


    /**
     * Sets only FLAG_CAPTURE, so the next frame redraws with existing textures and captures the
     * result.
     */
    private void requestRedraw() {
        dirtyFlags |= FLAG_CAPTURE;
        surfaceView.requestRender();
    }


    /**
     * Static because it needs no instance state.
     */
    private static void deleteTexture( final int textureId ) {
        GLES20.glDeleteTextures( 1, new int[] { textureId }, 0 );
    }


    private void releaseTexture( final int textureId ) {
        deleteTexture( textureId );
    }


    /**
     * Sends the current value, then advances it: 0 is sent first, then 0.002, 0.004, and so on,
     * until the value passes 1 and restarts at 0.
     */
    private void updateTimeStrength( final int location ) {
        GLES20.glUniform2f( location, timeStrength, 1f );
        timeStrength += 0.002;
        if( timeStrength > 1f ) {
            timeStrength = 0f;
        }
    }


    /**
     * The counter runs 1 to 500 and then wraps to 0. The uniform changes only on multiples of 20;
     * in between, the program keeps its last value.
     */
    private void updateAnimation( final int location ) {
        animationFrame++;
        if( animationFrame > 500 ) {
            animationFrame = 0;
        }
        // At frame 100 each of the first three components is 0.2 times a random value in [0,1). At
        // frame 0 all three are 0, and the fourth is always 1.
        if( animationFrame % 20 == 0 ) {
            final Random random = new Random();
            GLES20.glUniform4f(
                    location,
                    animationFrame / 500f * random.nextFloat(),
                    animationFrame / 500f * random.nextFloat(),
                    animationFrame / 500f * random.nextFloat(),
                    1f
            );
        }
    }


    /**
     * Reads the centered square back from the default framebuffer, which bindBaseTextures left
     * bound, and returns an ARGB_8888 bitmap, or null when glReadPixels throws.
     */
    private Bitmap captureBitmap() {
        // Matches the unscaled square: in a 1080x1920 view, x = 0 and y = 420.
        final int x = Math.round( (viewWidth - surfaceWidth) * 0.5f );
        final int y = Math.round( (viewHeight - surfaceHeight) * 0.5f );
        final int pixelCount = surfaceWidth * surfaceHeight;
        final int[] pixelArray = new int[pixelCount];
        final int[] flipped = new int[pixelCount];
        final IntBuffer buffer = IntBuffer.wrap( pixelArray );
        buffer.position( 0 );
        try {
            // GL returns rows bottom-up, so the loop below reverses their order.
            GLES20.glReadPixels( x, y, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer );
        } catch( GLException e ) {
            return null;
        }

        // Flip vertically and swap the red and blue channels
        for( int row = 0, src = 0, dst = surfaceWidth * (surfaceHeight - 1); row < surfaceHeight; row++, src += surfaceWidth, dst -= surfaceWidth ) {
            // For a 4x3 square, dst starts at 8: source row 0 goes to index 8, row 1 to 4, and row
            // 2 to 0.
            for( int col = 0; col < surfaceWidth; col++ ) {
                final int pixel = pixelArray[src + col];
                // For 0x80112233 the result is 0x80332211. The mask after >> 16 removes the sign
                // bits the arithmetic shift copies in, and the alpha and green bytes stay in
                // place.
                flipped[dst + col] = (pixel & ~0xFF00FF) | (pixel << 16 & 0xFF0000) | (pixel >> 16 & 0xFF);
            }
        }
        // The int[] values are in the 0xAARRGGBB layout createBitmap expects for ARGB_8888.
        return Bitmap.createBitmap( flipped, surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888 );
    }
}
