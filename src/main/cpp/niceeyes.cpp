// niceeyes: the native image library of the Nice Eyes app (C++17, standard library and jni.h only).
// tohsv/geneye make eye textures from base eye images, nblur softens cheek paints, nproc renders
// the edited photo (recoloured or painted irises clipped by the lids, cheek paint, background
// effect). Pixels move only through JNI calls of Bitmap.getWidth/getHeight/getPixels/setPixels as
// ARGB ints (no libjnigraphics), so it runs on a device and under Robolectric on a plain JVM alike.
// Return codes, all functions: 0 ok, 1 null bitmap, 2 JNI failure or bad bitmap size, 3 size
// mismatch, 4 short/null float array (pts for nproc), 5 bad mode (geneye) or short params (nproc),
// 6 out of memory, 7 (nproc) an eye/cheek bitmap could not be read and was skipped.
// A Java exception raised inside a JNI call is cleared and reported as a code.
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <cstdint>
#include <vector>

namespace {

typedef std::vector<uint32_t> Px;

inline float clampf(float v, float lo, float hi) { return !(v >= lo) ? lo : (v > hi ? hi : v); }
inline float num(float v, float def, float lo, float hi) { return std::isfinite(v) ? clampf(v, lo, hi) : def; }
inline int toInt(float v, int def) { return std::isfinite(v) && std::fabs(v) < 1e6f ? (int)std::lround(v) : def; }
inline float smooth(float a, float b, float x) { x = clampf((x - a) / (b - a), 0, 1); return x * x * (3 - 2 * x); }
inline uint32_t pack(const float* c) {  // 0..1 floats -> opaque ARGB
    return 0xFF000000u | (uint32_t(clampf(c[0], 0, 1) * 255.f + .5f) << 16) |
           (uint32_t(clampf(c[1], 0, 1) * 255.f + .5f) << 8) | uint32_t(clampf(c[2], 0, 1) * 255.f + .5f);
}
inline void unpack(uint32_t p, float* c) { c[0] = ((p >> 16) & 255) / 255.f; c[1] = ((p >> 8) & 255) / 255.f; c[2] = (p & 255) / 255.f; }

void rgb2hsv(const float* c, float& h, float& s, float& v) {
    float mx = std::max({c[0], c[1], c[2]}), d = mx - std::min({c[0], c[1], c[2]});
    v = mx; s = mx > 0 ? d / mx : 0; h = 0;
    if (d <= 0) return;
    if (mx == c[0]) h = (c[1] - c[2]) / d; else if (mx == c[1]) h = 2 + (c[2] - c[0]) / d; else h = 4 + (c[0] - c[1]) / d;
    h *= 60; if (h < 0) h += 360;
}
void hsv2rgb(float h, float s, float v, float* c) {
    h = std::fmod(h, 360.f); if (h < 0) h += 360;
    float hh = h / 60, f = hh - std::floor(hh), p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
    switch ((int)hh % 6) {
        case 0: c[0] = v; c[1] = t; c[2] = p; break;   case 1: c[0] = q; c[1] = v; c[2] = p; break;
        case 2: c[0] = p; c[1] = v; c[2] = t; break;   case 3: c[0] = p; c[1] = q; c[2] = v; break;
        case 4: c[0] = t; c[1] = p; c[2] = v; break;   default: c[0] = v; c[1] = p; c[2] = q; break;
    }
}
// tohsv's encoding, read only by geneye: A 255 (so premultiplication cannot alter it),
// R hue * 256/360, G saturation * 255, B value * 255.
uint32_t encHsv(uint32_t p) {
    float c[3], h, s, v; unpack(p, c); rgb2hsv(c, h, s, v);
    return 0xFF000000u | ((uint32_t(h * 256.f / 360.f + .5f) & 255) << 16) | (uint32_t(s * 255.f + .5f) << 8) | uint32_t(v * 255.f + .5f);
}
void decHsv(uint32_t p, float& h, float& s, float& v) { h = ((p >> 16) & 255) * 360.f / 256.f; s = ((p >> 8) & 255) / 255.f; v = (p & 255) / 255.f; }

// One (hue shift in degrees, saturation factor, value factor) triple under a mode:
// 0 default = all three, 1 hue = shift only, 2 saturation = factor only, 3 value = factor only.
void adjust(float h, float s, float v, int mode, const float* t, float* c) {
    if (mode == 0 || mode == 1) h += t[0];
    if (mode == 0 || mode == 2) s *= t[1];
    if (mode == 0 || mode == 3) v *= t[2];
    hsv2rgb(h, clampf(s, 0, 1), clampf(v, 0, 1), c);
}
// Mode 4 pair: triple 1 (default mode) on the inner iris, triple 2 on the outer, crossing over
// smoothly at 45-75% of the iris radius (frac = distance / iris radius).
void transform(float h, float s, float v, int mode, const float* t, float frac, float* c) {
    if (mode != 4) { adjust(h, s, v, mode, t, c); return; }
    float a[3], b[3], k = smooth(.45f, .75f, frac);
    adjust(h, s, v, 0, t, a); adjust(h, s, v, 0, t + 3, b);
    for (int i = 0; i < 3; i++) c[i] = a[i] + (b[i] - a[i]) * k;
}
void sanitize(float* t, int n) {  // triples: rotation default 0, factors default 1
    for (int i = 0; i < n; i++) t[i] = num(t[i], i % 3 ? 1.f : 0.f, i % 3 ? 0.f : -1e5f, i % 3 ? 100.f : 1e5f);
}
inline int cdiff(uint32_t a, uint32_t b) {
    return std::abs(int((a >> 16) & 255) - int((b >> 16) & 255)) + std::abs(int((a >> 8) & 255) - int((b >> 8) & 255)) + std::abs(int(a & 255) - int(b & 255));
}
// Radius in pixels of the iris disc of an eye image: walks in from the four edge midpoints until
// the colour leaves the corner (background) colour; the whole frame when nothing is found.
float discRadius(const uint32_t* p, int w, int h) {
    int cx = w / 2, cy = h / 2, half = std::min(w, h) / 2; uint32_t bg = p[0];
    float best = 0;
    const int dir[4][2] = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    for (auto& d : dir) {
        for (int k = half; k > half / 10; k--) {
            int x = std::clamp(cx - d[0] * k, 0, w - 1), y = std::clamp(cy - d[1] * k, 0, h - 1);
            if (cdiff(p[size_t(y) * w + x], bg) > 60) { best = std::max(best, k + .5f); break; }
        }
    }
    return best > half * .3f ? best : half;
}

void toHsvPixels(uint32_t* p, size_t n) { for (size_t i = 0; i < n; i++) p[i] = encHsv(p[i]); }

void genEyePixels(const uint32_t* base, uint32_t* out, int w, int h, int mode, const float* t) {
    float rd = discRadius(base, w, h), c[3], hu, s, v;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            size_t i = size_t(y) * w + x;
            decHsv(base[i], hu, s, v);
            transform(hu, s, v, mode, t, std::hypot(x + .5f - w * .5f, y + .5f - h * .5f) / rd, c);
            out[i] = pack(c);
        }
}

