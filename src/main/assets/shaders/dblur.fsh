varying vec2 v_uv;
uniform sampler2D tex;
uniform vec2 blurVec;

void main() {
    // A 5-tap Gaussian along blurVec.
    gl_FragColor = 0.383 * texture2D(tex, v_uv)
            + 0.242 * (texture2D(tex, v_uv + blurVec) + texture2D(tex, v_uv - blurVec))
            + 0.0665 * (texture2D(tex, v_uv + 2.0 * blurVec) + texture2D(tex, v_uv - 2.0 * blurVec));
}
