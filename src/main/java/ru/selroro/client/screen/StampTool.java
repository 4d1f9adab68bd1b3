/*
 * Keeps the state for stamping a document: which stamp is chosen, its rotation and scale, a
 * texture cache keyed by stamp id, and a list of placement animations. A caller picks a stamp with
 * select, records a press with place, and each frame calls prune, drawPending and drawDevice.
 * drawDevice shows the stamp body at the cursor, or pinned where the last press landed while that
 * press is running. texture() re-renders a stamp only when the cache version or the certificate
 * parameters change, and close() frees every cached texture.
 */
package ru.selroro.client.screen;

import com.mojang.math.Axis;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import ru.selroro.client.PageTexture;
import ru.selroro.client.StampCache;
import ru.selroro.client.render.DocRenderer;
import ru.selroro.client.render.StampRenderer;
import ru.selroro.item.StampItem;
import ru.selroro.model.DocModel;
import ru.selroro.model.StampModel;

/**
 * Инструмент печати на документе: выбор штампа, анимация размещения и рендер в плоскости
 * страницы. Штампы берутся из инвентаря игрока через {@link StampItem}.
 */
public final class StampTool {
    /**
     * An empty id means no stamp is chosen, so active() is false.
     */
    public String activeId = "";
    public int rot = 0;
    public int scale = 100;

    /** Параметры грамоты (общие для всех штампов), влияют на рендер штампов с kind != 0. */
    public int dir = 1;
    public int cat = 0;
    /**
     * Number of days added to today's date to get the expiry date drawn on certificate stamps.
     */
    public int days = 30;

    /** Тайминги анимации размещённого штампа, мс. */
    public static final long DOWN_MS = 150, UP_END_MS = 360, FADE_MS = 260, KEEP_MS = 3500;

    /**
     * One press on the page; nx and ny are in page units and are turned into screen pixels through
     * PageView when drawn.
     */
    public static final class Anim {
        final String id;
        final int nx, ny;
        final int rot, scale;
        final long start;
        /**
         * The document's stamp count when the press was made; prune drops the animation once the
         * real count goes above it.
         */
        final int countBefore;
        Anim(String id, int nx, int ny, int rot, int scale, long start, int countBefore) {
            this.id = id; this.nx = nx; this.ny = ny; this.rot = rot; this.scale = scale;
            this.start = start; this.countBefore = countBefore;
        }
    }

    public final List<Anim> anims = new ArrayList<>();
    /**
     * Textures are reused per id, and texVersion holds the key each one was last rendered with.
     */
    private final Map<String, PageTexture> textures = new HashMap<>();
    private final Map<String, Integer> texVersion = new HashMap<>();

    public boolean active() { return !activeId.isEmpty(); }
    /**
     * Gives -1 when no stamp is chosen or the cache has no definition for the id.
     */
    public int kind() { var m = active() ? StampCache.INSTANCE.def(activeId) : null; return m == null ? -1 : m.kind; }
    public void cancel() { activeId = ""; }
    public void select(String id) { activeId = id; rot = 0; scale = 100; }

    /**
     * Wraps into -180..179; for example rot 170 and d 15 give (365 % 360 + 360) % 360 - 180 =
     * -175.
     */
    public void rotate(int d) { rot = ((rot + d + 180) % 360 + 360) % 360 - 180; }
    /**
     * Clamps scale, in percent, to 60..160.
     */
    public void resize(int d) { scale = Math.max(60, Math.min(160, scale + d)); }