// Box blur (radius r, edges clamped) of one plane along rows or columns.
void boxPass(int* p, int w, int h, int r, bool horiz) {
    int lines = horiz ? h : w, len = horiz ? w : h, step = horiz ? 1 : w, n = 2 * r + 1;
    std::vector<int> tmp(len);
    for (int l = 0; l < lines; l++) {
        int* q = p + (horiz ? size_t(l) * w : size_t(l));
        long sum = 0;
        for (int k = -r; k <= r; k++) sum += q[size_t(std::clamp(k, 0, len - 1)) * step];
        for (int i = 0; i < len; i++) {
            tmp[i] = int((sum + n / 2) / n);
            sum += q[size_t(std::min(i + r + 1, len - 1)) * step] - q[size_t(std::max(i - r, 0)) * step];
        }
        for (int i = 0; i < len; i++) q[size_t(i) * step] = tmp[i];
    }
}
// Blurs ARGB pixels, alpha included, in premultiplied form (no dark fringes from transparent pixels).
void blurPixels(uint32_t* p, int w, int h, int r) {
    size_t n = size_t(w) * h;
    std::vector<int> pl(n * 4);
    for (size_t i = 0; i < n; i++) {
        int a = p[i] >> 24; pl[i] = a;
        for (int c = 0; c < 3; c++) pl[n * (c + 1) + i] = int((p[i] >> (16 - 8 * c)) & 255) * a;
    }
    for (int c = 0; c < 4; c++)
        for (int pass = 0; pass < 2; pass++) { boxPass(&pl[n * c], w, h, r, true); boxPass(&pl[n * c], w, h, r, false); }
    for (size_t i = 0; i < n; i++) {
        int a = pl[i]; uint32_t o = uint32_t(a) << 24;
        if (a > 0) for (int c = 0; c < 3; c++) o |= uint32_t(std::min(255, (pl[n * (c + 1) + i] + a / 2) / a)) << (16 - 8 * c);
        p[i] = o;
    }
}

