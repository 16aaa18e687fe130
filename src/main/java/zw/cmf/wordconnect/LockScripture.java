/*
 * Keeps a verse pool and visual settings in private preferences, picks the verse for the current
 * local hour or day (or a fixed one) by arithmetic on the clock, and paints it as a full-screen
 * bitmap set only as the lock-screen wallpaper. apply ties these together: it checks support, asks
 * current for the verse, compares a content-plus-settings signature with the last painted one,
 * then renders background, dim, wrapped text and cross onto a canvas sized from the real display.
 * schedule and next enqueue WorkManager jobs that run the worker, which calls apply and then next,
 * so each run books the following boundary. save must store new settings before apply can see
 * them, and off clears both the jobs and the wallpaper.
 */
package zw.cmf.wordconnect;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LOCK-SCREEN SCRIPTURE.
 *
 * Paints a verse from a locally stored pool onto the lock-screen wallpaper
 * (FLAG_LOCK only, the home screen is untouched) via WallpaperManager.
 * The verse is picked by local math per hour, per day or fixed, over a
 * background of photo / gradient / radial spot / plain black, with an
 * optional dim and an optional cross. A WorkManager job repaints it.
 */
public class LockScripture {

    static final String PREFS = "cmf_lockscripture", TAG = "cmf_lock_scripture";
    /**
     * Every read and write in this class goes through this one preferences file, so keys such as
     * "on", "pool", "settings", "sig" and "last" share one namespace.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * Off until something stores "on" as true; off() writes it back to false.
     */
    static boolean isOn(Context c) { return sp(c).getBoolean("on", false); }
    /**
     * WORK is the unique name of the periodic request and also the tag on every request, so
     * cancelAllWorkByTag(WORK) removes periodic and one-shot jobs alike; NEXT prefixes the
     * one-shot names.
     */
    static final String WORK = "cmf_lock_scripture", NEXT = "cmf_lock_scripture_next_";

    /** Wallpaper setting exists + allowed on this OS? null = fine. */
    static String unsupported(Context c) {
        // Returns a short code, not a message; apply throws it as the exception message, so
        // callers see "old", "nowall" or "blocked", and null lets painting go ahead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return "old";   // setBitmap(which) is 24+
        try {
            WallpaperManager wm = WallpaperManager.getInstance(c);
            if (!wm.isWallpaperSupported()) return "nowall";
            if (!wm.isSetWallpaperAllowed()) return "blocked";
            return null;
        } catch (Exception e) { return "nowall"; }
    }

    /* ── screen size (real — for a crisp full-bleed wallpaper bitmap) ── */
    static int[] screen(Context c) {
        // Portrait fallback used when the display or its metrics cannot be read.
        int w = 1080, h = 2340;
        try {
            DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
            Display disp = dm.getDisplay(Display.DEFAULT_DISPLAY);
            DisplayMetrics m = new DisplayMetrics();
            // Real metrics include the system bar areas, so the bitmap covers the whole panel.
            disp.getRealMetrics(m);
            if (m.widthPixels > 0 && m.heightPixels > 0) {
                // Width is always the shorter side and height the longer, so the result is
                // portrait even when the device reports landscape.
                w = Math.min(m.widthPixels, m.heightPixels);
                h = Math.max(m.widthPixels, m.heightPixels);
            }
        } catch (Exception ignored) { /* fall back to defaults */ }
        // Example: a 1600×3200 panel becomes 1440×2880, height scaled by 1440/1600.
        if (w > 1440) { h = Math.round(h * 1440f / w); w = 1440; }  // cap size, keep aspect
        return new int[]{ w, h };
    }

    /* ── verse source: stored pool, picked locally ── */

    /** Local-time period key (handles positive/negative tz offsets). */
    static long localKey(long now, long dayMs) {
        // Adding the zone offset before dividing makes the key roll at local midnight or the local
        // hour; at UTC+2, 23:00 UTC already counts as 01:00 of the next local day.
        return (now + TimeZone.getDefault().getOffset(now)) / dayMs;
    }

