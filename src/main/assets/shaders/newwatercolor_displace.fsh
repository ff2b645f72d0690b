varying vec2 v_uv;
uniform sampler2D om, noisemap, blurmap1;
uniform vec2 randomOffset;

void main() {
    // The soft photo pushed along the smear directions, with noise.
    vec2 d = (texture2D(om, v_uv).rg - 0.5) * 0.04 + (texture2D(noisemap, fract(v_uv + randomOffset)).rg - 0.5) * 0.01;
    gl_FragColor = texture2D(blurmap1, v_uv + d);
}