// ---- nproc's scene ----
struct Tex { Px px; int w = 0, h = 0; float rd = 0; };
struct Eye {
    bool on = false, lids = false;
    float cx = 0, cy = 0, r = 0, R = 0;          // iris centre, real radius, painted radius
    float ox = 0, oy = 0, ux = 1, uy = 0, len = 0, k1 = 0, k2 = 0;  // corner frame, lid parabolas
    float ex = 0, ew = 0;                        // eye centre x and width, for the cheek
    int action = -1, mode = 0; float tr[6] = {0, 1, 1, 0, 1, 1}; const Tex* tex = nullptr;
};
struct Cheek { const Tex* tex = nullptr; float x0 = 0, y0 = 0, sw = 0, sh = 0; };
struct Scene {
    Eye eye[2]; Cheek cheek[2];
    int effect = 0; bool overlay = false; float blend = .5f, opacity = .5f; uint8_t lut[256];
};

// p: centre, edge, corner, corner, upper lid, lower lid (x,y each) in photo pixels.
void setupEye(Eye& E, const float* p, int action, int mode, const float* tr, float size, const Tex* tex) {
    for (int i = 0; i < 12; i++) if (!std::isfinite(p[i]) || std::fabs(p[i]) > 1e6f) return;
    E.cx = p[0]; E.cy = p[1]; E.r = std::hypot(p[2] - p[0], p[3] - p[1]);
    if (E.r < 1) return;
    E.on = true; E.action = action; E.mode = mode; E.tex = tex;
    std::copy(tr, tr + 6, E.tr);
    E.R = action == 1 ? E.r * size : E.r;
    float ax = p[4], ay = p[5], bx = p[6], by = p[7];
    if (ax > bx) { std::swap(ax, bx); std::swap(ay, by); }
    E.len = std::hypot(bx - ax, by - ay);
    E.ex = E.cx; E.ew = 5 * E.r;
    if (E.len < 2) return;
    E.ox = ax; E.oy = ay; E.ux = (bx - ax) / E.len; E.uy = (by - ay) / E.len;
    for (int k = 0; k < 2; k++) {  // parabola s = k t (1-t) through both corners and the lid point
        float dx = p[8 + 2 * k] - ax, dy = p[9 + 2 * k] - ay;
        float t = clampf((dx * E.ux + dy * E.uy) / E.len, .15f, .85f), s = -dx * E.uy + dy * E.ux;
        (k ? E.k2 : E.k1) = s / (t * (1 - t));
    }
    E.lids = std::fabs(E.k1 - E.k2) >= 1;
    if (E.lids) { E.ex = (ax + bx) / 2; E.ew = E.len; }
}
float lidWeight(const Eye& E, float x, float y) {  // 1 inside the eye opening, 1 px soft edge
    if (!E.lids) return 1;
    float dx = x - E.ox, dy = y - E.oy, t = (dx * E.ux + dy * E.uy) / E.len, s = -dx * E.uy + dy * E.ux;
    if (t <= 0 || t >= 1) return 0;
    float b = t * (1 - t), s1 = E.k1 * b, s2 = E.k2 * b;
    return clampf(std::min(s - std::min(s1, s2), std::max(s1, s2) - s) + .5f, 0, 1);
}
// Bilinear sample at texture pixel coordinates; channels a, r, g, b in 0..1.
void sample(const Tex& t, float x, float y, float* c) {
    x = clampf(x - .5f, 0, t.w - 1); y = clampf(y - .5f, 0, t.h - 1);
    int x0 = (int)x, y0 = (int)y, x1 = std::min(x0 + 1, t.w - 1), y1 = std::min(y0 + 1, t.h - 1);
    float fx = x - x0, fy = y - y0;
    uint32_t q[4] = {t.px[size_t(y0) * t.w + x0], t.px[size_t(y0) * t.w + x1], t.px[size_t(y1) * t.w + x0], t.px[size_t(y1) * t.w + x1]};
    for (int ch = 0; ch < 4; ch++) {
        int sh = 24 - 8 * ch;
        float a = ((q[0] >> sh) & 255) + (((q[1] >> sh) & 255) - float((q[0] >> sh) & 255)) * fx;
        float b = ((q[2] >> sh) & 255) + (((q[3] >> sh) & 255) - float((q[2] >> sh) & 255)) * fx;
        c[ch] = (a + (b - a) * fy) / 255.f;
    }
}
// Cheek paint prepared for sampling: premultiplied; an image without transparency (e.g. a JPEG)
// gets alpha from its distance to white, so its white background drops out.
void prepCheek(Tex& t) {
    bool opaque = std::all_of(t.px.begin(), t.px.end(), [](uint32_t p) { return (p >> 24) >= 250; });
    for (auto& p : t.px) {
        uint32_t r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
        uint32_t a = opaque ? 255 - std::min({r, g, b}) : p >> 24;
        p = a << 24 | (r * a / 255) << 16 | (g * a / 255) << 8 | b * a / 255;
    }
}
void setupCheek(Cheek& C, const Eye& E, const Tex* t, float size) {
    if (!E.on || !t) return;
    C.tex = t; C.sw = E.ew * 1.2f * size; C.sh = C.sw * t->h / t->w;
    C.x0 = E.ex - C.sw / 2; C.y0 = E.cy + 1.5f * E.ew - C.sh / 2;
}
uint32_t background(const Scene& S, uint32_t p) {
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    if (S.effect == 1) r = g = b = (77 * r + 150 * g + 29 * b + 128) >> 8;
    else if (S.effect == 2) {
        int nr = (101 * r + 197 * g + 48 * b) >> 8, ng = (89 * r + 176 * g + 43 * b) >> 8, nb = (70 * r + 137 * g + 34 * b) >> 8;
        r = std::min(nr, 255); g = std::min(ng, 255); b = std::min(nb, 255);
    }
    return 0xFF000000u | uint32_t(S.lut[r]) << 16 | uint32_t(S.lut[g]) << 8 | S.lut[b];
}
// Pixel box [x0,x1) x [y0,y1) of a float rectangle, clipped to the band.
bool box(float l, float t, float r, float b, int w, int y0, int rows, int* o) {
    o[0] = (int)clampf(std::floor(l), 0, w); o[1] = (int)clampf(std::ceil(r), 0, w);
    o[2] = (int)clampf(std::floor(t), y0, y0 + rows); o[3] = (int)clampf(std::ceil(b), y0, y0 + rows);
    return o[0] < o[1] && o[2] < o[3];
}
void paintCheek(const Scene& S, const Cheek& C, uint32_t* out, int w, int y0, int rows) {
    int bx[4];
    if (!C.tex || !box(C.x0, C.y0, C.x0 + C.sw, C.y0 + C.sh, w, y0, rows, bx)) return;
    for (int y = bx[2]; y < bx[3]; y++)
        for (int x = bx[0]; x < bx[1]; x++) {
            float u = (x + .5f - C.x0) / C.sw, v = (y + .5f - C.y0) / C.sh, c[4], b[3];
            if (u < 0 || u > 1 || v < 0 || v > 1) continue;
            sample(*C.tex, u * C.tex->w, v * C.tex->h, c);
            float a = c[0] * S.opacity;
            if (a < .002f) continue;
            uint32_t& o = out[size_t(y - y0) * w + x];
            unpack(o, b);
            for (int i = 0; i < 3; i++) {
                float pc = c[i + 1] / c[0];
                float res = !S.overlay ? pc : b[i] < .5f ? 2 * b[i] * pc : 1 - 2 * (1 - b[i]) * (1 - pc);
                b[i] += (res - b[i]) * a;
            }
            o = pack(b);
        }
}
void paintEye(const Scene& S, const Eye& E, const uint32_t* in, uint32_t* out, int w, int y0, int rows) {
    int bx[4]; float f = std::max(1.f, .08f * E.R), m = E.R + f / 2 + 1;  // soft edge centred on R
    if (!E.on || !box(E.cx - m, E.cy - m, E.cx + m, E.cy + m, w, y0, rows, bx)) return;
    bool paint = E.action == 0 || (E.action == 1 && E.tex);
    for (int y = bx[2]; y < bx[3]; y++)
        for (int x = bx[0]; x < bx[1]; x++) {
            float px = x + .5f, py = y + .5f, d = std::hypot(px - E.cx, py - E.cy);
            float wgt = clampf((E.R - d) / f + .5f, 0, 1);
            if (wgt > 0) wgt *= lidWeight(E, px, py);
            if (wgt <= 0) continue;
            size_t i = size_t(y - y0) * w + x;
            float o[3], n[3], cur[3], h, s, v, c[4];
            unpack(in[i], o); unpack(out[i], cur);
            std::copy(o, o + 3, n);
            if (E.action == 0) {  // natural: the iris takes the HSV colour, keeping its own shading
                rgb2hsv(o, h, s, v); hsv2rgb(E.tr[0], clampf(E.tr[1], 0, 1), clampf(E.tr[2] * (.4f + .6f * v), 0, 1), n);
            }
            else if (paint) {
                float sc = E.tex->rd / E.R;
                sample(*E.tex, E.tex->w * .5f + (px - E.cx) * sc, E.tex->h * .5f + (py - E.cy) * sc, c);
                std::copy(c + 1, c + 4, n);
            }
            float k = paint ? S.blend : 0;
            for (int j = 0; j < 3; j++) cur[j] += (o[j] + (n[j] - o[j]) * k - cur[j]) * wgt;
            out[i] = pack(cur);
        }
}
// Renders rows [y0, y0+rows) of the photo: background effect, cheeks, then irises (kept out of
// the background effect).
void renderRows(const Scene& S, const uint32_t* in, uint32_t* out, int w, int y0, int rows) {
    for (size_t i = 0, n = size_t(w) * rows; i < n; i++) out[i] = background(S, in[i]);
    for (auto& c : S.cheek) paintCheek(S, c, out, w, y0, rows);
    for (auto& e : S.eye) paintEye(S, e, in, out, w, y0, rows);
}
// q: EyeParameters.toFloatArray (31), p: 24 points; tex: left/right eye, left/right cheek (w 0 = none).
void setupScene(Scene& S, const float* p, const float* q, Tex* tex) {
    S.effect = toInt(q[24], 0); if (S.effect < 0 || S.effect > 2) S.effect = 0;
    float bright = num(q[25], 0, -1, 1), contrast = num(q[26], 1, 0, 4);
    for (int i = 0; i < 256; i++) S.lut[i] = (uint8_t)(clampf((i / 255.f - .5f) * contrast + .5f + bright, 0, 1) * 255.f + .5f);
    S.blend = num(q[3], .5f, 0, 1);
    float size = num(q[2], 1, .1f, 5);
    for (int e = 0; e < 2; e++) {
        float tr[6]; std::copy(q + 6 + 9 * e, q + 12 + 9 * e, tr); sanitize(tr, 6);
        int action = toInt(q[e], -1), mode = toInt(q[4 + e], 0);
        if (action < -1 || action > 1) action = -1;
        if (mode < 0 || mode > 4) mode = 0;
        setupEye(S.eye[e], p + 12 * e, action, mode, tr, size, tex[e].w ? &tex[e] : nullptr);
    }
    if (num(q[27], 0, 0, 1) < .5f) return;
    S.overlay = toInt(q[28], 1) == 0;
    S.opacity = num(q[29], .5f, 0, 1);
    for (int e = 0; e < 2; e++) setupCheek(S.cheek[e], S.eye[e], tex[2 + e].w ? &tex[2 + e] : nullptr, num(q[30], 1, .1f, 5));
}

