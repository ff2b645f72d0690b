varying vec2 v_uv;
uniform sampler2D outline, blurmap0;
uniform vec2 lightDir;
// Light from lightDir on the slopes of map: 0.5 on flat ground.
float emboss(sampler2D map, vec2 dir) {
    vec2 d = normalize(dir) * 0.004;
    return 0.5 + 4.0 * (texture2D(map, v_uv - d).r - texture2D(map, v_uv + d).r);
}


void main() {
    gl_FragColor = vec4(vec3(emboss(blurmap0, lightDir) * (0.5 + 0.5 * texture2D(outline, v_uv).r)), 1.0);
}
