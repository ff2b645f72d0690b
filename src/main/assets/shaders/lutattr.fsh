varying vec2 v_uv;
uniform sampler2D tex;
uniform float lutPower, temperature;
uniform vec2 brightnessContrast, saturationVibrance;

void main() {
    // The colour this texel of an identity LUT holds, to weaken the filter by lutPower.
    vec2 tile = floor(v_uv * 8.0);
    vec3 identity = vec3(fract(v_uv * 8.0), (tile.y * 8.0 + tile.x) / 63.0);
    vec3 c = mix(identity, texture2D(tex, v_uv).rgb, lutPower);
    c = (c - 0.5) * brightnessContrast.y + 0.5 + brightnessContrast.x;
    float grey = dot(c, vec3(0.299, 0.587, 0.114));
    float chroma = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    c = mix(vec3(grey), c, saturationVibrance.x + saturationVibrance.y * (1.0 - chroma));
    c += temperature * vec3(0.1, 0.0, -0.1);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
