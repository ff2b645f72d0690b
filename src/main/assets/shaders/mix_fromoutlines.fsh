varying vec2 v_uv;
uniform sampler2D outline, tex1, tex2;
uniform vec2 randomOffset;

void main() {
    // One wall texture inside the outlines, the other outside.
    vec2 uv = fract(v_uv + randomOffset);
    gl_FragColor = mix(texture2D(tex2, uv), texture2D(tex1, uv), texture2D(outline, v_uv).r);
}
