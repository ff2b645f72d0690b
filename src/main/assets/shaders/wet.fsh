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
uniform sampler2D blurmap1, blurmap2, indexTex, hatch, papertex;
uniform vec2 timeStrength, randomOffset;

void main() {
    // The paint runs down further as time goes on.
    vec2 run = vec2(0.0, 0.05 * timeStrength.x * timeStrength.y * texture2D(hatch, fract(v_uv + randomOffset)).r);
    float wet = abs(texture2D(blurmap1, v_uv).r - texture2D(blurmap2, v_uv).r);
    vec3 paper = mix(texture2D(papertex, v_uv).rgb, texture2D(indexTex, v_uv).rgb, 0.5);
    gl_FragColor = finish(texture2D(tex, v_uv - run).rgb * (1.0 - 2.0 * wet) * paper);
}
