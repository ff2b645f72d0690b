varying vec2 v_uv;
uniform sampler2D blurmap0;
uniform vec2 randomOffset, lightDir;
// Light from lightDir on the slopes of map: 0.5 on flat ground.
float emboss(sampler2D map, vec2 dir) {
    vec2 d = normalize(dir) * 0.004;
    return 0.5 + 4.0 * (texture2D(map, v_uv - d).r - texture2D(map, v_uv + d).r);
}


void main() {
    // The relief, with a fine grain that moves with randomOffset.
    float grain = fract(sin(dot(v_uv + randomOffset, vec2(12.9898, 78.233))) * 43758.5453);
    gl_FragColor = vec4(vec3(emboss(blurmap0, lightDir) + 0.05 * (grain - 0.5)), 1.0);
}
