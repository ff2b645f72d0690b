varying vec2 v_uv;
uniform sampler2D tex;

void main() {
    gl_FragColor = texture2D(tex, vec2(v_uv.x, 1.0 - v_uv.y));
}
