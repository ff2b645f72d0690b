varying vec2 v_uv;
uniform sampler2D blurmap0;

void main() {
    // Light from the top left on the photo's soft brightness, taken as height.
    vec2 d = vec2(0.004);
    gl_FragColor = vec4(vec3(0.5 + 4.0 * (texture2D(blurmap0, v_uv - d).r - texture2D(blurmap0, v_uv + d).r)), 1.0);
}