    /**
     * A missing pool, a missing field or bad JSON all give "daily".
     */
    static String mode(Context c) {
        try { return new JSONObject(sp(c).getString("pool", "{}")).optString("mode", "daily"); }
        catch (Exception e) { return "daily"; }
    }

    static final long HOUR_MS = 3_600_000L;

    /** The verse to show RIGHT NOW from the stored pool —
     *  { ref, text } or null. Pure local math (never needs wifi); the
     *  pool is walked in order from its start key "k0". */
    static String[] current(Context c) {
        // Any parse failure lands in the catch and yields null, which apply reports as "noverse".
        try {
            JSONObject p = new JSONObject(sp(c).getString("pool", "{}"));
            JSONArray it = p.optJSONArray("items");
            if (it == null || it.length() == 0) return null;
            String md = p.optString("mode", "daily");
            long now = System.currentTimeMillis(), key;
            // key and k0 are subtracted below, so they must count in the same unit for the pool to
            // advance one item per hour or per day.
            if ("hourly".equals(md)) key = localKey(now, HOUR_MS);
            else if ("daily".equals(md)) key = localKey(now, 86_400_000L);
            else key = p.optLong("k0", 0);                 // fixed: locked at setup
            int n = it.length();
            // The double modulo keeps the index in 0..n-1 when key is before k0; with n=5 and
            // key-k0=-7: -7%5 is -2, +5 is 3, %5 is 3. In fixed mode key equals k0, so the index
            // is always 0.
            int i = (int) ((((key - p.optLong("k0", 0)) % n) + n) % n);
            JSONObject o = it.getJSONObject(i);
            String ref = o.optString("ref"), text = o.optString("text");
            // An item with empty text counts as no verse, even if other items have text.
            if (text.length() == 0) return null;
            return new String[]{ ref, text };
        } catch (Exception e) { return null; }
    }

    /** Persist settings and/or pool; a null argument leaves that value
     *  as it is. Settings also store a signature for repaint checks. */
    static void save(Context c, String settings, String pool) {
        SharedPreferences.Editor e = sp(c).edit();
        // The signature is the hash of the whole settings string, so any edit changes "sig" and
        // the next non-forced apply repaints.
        if (settings != null)
            e.putString("settings", settings).putString("sig", String.valueOf(settings.hashCode()));
        if (pool != null) e.putString("pool", pool);
        e.apply();
    }

    /**
     * Set the lock-screen wallpaper from the current pool, unless
     * the same content is already up (debounce). Serialized so two
     * callers never paint at once. Throws a readable
     * IllegalStateException when unsupported or no verse is available.
     */
    static synchronized void apply(Context c, boolean force) throws Exception {
        // The method is synchronized on the class, so a worker run and a direct call paint one at
        // a time.
        SharedPreferences p = sp(c);
        String u = unsupported(c);
        if (u != null) throw new IllegalStateException(u);
        String[] v = current(c);
        if (v == null) throw new IllegalStateException("noverse");
        JSONObject s = new JSONObject(p.getString("settings", "{}"));
        // Signature covers the rendered content + all visual settings, so
        // edits repaint while unchanged runs don't.
        String sig = (v[0] + "|" + v[1]).hashCode() + ":" + p.getString("sig", "");
        // "last" holds the signature of the last successful paint; force=true paints even when
        // nothing changed.
        if (!force && sig.equals(p.getString("last", ""))) return;
        int[] wh = screen(c);
        // Settings come from the stored "settings" JSON; a missing entry renders with defaults
        // over a plain black base.
        Bitmap bmp = render(c, s, v[0], v[1], wh[0], wh[1]);
        try {
            // LOCK side only — home screen untouched. FLAG_LOCK is API 24+.
            WallpaperManager.getInstance(c).setBitmap(bmp, null, true,
                            WallpaperManager.FLAG_LOCK);
        } finally {
            // Recycling in finally frees the bitmap even when setBitmap throws; the exception then
            // propagates and "last" stays unchanged, so the next run tries again.
            bmp.recycle();   // free the big ARGB bitmap defensively
        }
        // Written only after a successful set; "at" and "ref" record when and which verse.
        p.edit().putString("last", sig)
                .putLong("at", System.currentTimeMillis())
                .putString("ref", v[0]).apply();
    }