// ---- JNI glue ----
struct Bmp {
    JNIEnv* env = nullptr; jobject obj = nullptr; jmethodID gp = nullptr, sp = nullptr; int w = 0, h = 0;
    bool fail() { if (env->ExceptionCheck()) env->ExceptionClear(); return false; }
    // Looks up the Bitmap methods and reads the size; false on any failure or an unusable size.
    bool open(JNIEnv* e, jobject o) {
        env = e; obj = o;
        jclass c = e->GetObjectClass(o);
        if (!c) return fail();
        jmethodID gw = e->GetMethodID(c, "getWidth", "()I");
        jmethodID gh = gw ? e->GetMethodID(c, "getHeight", "()I") : nullptr;
        gp = gh ? e->GetMethodID(c, "getPixels", "([IIIIIII)V") : nullptr;
        sp = gp ? e->GetMethodID(c, "setPixels", "([IIIIIII)V") : nullptr;
        e->DeleteLocalRef(c);
        if (!sp) return fail();
        w = e->CallIntMethod(o, gw);
        if (e->ExceptionCheck()) return fail();
        h = e->CallIntMethod(o, gh);
        if (e->ExceptionCheck()) return fail();
        return w > 0 && h > 0 && int64_t(w) * h <= (int64_t(1) << 27);
    }
    // getPixels/setPixels of columns [0,cw) of rows [y, y+rows) through arr (length >= cw*rows).
    bool io(bool write, jintArray arr, uint32_t* px, int cw, int y, int rows) {
        jsize n = cw * rows;
        if (write) { env->SetIntArrayRegion(arr, 0, n, reinterpret_cast<const jint*>(px)); if (env->ExceptionCheck()) return fail(); }
        env->CallVoidMethod(obj, write ? sp : gp, arr, 0, cw, 0, y, cw, rows);
        if (env->ExceptionCheck()) return fail();
        if (!write) { env->GetIntArrayRegion(arr, 0, n, reinterpret_cast<jint*>(px)); if (env->ExceptionCheck()) return fail(); }
        return true;
    }
};
jintArray newInts(JNIEnv* env, jsize n) {
    jintArray a = env->NewIntArray(n);
    if (!a && env->ExceptionCheck()) env->ExceptionClear();
    return a;
}
// Whole-bitmap read or write; 0, 2 (JNI) or 6 (memory).
int wholeIo(Bmp& b, Px& px, bool write) {
    if (!write) px.resize(size_t(b.w) * b.h);
    jintArray arr = newInts(b.env, b.w * b.h);
    if (!arr) return 6;
    bool ok = b.io(write, arr, px.data(), b.w, 0, b.h);
    b.env->DeleteLocalRef(arr);
    return ok ? 0 : 2;
}
bool readFloats(JNIEnv* env, jfloatArray a, float* f, int n) {
    if (!a || env->GetArrayLength(a) < n) return false;
    env->GetFloatArrayRegion(a, 0, n, f);
    if (env->ExceptionCheck()) { env->ExceptionClear(); return false; }
    return true;
}
// Reads an optional bitmap (eye texture or cheek paint) into t; false if present but unreadable.
bool readTex(JNIEnv* env, jobject o, Tex& t) {
    if (!o) return true;
    Bmp b;
    if (!b.open(env, o) || wholeIo(b, t.px, false)) { t = Tex(); return false; }
    t.w = b.w; t.h = b.h;
    return true;
}

