varying vec2 v_uv;
uniform sampler2D tex, outline, lut;
uniform vec3 outlineColor;
const vec3 luma = vec3(0.299, 0.587, 0.114);

// The LUT holds 64 blue levels as 8x8 tiles, red across and green down each tile.
vec3 lookup(vec3 c) {
    float b = clamp(c.b, 0.0, 1.0) * 63.0;
    vec2 rg = clamp(c.rg * 63.0 + 0.5, 1.6, 62.4) / 512.0;
    float t = floor(b);
    vec2 p0 = vec2(mod(t, 8.0), floor(t / 8.0)) / 8.0 + rg;
    t = min(t + 1.0, 63.0);
    vec2 p1 = vec2(mod(t, 8.0), floor(t / 8.0)) / 8.0 + rg;
    return mix(texture2D(lut, p0).rgb, texture2D(lut, p1).rgb, fract(b));
}

// Colours the result through the LUT, then draws outlineColor where the outline image is dark.
vec4 finish(vec3 c) {
    vec4 o = texture2D(outline, v_uv);
    return vec4(mix(lookup(c), outlineColor, o.a * (1.0 - dot(o.rgb, luma))), 1.0);
}
uniform sampler2D hatch, noise, disp, indexTex;
uniform vec2 timeStrength;
uniform vec4 animationVec;

void main() {
    vec2 d = (texture2D(disp, fract(v_uv + animationVec.xy)).rg - 0.5) * 0.01;
    float l = dot(texture2D(tex, v_uv + d).rgb, luma);
    float line = step(texture2D(hatch, fract(v_uv * 3.0 + animationVec.z)).r, 1.0 - l);
    // Every stroke shows from the start; those whose noise lies below the time so far
    // are drawn darker.
    float drawn = step(texture2D(noise, v_uv).r, timeStrength.x * timeStrength.y);
    gl_FragColor = finish(texture2D(indexTex, v_uv).rgb * (1.0 - line * (0.6 + 0.2 * drawn)));
}
