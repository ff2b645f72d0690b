varying vec2 v_uv;
uniform sampler2D blurmap0, blurmap1, blurmap2;

void main() {
    // Height is the three blurs summed; the normal leans against its slope.
    vec2 d = vec2(0.004, 0.0);
    float dx = 0.0, dy = 0.0;
    dx += texture2D(blurmap0, v_uv + d).r - texture2D(blurmap0, v_uv - d).r;
    dx += texture2D(blurmap1, v_uv + d).r - texture2D(blurmap1, v_uv - d).r;
    dx += texture2D(blurmap2, v_uv + d).r - texture2D(blurmap2, v_uv - d).r;
    dy += texture2D(blurmap0, v_uv + d.yx).r - texture2D(blurmap0, v_uv - d.yx).r;
    dy += texture2D(blurmap1, v_uv + d.yx).r - texture2D(blurmap1, v_uv - d.yx).r;
    dy += texture2D(blurmap2, v_uv + d.yx).r - texture2D(blurmap2, v_uv - d.yx).r;
    gl_FragColor = vec4(normalize(vec3(-dx, -dy, 0.2)) * 0.5 + 0.5, 1.0);
}