// Reads all of a bitmap's pixels, changes them with change(px, w, h) and writes them back.
template <class F> int inPlace(JNIEnv* env, jobject bitmap, F change) {
    if (!bitmap) return 1;
    Bmp b; Px px;
    if (!b.open(env, bitmap)) return 2;
    if (int rc = wholeIo(b, px, false)) return rc;
    change(px, b.w, b.h);
    return wholeIo(b, px, true);
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL
Java_com_brirato_niceeyesfree_EyeDatabase_tohsv(JNIEnv* env, jclass, jobject bitmap) {
    return inPlace(env, bitmap, [](Px& px, int, int) { toHsvPixels(px.data(), px.size()); });
}

extern "C" JNIEXPORT jint JNICALL
Java_com_brirato_niceeyesfree_EyeDatabase_geneye(JNIEnv* env, jclass, jobject base, jobject target, jint mode,
                                                 jfloatArray params, jint /*tune: same path for thumbnails and editor*/) {
    if (!base || !target) return 1;
    Bmp b, t; Px in, out;
    if (!b.open(env, base) || !t.open(env, target)) return 2;
    if (b.w != t.w || b.h != t.h) return 3;
    if (mode < 0 || mode > 4) return 5;
    float tr[6];
    if (!readFloats(env, params, tr, mode == 4 ? 6 : 3)) return 4;
    sanitize(tr, mode == 4 ? 6 : 3);
    if (int rc = wholeIo(b, in, false)) return rc;
    out.resize(in.size());
    genEyePixels(in.data(), out.data(), b.w, b.h, mode, tr);
    return wholeIo(t, out, true);
}

extern "C" JNIEXPORT jint JNICALL
Java_com_brirato_niceeyesfree_ActivityEditorBase_nblur(JNIEnv* env, jclass, jobject paint) {
    return inPlace(env, paint, [](Px& px, int w, int h) { blurPixels(px.data(), w, h, std::max(1, std::min(w, h) / 100)); });
}

// Writes the edited photo into out, in bands of rows; in is only read. Without usable points or
// params out gets a plain copy of in (of the common area if the sizes differ) and the error code.
extern "C" JNIEXPORT jint JNICALL
Java_com_brirato_niceeyesfree_ActivityEditorBase_nproc(JNIEnv* env, jclass, jobject in, jobject out, jobject leftEye,
                                                       jobject rightEye, jobject leftCheek, jobject rightCheek,
                                                       jfloatArray pts, jfloatArray params, jint /*fill: no cache*/) {
    if (!in || !out) return 1;
    Bmp bi, bo;
    if (!bi.open(env, in) || !bo.open(env, out)) return 2;
    int code = 0;
    float p[24], q[31];
    if (bi.w != bo.w || bi.h != bo.h) code = 3;
    else if (!readFloats(env, pts, p, 24)) code = 4;
    else if (!readFloats(env, params, q, 31)) code = 5;
    Scene S; Tex tex[4];
    if (!code) {
        bool cheeks = num(q[27], 0, 0, 1) >= .5f;
        jobject src[4] = {toInt(q[0], -1) == 1 ? leftEye : nullptr, toInt(q[1], -1) == 1 ? rightEye : nullptr,
                          cheeks ? leftCheek : nullptr, cheeks ? rightCheek : nullptr};
        for (int i = 0; i < 4; i++) {
            if (!readTex(env, src[i], tex[i])) code = 7;
            if (!tex[i].w) continue;
            if (i < 2) tex[i].rd = discRadius(tex[i].px.data(), tex[i].w, tex[i].h); else prepCheek(tex[i]);
        }
        setupScene(S, p, q, tex);
    }
    const bool render = code == 0 || code == 7;
    const int w = std::min(bi.w, bo.w), h = std::min(bi.h, bo.h), band = std::max(1, std::min(h, (1 << 18) / w));
    jintArray arr = newInts(env, w * band);
    if (!arr) return 6;
    Px a(size_t(w) * band), b(render ? size_t(w) * band : 0);
    for (int y = 0; y < h; y += band) {
        int rows = std::min(band, h - y);
        if (!bi.io(false, arr, a.data(), w, y, rows)) { code = 2; break; }
        if (render) renderRows(S, a.data(), b.data(), w, y, rows);
        if (!bo.io(true, arr, render ? b.data() : a.data(), w, y, rows)) { code = 2; break; }
    }
    env->DeleteLocalRef(arr);
    return code;
}

// ActivityEditor.processimage (the older editor's collage panel): draws the face crop orig,
// scaled, into the rectangle (cropLeft, cropTop)-(cropRight, cropBot) of bmdisp with background
// type 0 colour, 1 colour high contrast, 2 grey, 3 grey high contrast, 4 sepia. Eye centres, eye
// distance (eyeWidth), iris radius and the lid lines (browTop above, browBot below each iris) are
// in orig pixels. Each eye is enlarged by eyeWarp (0-9) within 0.35 eyeWidth, and its iris painted
// with the eye template overlay (disc over the middle third; may be null) at eyeIntensity / 9
// between its lid lines. orig and overlay are only read. Codes as above.
extern "C" JNIEXPORT jint JNICALL
Java_com_brirato_niceeyesfree_ActivityEditor_processimage(JNIEnv* env, jclass, jobject disp, jobject orig, jobject overlay,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat eyeWidth, jfloat eyeRadius, jfloat lTop, jfloat lBot,
        jfloat rTop, jfloat rBot, jfloat cl, jfloat ct, jfloat cr, jfloat cb, jint bg, jint warp, jint intensity) {
    if (!disp || !orig) return 1;
    Bmp bd, bo; Px d; Tex src, eye;
    if (!bd.open(env, disp) || !bo.open(env, orig)) return 2;
    int code = readTex(env, overlay, eye) ? 0 : 7;
    if (int rc = wholeIo(bd, d, false)) return rc;
    if (int rc = wholeIo(bo, src.px, false)) return rc;
    src.w = bo.w; src.h = bo.h;
    int x0 = (int)clampf(cl, 0, bd.w), x1 = (int)clampf(cr, 0, bd.w), y0 = (int)clampf(ct, 0, bd.h), y1 = (int)clampf(cb, 0, bd.h);
    if (x1 <= x0 || y1 <= y0) return code;
    const float ex[2] = {lx, rx}, ey[2] = {ly, ry}, top[2] = {lTop, rTop}, bot[2] = {lBot, rBot};
    const float sx = bo.w / (cr - cl), sy = bo.h / (cb - ct), W = std::max(1.f, .35f * eyeWidth);
    const float k = clampf(warp, 0, 9) * .04f, R = std::max(1.f, eyeRadius), a = clampf(intensity, 0, 9) / 9.f;
    const float con = (bg == 1 || bg == 3) ? 1.5f : 1;
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) {
            float u = (x + .5f - cl) * sx, v = (y + .5f - ct) * sy, c[4], t[4], o[3];
            int e = -1;
            for (int i = 0; i < 2 && e < 0; i++) {  // enlarge: pull samples towards the eye centre
                float dx = u - ex[i], dy = v - ey[i], q = std::hypot(dx, dy) / W;
                if (q < 1) { float f = 1 - k * (1 - q) * (1 - q); u = ex[i] + dx * f; v = ey[i] + dy * f; e = i; }
            }
            sample(src, u, v, c);
            for (int j = 0; j < 3; j++) o[j] = c[j + 1];
            if (bg >= 2) { float g = .299f * o[0] + .587f * o[1] + .114f * o[2]; o[0] = o[1] = o[2] = g; }
            if (bg == 4) { o[0] *= 1.07f; o[2] *= .82f; }
            for (int j = 0; j < 3; j++) o[j] = (o[j] - .5f) * con + .5f;
            if (e >= 0 && eye.w) {
                float dx = u - ex[e], dy = v - ey[e];
                float m = clampf(R - std::hypot(dx, dy) + .5f, 0, 1) * clampf(std::min(v - top[e], bot[e] - v) + .5f, 0, 1) * a;
                if (m > 0) {
                    sample(eye, eye.w * (.5f + dx / R / 3), eye.h * (.5f + dy / R / 3), t);
                    for (int j = 0; j < 3; j++) o[j] += (t[j + 1] - o[j]) * m;
                }
            }
            d[size_t(y) * bd.w + x] = pack(o);
        }
    if (int rc = wholeIo(bd, d, true)) return rc;
    return code;
}
