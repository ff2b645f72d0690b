attribute vec2 a_position;
attribute vec2 a_uv;
uniform mat4 u_mvpMat;
varying vec2 v_uv;

void main() {
    v_uv = a_uv;
    gl_Position = u_mvpMat * vec4(a_position, 0.0, 1.0);
}
