varying vec2 v_uv;
uniform sampler2D outline, blurmap0, blurmap1;
uniform vec2 lightDir;
// Light from lightDir on the slopes of map: 0.5 on flat ground.
float emboss(sampler2D map, vec2 dir) {
    vec2 d = normalize(dir) * 0.004;
    return 0.5 + 4.0 * (texture2D(map, v_uv - d).r - texture2D(map, v_uv + d).r);
}


void main() {
    float glow = abs(texture2D(blurmap0, v_uv).r - texture2D(blurmap1, v_uv).r) * 6.0;
    vec3 light = vec3(emboss(blurmap1, lightDir) - 0.5);
    gl_FragColor = vec4(glow * vec3(1.0, 0.2, 0.8) * (1.0 - texture2D(outline, v_uv).r) + light, 1.0);
}
