/*
 * Holds only the asset path of the shared vertex shader as a constant; the private constructor
 * prevents instances.
 */
package setup;

/**
 * The one vertex shader that every fragment program links against. It takes the attributes
 * a_position and a_uv and the uniform u_mvpMat, and hands the UV on as v_uv.
 */
public final class VertexShaderAsset {
    public static final String PATH = "shaders/quad.vsh";

    private VertexShaderAsset() {
    }
}