    /* ── schedule ── */

    /** Start the hourly periodic repaint plus a one-shot at the next
     *  boundary, or cancel all work when off or in fixed mode. */
    static void schedule(Context c) {
        WorkManager wm = WorkManager.getInstance(c);
        // fixed verse never needs the worker — skip the periodic run entirely
        if (!isOn(c) || "fixed".equals(mode(c))) { wm.cancelAllWorkByTag(WORK); return; }
        // Daily mode also runs hourly; the debounce in apply makes runs that find the same verse
        // and settings return without painting.
        PeriodicWorkRequest per =
                new PeriodicWorkRequest.Builder(LockScriptureWorker.class,
                        1, TimeUnit.HOURS).addTag(WORK).build();
        // UPDATE changes the existing periodic job instead of adding another, so repeated schedule
        // calls keep one periodic job.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, per);
        // the periodic run drifts, so also post a one-shot at the next
        // exact boundary (the worker chains the following one)
        next(c);
    }
    /** Chain the next wake: next hour boundary (hourly) or next day
     *  boundary — local-tz aligned, one minute past the roll. */
    static void next(Context c) {
        try {
            String md = mode(c);
            if (!isOn(c) || "fixed".equals(md)) return;
            long freq = "hourly".equals(md) ? HOUR_MS : 86_400_000L, t = System.currentTimeMillis();
            long tz = TimeZone.getDefault().getOffset(t);
            // Example, hourly at UTC+2: local 10:37 floors to local 10:00, +1 gives 11:00 local,
            // minus tz converts back to epoch time, and the extra minute wakes at 11:01 local,
            // after the roll, so current() already sees the new key.
            long at = ((t + tz) / freq + 1) * freq - tz + 60_000; // next boundary
            OneTimeWorkRequest ow = new OneTimeWorkRequest.Builder(LockScriptureWorker.class)
                    .setInitialDelay(Math.max(1000, at - t), TimeUnit.MILLISECONDS)
                    .addTag(WORK).build();
            // keyed by boundary so repeated calls never double-book a tick
            WorkManager.getInstance(c).enqueueUniqueWork(
                    NEXT + (at / 60_000), ExistingWorkPolicy.KEEP, ow);
        } catch (Exception ignored) {}
    }
    /** Switch off: stop the scheduled work AND clear the lock wallpaper. */
    static void off(Context c) {
        // Removing "last" means the first apply after switching back on always repaints, since no
        // signature can match.
        sp(c).edit().putBoolean("on", false).remove("last").apply();
        try { WorkManager.getInstance(c).cancelAllWorkByTag(WORK); }
        catch (Exception ignored) { /* never crash the switch-off path */ }
        // clear(which) needs API 24, so older systems only lose the scheduled work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try { WallpaperManager.getInstance(c).clear(WallpaperManager.FLAG_LOCK); }
            catch (Exception ignored) { /* nothing painted — fine */ }
        }
    }

    /** Copy the draft background photo over the one used for painting.
     *  Returns whether the copy succeeded. */
    static boolean moveDraft(Context c) {
        File dr = new File(c.getFilesDir(), "lock_bg_draft.jpg"),
             orig = new File(c.getFilesDir(), "lock_bg.jpg");
        // With no draft there is nothing to copy and lock_bg.jpg is left as it is.
        if (!dr.exists()) return false;
        // Try-with-resources closes both streams on success and on failure.
        try (InputStream in = new FileInputStream(dr);
             OutputStream out = new FileOutputStream(orig)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) { return false; }
    }

    /* ══════════════════ bitmap painting ══════════════════ */

    static Bitmap render(Context c, JSONObject s, String ref, String text, int W, int H) {
        // ARGB_8888 uses 4 bytes a pixel, so a 1440×2880 canvas takes about 16.6 MB.
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // Layers go background, dim, verse, cross; each one paints over the one before.
        drawBg(c, cv, s.optJSONObject("bg"), W, H);

        // dim: one flat black wash (0 = off, up to 0.85)
        double dim = clamp(s.optDouble("dim", 0.0), 0, 0.85);
        // Example: dim 0.5 gives alpha round(127.5) = 128; values at or below 0.001 draw nothing.
        if (dim > 0.001) cv.drawColor(Color.argb((int) Math.round(dim * 255), 0, 0, 0));

        JSONObject v = s.optJSONObject("v");
        if (v == null) v = new JSONObject();
        // The version label is appended only when showVer is true and ver is non-empty, giving
        // "reference label" with one space between.
        String refText = s.optBoolean("showVer", false) && s.optString("ver", "").length() > 0
                ? ref + " " + s.optString("ver") : ref;
        // "short": trim the text to about 110 chars at a clause break
        String body = "short".equals(s.optString("len")) ? shorten(text, 110) : text;
        drawVerse(cv, v, refText, body, W, H);

        JSONObject cr = s.optJSONObject("c");
        // A cross block with no "on" key counts as on; only an explicit false or a missing block
        // skips it.
        if (cr != null && cr.optBoolean("on", true)) drawCross(c, cv, cr, W, H);
        return bmp;
    }

    /** Black base, then photo (if set and loadable) → else gradient,
     *  then an optional radial spot. */
    static void drawBg(Context c, Canvas cv, JSONObject bg, int W, int H) {
        // Black goes down first, so a null bg, or any area the later layers leave untouched, shows
        // black.
        cv.drawColor(Color.BLACK);                              // base fill
        if (bg == null) return;
        boolean photo = "image".equals(bg.optString("kind"));
        if (photo) {
            Bitmap im = loadImage(new File(c.getFilesDir(), "lock_bg.jpg"), W, H);
            // The return skips the gradient and the spot, so a loaded photo gets neither.
            if (im != null) { cover(cv, im, W, H); im.recycle(); return; }
            // photo missing: fall through to the saved gradient / radial
        }
        {
            JSONArray cs = bg.optJSONArray("c");
            if (cs != null && cs.length() > 0) {                // linear gradient
                int n = cs.length();
                // One colour is padded to two stops because LinearGradient needs at least two;
                // ["#112233"] gives cols {#112233, #112233} and pos {0, 1}, a flat fill. min(i,
                // n-1) repeats the last colour.
                int[] cols = new int[Math.max(2, n)];
                float[] pos = new float[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    // An invalid colour string becomes black.
                    cols[i] = col(cs.optString(Math.min(i, n - 1)), Color.BLACK);
                    pos[i] = i / (float) (cols.length - 1);
                }
                double a = Math.toRadians(bg.optDouble("a", 0));
                // Angle 0 gives dx=0, dy=1, a top-to-bottom gradient; 90 degrees runs left to
                // right.
                double dx = Math.sin(a), dy = Math.cos(a);
                // len is the canvas projected onto the gradient axis, so the end points span it
                // corner to corner; at 0 degrees len is H, from (W/2, 0) to (W/2, H).
                double len = Math.abs(W * dx) + Math.abs(H * dy);
                Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                gp.setShader(new LinearGradient(
                        (float) (W / 2.0 - dx * len / 2), (float) (H / 2.0 - dy * len / 2),
                        (float) (W / 2.0 + dx * len / 2), (float) (H / 2.0 + dy * len / 2),
                        cols, pos, Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, W, H, gp);
            }
        }
        {
            // radial spot: colour fading to transparent around (x, y)
            JSONObject r = bg.optJSONObject("r");
            if (r != null) {
                // Only RGB is kept so both stops share one colour and differ only in alpha, from
                // al at the centre to fully transparent at the edge.
                int rgb = col(r.optString("c"), Color.WHITE) & 0x00FFFFFF;
                // Example: the default o of 0.3 gives alpha round(76.5) = 77.
                int al = (int) Math.round(clamp(r.optDouble("o", 0.3), 0, 1) * 255);
                // The radius is a fraction of the height, at least 1 pixel, since RadialGradient
                // rejects a radius of zero or less.
                float rad = (float) Math.max(1, H * r.optDouble("r", 0.6));
                Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                gp.setShader(new RadialGradient(
                        (float) (W * r.optDouble("x", 0.5)), (float) (H * r.optDouble("y", 0.5)),
                        rad, new int[]{ (al << 24) | rgb, rgb },
                        new float[]{ 0f, 1f }, Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, W, H, gp);
            }
        }
    }

    /** Bounds-first decode, subsampled so a huge photo isn't decoded at full size. */
    static Bitmap loadImage(File f, int W, int H) {
        try {
            if (!f.exists()) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            // Undecodable files report no size and are treated as no photo.
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (o.outWidth / (sample * 2) >= W && o.outHeight / (sample * 2) >= H) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            d.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null when the data can't be decoded, which drawBg treats as no
            // photo.
            return BitmapFactory.decodeFile(f.getPath(), d);
        } catch (Throwable e) { return null; }              // OOM-safe: no photo → gradient
    }

    /** Cover-fit, centre-crop. */
    static void cover(Canvas cv, Bitmap im, int W, int H) {
        // The larger scale fills both axes and the overflow is cropped equally; a 2000×1500 photo
        // on 1080×2340 scales by 1.56 to 3120×2340, with its left edge at -1020.
        float s = Math.max(W / (float) im.getWidth(), H / (float) im.getHeight());
        float w = im.getWidth() * s, h = im.getHeight() * s;
        cv.drawBitmap(im, null, new RectF((W - w) / 2, (H - h) / 2,
                (W + w) / 2, (H + h) / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
    }

    static void drawVerse(Canvas cv, JSONObject v, String ref, String text, int W, int H) {
        // size scales both fonts; at W=1080 and size 1 the reference is 75.6 px and the text 36.72
        // px.
        double size = clamp(v.optDouble("size", 1.0), 0.5, 2.2);
        float refPx = (float) (W * 0.07 * size);     // verse reference
        float txtPx = (float) (W * 0.034 * size);    // verse text
        double widthPct = clamp(v.optDouble("width", 0.62), 0.30, 0.96);
        // Lines wrap at this fraction of the canvas width, held between 30% and 96%.
        float maxW = (float) (W * widthPct);
        int color = col(v.optString("color", "#FFFFFF"), Color.WHITE);

        Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        rp.setTypeface(Typeface.SERIF); rp.setColor(color); rp.setTextSize(refPx);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        tp.setTypeface(Typeface.SERIF); tp.setColor(color); tp.setTextSize(txtPx);
        if (v.optBoolean("shadow", true)) {
            // light text gets a dark shadow, dark text a light one
            int sc = light(color) ? 0x73000000 : 0x59FFFFFF;
            rp.setShadowLayer(txtPx * 0.35f, 0, txtPx * 0.06f, sc);
            tp.setShadowLayer(txtPx * 0.35f, 0, txtPx * 0.06f, sc);
        }

        List<String> rl = wrap(ref, rp, maxW);
        List<String> tl = wrap(text, tp, maxW);
        // Line heights are 1.18 and 1.38 times the font size, and half the text size separates
        // reference from text.
        float refLH = refPx * 1.18f, txtLH = txtPx * 1.38f, gap = txtPx * 0.5f;
        float top = (float) (H * clamp(v.optDouble("y", 0.3), 0, 1));
        // ax is the anchor that lx reads as the left edge, the centre or the right edge, depending
        // on align.
        float ax = (float) (W * clamp(v.optDouble("x", 0.08), 0, 1));
        String align = v.optString("align", "left");
        float pad = txtPx * 1.15f;

        // group width + height (for tile + left-bleed clamp)
        float cw = 0;
        for (String l : rl) cw = Math.max(cw, rp.measureText(l));
        for (String l : tl) cw = Math.max(cw, tp.measureText(l));
        // Total group height: reference lines, the gap, then text lines.
        float ch = rl.size() * refLH + gap + tl.size() * txtLH;

        if (v.optBoolean("tile", true)) {
            // rounded dark tile behind the whole group
            float bx = lx(ax, cw, align) - pad, bw = cw + pad * 2;
            float by = top - pad * 0.8f, bh = ch + pad * 1.6f;
            // keep the tile on-canvas horizontally
            float minX = W * 0.04f, maxX = W - W * 0.04f;
            // ax moves together with bx so the text stays inside the tile; the right-hand check
            // runs last, so for a group wider than the 4% margins it wins.
            if (bx < minX) { ax += (minX - bx); bx = minX; }
            if (bx + bw > maxX) { ax -= (bx + bw - maxX); bx = maxX - bw; }
            Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG);
            tile.setColor(Color.argb(190, 16, 16, 18));
            cv.drawRoundRect(new RectF(bx, by, bx + bw, by + bh),
                    txtPx * 1.7f, txtPx * 1.7f, tile);
        } else if (ax < W * 0.04f && "left".equals(align)) {
            ax = W * 0.04f;                          // no tile: never bleed off-screen-left
        }

        for (int i = 0; i < rl.size(); i++) {
            String l = rl.get(i);
            // Baselines sit 0.92 font sizes below each line's top, so the glyphs hang from top.
            cv.drawText(l, lx(ax, rp.measureText(l), align),
                    top + i * refLH + refPx * 0.92f, rp);
        }
        // Text lines start after all reference lines plus the gap.
        float t0 = top + rl.size() * refLH + gap;
        for (int i = 0; i < tl.size(); i++) {
            String l = tl.get(i);
            cv.drawText(l, lx(ax, tp.measureText(l), align),
                    t0 + i * txtLH + txtPx * 0.92f, tp);
        }
    }

    static float lx(float ax, float w, String align) {
        return "center".equals(align) ? ax - w / 2f
                : "right".equals(align) ? ax - w : ax;  // left: ax is left edge
    }

    /**
     * The cross mark — "haven" style (drawn as-is on a dark rounded
     * bubble) or "cmf" style (optional blurred glow, then tinted with a
     * SRC_IN colour filter). Scaled bitmaps are recycled here.
     */
    static void drawCross(Context c, Canvas cv, JSONObject cr, int W, int H) {
        // Any style other than "cmf", including a missing one, gives the haven style.
        boolean haven = !"cmf".equals(cr.optString("style", "haven"));
        // The drawable is looked up by name at runtime; 0 means it does not exist and no cross is
        // drawn.
        int rid = c.getResources().getIdentifier(
                haven ? "cmf_haven_cross" : "cmf_cross", "drawable", c.getPackageName());
        if (rid == 0) return;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inScaled=false keeps the resource at its stored pixel size instead of scaling it for
        // screen density.
        o.inScaled = false;
        Bitmap src = BitmapFactory.decodeResource(c.getResources(), rid, o);
        if (src == null) return;
        // Height is a fraction of the canvas width; W=1080 and the default 0.15 give 162 px, and
        // the width follows the source aspect ratio.
        float h = (float) (W * clamp(cr.optDouble("size", 0.15), 0.04, 0.40));
        float w = src.getWidth() * h / src.getHeight();
        // createScaledBitmap can return the source itself when the size already matches, hence the
        // sc != src checks before recycling.
        Bitmap sc = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w)),
                Math.max(1, Math.round(h)), true);
        // x and y place the centre of the cross, not its corner.
        float left = (float) (W * clamp(cr.optDouble("x", 0.82), 0, 1)) - sc.getWidth() / 2f;
        float top = (float) (H * clamp(cr.optDouble("y", 0.33), 0, 1)) - sc.getHeight() / 2f;
        int ink = col(cr.optString("color", "#FFFFFF"), Color.WHITE);
        if (haven) {
            // dark contrast bubble + the drawable's own colours
            float side = h * 1.45f, cx = left + sc.getWidth() / 2f, cy = top + sc.getHeight() / 2f;
            Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
            bubble.setColor(Color.argb(190, 16, 16, 18));
            cv.drawRoundRect(new RectF(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2),
                    side * 0.22f, side * 0.22f, bubble);
            cv.drawBitmap(sc, left, top,
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (sc != src) sc.recycle();
            src.recycle();
            return;
        }
        // CMF cross: optional halo glow + a solid ink fill tinted with SRC_IN
        if (cr.optBoolean("glow", true)) {
            Paint blurP = new Paint();
            blurP.setMaskFilter(new BlurMaskFilter(Math.max(1f, h * 0.17f),
                    BlurMaskFilter.Blur.NORMAL));
            int[] off = new int[2];
            // The blur spreads past the source bounds, so extractAlpha returns a larger alpha-only
            // bitmap and writes its offset into off.
            Bitmap halo = sc.extractAlpha(blurP, off);
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // An empty or invalid glowColor falls back to ink.
            gp.setColor(col(cr.optString("glowColor", ""), ink));
            gp.setAlpha(225);
            cv.drawBitmap(halo, off[0] + left, off[1] + top, gp);
            cv.drawBitmap(halo, off[0] + left, off[1] + top, gp);      // drawn twice for a stronger halo
            halo.recycle();
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the drawable's alpha and replaces every colour with ink.
        p.setColorFilter(new PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN));
        cv.drawBitmap(sc, left, top, p);
        if (sc != src) sc.recycle();
        src.recycle();
    }

    /** Word-wrap to maxW (a single over-long word gets its own line). */
    static List<String> wrap(String s, Paint p, float max) {
        List<String> out = new ArrayList<>();
        String line = "";
        // Splits on runs of whitespace; a blank input yields one empty token, skipped below.
        for (String w : String.valueOf(s).trim().split("\\s+")) {
            if (w.length() == 0) continue;
            String t = line.length() == 0 ? w : line + " " + w;
            // The first word of a line is always taken even if wider than max, so no line is empty
            // and an over-long word stands alone.
            if (line.length() == 0 || p.measureText(t) <= max) line = t;
            else { out.add(line); line = w; }
        }
        // Empty or blank input returns an empty list, and nothing is drawn for it.
        if (line.length() > 0) out.add(line);
        return out;
    }

    /** Cut trimmed text longer than max at its last clause break
     *  (only at index ≥ 50), else before the last space, else a hard cut;
     *  always ends with an ellipsis. */
    static String shorten(String t, int max) {
        String s = t.trim();
        if (s.length() <= max) return s;
        String cut = s.substring(0, max);
        int last = -1;
        // Only breaks at index 50 or later count, so a clause cut keeps at least 51 characters;
        // the scan runs backwards to find the latest one.
        for (int i = cut.length() - 1; i >= 50; i--) {
            char ch = cut.charAt(i);
            if (ch == '.' || ch == ';' || ch == ':' || ch == ',' || ch == '!' || ch == '?') {
                last = i;
                break;
            }
        }
        if (last < 0) {
            int sp = cut.lastIndexOf(' ');
            // Fallback ends just before the last space; with no space, or one at index 0, all max
            // characters are kept.
            last = sp > 0 ? sp - 1 : cut.length() - 1;
        }
        // strip only TRAILING whitespace/clause chars before the ellipsis
        return s.substring(0, last + 1).replaceAll("[\\s,;:.!?]+$", "") + "…";
    }

    /* ── small helpers ── */
    static double clamp(double x, double a, double b) {
        // NaN is checked first because Math.max and Math.min would pass it through; NaN maps to
        // the lower bound.
        return Double.isNaN(x) ? a : Math.max(a, Math.min(b, x));  // NaN poisons paint sizes
    }
    static int col(String s, int def) {
        // Only #RRGGBB with six hex digits is accepted; short forms, alpha forms and names return
        // def.
        try { if (s != null && s.matches("#[0-9a-fA-F]{6}")) return Color.parseColor(s); }
        catch (Exception ignored) {}
        return def;
    }
    static boolean light(int c) {
        // Weighted luminance on a 0..255 scale; white (255) is light, mid grey (128) is not.
        return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) > 140;
    }
}