    /** Штампы игрока из инвентаря: id → орг. */
    public static Map<String, String> inventoryStamps(Player p) {
        // LinkedHashMap keeps inventory order, and putIfAbsent keeps the organisation of the first
        // stack when an id appears more than once.
        Map<String, String> out = new LinkedHashMap<>();
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41720_() instanceof StampItem && st.m_41782_()) {
                String id = st.m_41783_().m_128461_("StampId");
                // Stacks with an empty StampId are skipped.
                if (!id.isEmpty()) out.putIfAbsent(id, st.m_41783_().m_128461_("StampOrg"));
            }
        }
        return out;
    }

    // ── текстуры ──────────────────────────────────────────────────────────

    public PageTexture texture(String id) {
        var m = StampCache.INSTANCE.def(id);
        if (m == null) return null;
        var t = textures.get(id);
        Integer ver = texVersion.get(id);
        // Seals ignore dir, cat and days, so only the cache version goes into their key; for other
        // kinds dir 1, cat 0 and days 30 add 1030.
        int key = StampCache.version * 100003 + (m.kind == StampModel.KIND_SEAL ? 0 : paramKey());
        if (t == null || ver == null || ver != key) {
            // An existing PageTexture is refilled in place rather than replaced.
            if (t == null) { t = new PageTexture(); textures.put(id, t); }
            BufferedImage img = m.hasImage ? StampCache.INSTANCE.image(id) : null;
            var ref = new DocModel.StampRef().extra(dir, cat, "",
                    LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "");
            // Visa stamps are rendered 420 px wide, all others 256.
            t.set(StampRenderer.render(m, img, m.kind == StampModel.KIND_VISA ? 420 : 256, ref));
            texVersion.put(id, key);
        }
        return t;
    }
    private int paramKey() { return dir * 1000 + cat * 100 + days; }

    public Minecraft mc() { return Minecraft.m_91087_(); }
    public PageTexture thumb(String id) { return texture(id); }

    // ── размещение и анимация ─────────────────────────────────────────────

    /** Запускает анимацию размещения печати. */
    public void place(String id, int nx, int ny, int countBefore) {
        anims.add(new Anim(id, nx, ny, rot, scale, System.currentTimeMillis(), countBefore));
    }

    /** Удаляет устаревшие анимации и те, чьи штампы уже появились в документе. */
    public void prune(int stampCount) {
        long now = System.currentTimeMillis();
        // An animation is removed after 3500 ms, or earlier once its stamp has appeared in the
        // document and the 360 ms press has finished.
        anims.removeIf(a -> now - a.start > KEEP_MS || (stampCount > a.countBefore && now - a.start > UP_END_MS));
    }

    public boolean animating() {
        long now = System.currentTimeMillis();
        for (var a : anims) if (now - a.start < UP_END_MS) return true;
        return false;
    }

    /** Рисует проявляющиеся размещённые штампы. */
    public void drawPending(GuiGraphics g, PageView v, double pageUnitsW) {
        long now = System.currentTimeMillis();
        for (var a : anims) {
            long t = now - a.start;
            // Nothing is drawn while the stamp is still coming down.
            if (t < DOWN_MS) continue;
            var tex = texture(a.id);
            var m = StampCache.INSTANCE.def(a.id);
            if (tex == null || m == null) continue;
            // k runs from 0 to 1 over 260 ms; at t = 280 ms, k = 0.5, giving alpha 0.465 and a
            // size factor of 1.03.
            float k = (float) Math.min(1.0, (t - DOWN_MS) / (double) FADE_MS);
            float alpha = 0.93f * k;
            float spread = 1.06f - 0.06f * k;
            draw(g, v, pageUnitsW, tex, m, v.sx(a.nx), v.sy(a.ny), a.rot, a.scale * spread, alpha);
        }
    }

    /** Штамп у курсора с тенью и полупрозрачным превью оттиска. */
    public void drawDevice(GuiGraphics g, PageView v, double pageUnitsW, int mx, int my) {
        if (!active()) return;
        var tex = texture(activeId);
        var m = StampCache.INSTANCE.def(activeId);
        long now = System.currentTimeMillis();
        var last = anims.isEmpty() ? null : anims.get(anims.size() - 1);
        // With no animations, t is set to Long.MAX_VALUE so the tool never counts as locked.
        long t = last == null ? Long.MAX_VALUE : now - last.start;
        // For 360 ms after the last press, the body stays on the pressed spot with that press's
        // rotation and scale instead of following the mouse.
        boolean locked = last != null && t < UP_END_MS;
        double cx = locked ? v.sx(last.nx) : mx;
        double cy = locked ? v.sy(last.ny) : my;
        int drot = locked ? last.rot : rot, dscale = locked ? last.scale : scale;

        double lift;
        // Over the page the body hovers 14 px above the page and falls to 0 over 150 ms. It then
        // rises back to 14 over the next 210 ms.
        if (!locked) lift = v.contains(mx, my) ? 14 : 0;
        else if (t < DOWN_MS) lift = 14 * (1 - easeIn(t / (double) DOWN_MS));
        else lift = 14 * easeOut((t - DOWN_MS) / (double) (UP_END_MS - DOWN_MS));
        double stampPx = m == null ? 80 : DocRenderer.stampWidth(m) * (dscale / 100.0) * (v.w / pageUnitsW);
        double hPx = tex == null ? stampPx : stampPx * tex.h / tex.w;

        // The shadow gets lighter and wider as the body lifts; at lift 14 the alpha is 60 * (1 -
        // 0.6 * 14 / 18) = 32.
        int shadowA = (int) (60 * (1 - 0.6 * Math.min(1, lift / 18)));
        int sw = (int) (stampPx * (0.55 + lift / 60)), sh = (int) Math.max(3, hPx * 0.18);
        g.m_280509_((int) (cx - sw / 2.0 + lift), (int) (cy + lift * 0.9), (int) (cx + sw / 2.0 + lift), (int) (cy + lift * 0.9) + sh, shadowA << 24);

        // The faint preview of the imprint shows only while hovering over the page and no press is
        // running.
        if (tex != null && m != null && !locked && v.contains(mx, my))
            draw(g, v, pageUnitsW, tex, m, cx, cy, drot, dscale, 0.45f);

        // корпус штампа: подошва, шейка и рукоять с бликом и тенью
        int bw = (int) Math.max(26, Math.min(stampPx * 0.62, 70));
        // The base plate sits above the imprint centre by the lift plus half the imprint height,
        // capped at 40 px.
        int plateY = (int) (cy - lift - Math.min(hPx / 2, 40) - 2);
        int x0 = (int) cx - bw / 2;
        g.m_280509_(x0 - 3, plateY, x0 + bw + 3, plateY + 7, 0xFF59606B);
        g.m_280509_(x0 - 3, plateY, x0 + bw + 3, plateY + 2, 0xFF8E97A5);
        int nx0 = (int) cx - 5;
        g.m_280509_(nx0, plateY - 12, nx0 + 10, plateY, 0xFF6B3E1E);
        int kw = (int) (bw * 0.7), kx = (int) cx - kw / 2;
        g.m_280509_(kx, plateY - 34, kx + kw, plateY - 12, 0xFF8A5428);
        g.m_280509_(kx, plateY - 34, kx + kw, plateY - 31, 0xFFB57A42);
        g.m_280509_(kx, plateY - 15, kx + kw, plateY - 12, 0xFF5E3718);
    }

    /** Рисует текстуру штампа с центром в (cx,cy) экранных px, с масштабом scalePct и поворотом rotDeg. */
    private void draw(GuiGraphics g, PageView v, double pageUnitsW, PageTexture tex, StampModel m,
                      double cx, double cy, double rotDeg, double scalePct, float alpha) {
        // Width comes from the stamp's page-unit width, scaled by the percentage and by the page's
        // screen-to-unit ratio. Height keeps the texture's aspect ratio.
        double w = DocRenderer.stampWidth(m) * (scalePct / 100.0) * (v.w / pageUnitsW);
        double h = w * tex.h / tex.w;
        // Pushing the pose, translating, then rotating makes the stamp turn around its own centre;
        // the matching pop at the end restores the transform for later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float) rotDeg));
        g.m_280246_(1, 1, 1, alpha);
        g.m_280411_(tex.id(), (int) Math.round(-w / 2), (int) Math.round(-h / 2), (int) Math.round(w), (int) Math.round(h), 0, 0, tex.w, tex.h, tex.w, tex.h);
        // Resets the colour so later GUI drawing is not left semi-transparent.
        g.m_280246_(1, 1, 1, 1);
        g.m_280168_().m_85849_();
    }

    /**
     * Both easing curves clamp their input to 0..1, so times past the phase end hold the final
     * value.
     */
    private static double easeIn(double x) { x = Math.max(0, Math.min(1, x)); return x * x; }
    private static double easeOut(double x) { x = Math.max(0, Math.min(1, x)); return 1 - (1 - x) * (1 - x); }

    /**
     * Clearing texVersion along with textures makes any later texture() call render a fresh
     * texture.
     */
    public void close() { for (var t : textures.values()) t.close(); textures.clear(); texVersion.clear(); }
}
