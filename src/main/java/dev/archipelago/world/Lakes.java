package dev.archipelago.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Пресные озёра: нарисованные кистью (строки «lake;» из настроек) и
 * сгенерированные на главном острове. */
final class Lakes {
    private final ArchipelagoLayout L;
    Lakes(ArchipelagoLayout layout) { this.L = layout; }

    /** Озеро: центр, радиус, глубина, шум берега, вытянутость el и поворот (cs, sn).
     * g > 0 - штамп, заменяющий сгенерированное озеро номер g (с 1); 0 - обычное ручное. */
    record Lake(double x, double z, double r, double depth, double noise, double el, double cs, double sn, int g) {}

    /** Озёра из кисти. */
    final List<Lake> list = new CopyOnWriteArrayList<>();
    /**
     * read is set only after the list is filled, so other threads see either nothing or the
     * complete list.
     */
    private volatile boolean read;
    private volatile List<Lake> generated; //   null = ещё не сгенерированы (сбрасывается в add)
    private boolean generating;            //   реентри-гард; см. generated() ниже

    /** Добавляет озеро из штампа кисти, приводя параметры к допустимым пределам. */
    void add(Paint.Stroke st) {
        if (st.p().length < 2) return;
        // The generated lakes depend on the manual lakes, so adding one forces regeneration.
        generated = null;
        double rot = st.a() * Math.PI / 180.0;
        // The radius is clamped to 8..150, depth to 0..1, and noise from 0..100 to 0..1.
        // Elongation maps 0..300 to 1..4, and the angle is taken in degrees.
        list.add(new Lake(st.p()[0], st.p()[1],
            Math.max(8, Math.min(150, st.r())),
            Math.max(0.0, Math.min(1.0, st.s())),
            Math.max(0, Math.min(100, st.n())) / 100.0,
            1.0 + Math.max(0, Math.min(300, st.e())) / 100.0,
            Math.cos(rot), Math.sin(rot),
            Math.max(0, st.g())));
    }

    /** Один раз читает строки «lake;» из настроек в список. */
    void ensure() {
        if (read) return;
        synchronized (this) {
            if (read) return;
            for (String line : L.s.paint()) {
                if (!line.startsWith("lake;")) continue;
                Paint.Stroke st = Paint.Stroke.parse(line);
                if (st != null) add(st);
            }
            read = true;
        }
    }

    /** Генерирует до lake_count озёр на острове is (не больше свободных мест под lakeCap),
     * подальше от берега, гор, деревень и других озёр. */
    private List<Lake> generated(ArchipelagoLayout.Island is) {
        List<Lake> g = generated;
        if (g != null) return g;
        synchronized (this) {
            if (generated != null) return generated;
            // The lock is reentrant, so re-entry on the same thread gets an empty list and nothing
            // is cached.
            if (generating) return List.of();  //   повторный вход во время генерации
            generating = true;
            try {
            int cap = ArchipelagoLayout.lakeCap(L.s.mainSize());
            List<Lake> man = new ArrayList<>();
            for (Lake o : list) if (o.g() == 0) man.add(o);
            // Lakes fill only the free slots. For example, cap 5 with 2 manual lakes and
            // lake_count 4 gives 3.
            int want = Math.min(L.s.x("lake_count"), Math.max(0, cap - man.size()));
            List<Lake> out = new ArrayList<>();
            double mainR = is.radius;
            double size = Math.max(0.5, Math.min(2.0, L.s.x("lake_size") / 100.0));
            double[][] vill = L.start().zones.villages;
            for (int k = 0; k < want; k++) {
                // After 60 failed tries the lake is dropped, so fewer than want may be produced.
                for (int tr = 0; tr < 60; tr++) {
                    double ang = Noise.unit(Noise.hash(L.s.seed(), 401 + k, tr)) * Math.PI * 2;
                    // The square root spreads centres evenly by area within 0.8 of the island
                    // radius.
                    double rad = Math.sqrt(Noise.unit(Noise.hash(L.s.seed(), 411 + k, tr))) * 0.8 * mainR;
                    // The radius is 5–11% of the island radius times size, then clamped to
                    // 10..150. For example, an island radius of 400, a noise value of 0.5 and size
                    // 1 give 32.
                    double r = Math.max(10, Math.min(150, mainR * (0.05 + 0.06 * Noise.unit(Noise.hash(L.s.seed(), 421 + k, tr))) * size));
                    double x = is.cx + Math.cos(ang) * rad, z = is.cz + Math.sin(ang) * rad;
                    if (L.mainDepth(is, x, z) < r * 1.6 + 30 + L.s.x("beach_width")
                        || L.mountainMass(is, x, z) > 0.2) continue;   //   слишком близко к берегу или в горах
                    boolean bad = false;
                    for (double[] v : vill) if (Math.hypot(v[0] - x, v[1] - z) < r + 60) bad = true;
                    for (Lake o : man) if (Math.hypot(o.x() - x, o.z() - z) < o.r() + r + 12) bad = true;
                    for (Lake o : out) if (Math.hypot(o.x() - x, o.z() - z) < o.r() + r + 12) bad = true;
                    if (bad) continue;
                    // Generated lakes are round with no rotation (el 1, cs 1, sn 0) and carry g 0.
                    out.add(new Lake(x, z, r, 0.3 + 0.5 * Noise.unit(Noise.hash(L.s.seed(), 431 + k, tr)),
                        0.3 + 0.5 * Noise.unit(Noise.hash(L.s.seed(), 441 + k, tr)), 1, 1, 0, 0));
                    break;   //   переход на следующий k
                }
            }
            //   Сгенерированные озёра, заменённые штампом с номером g, убираются;
            //   null остаётся на месте, чтобы номера остальных не сдвигались.
            for (Lake o : list)
                if (o.g() >= 1 && o.g() <= out.size()) out.set(o.g() - 1, null);
            // The result is cached no matter which island is passed later.
            generated = out;
            return out;
            } finally { generating = false; }
        }
    }
    /** Сгенерированные озёра острова; элементы могут быть null. */
    List<Lake> generatedFor(ArchipelagoLayout.Island is) { ensure(); return generated(is); }

    /** Вырезает озёра в высоте h в точке (x, z): штампы с g > 0 всегда,
     * обычные ручные - не больше lakeCap, затем сгенерированные. */
    double carve(ArchipelagoLayout.Island is, double x, double z, double h) {
        int want = L.s.x("lake_count");
        // This skips all work when there is nothing to carve.
        if (list.isEmpty() && want <= 0) return h;
            int n = 0;
            int cap = ArchipelagoLayout.lakeCap(L.s.mainSize());
            for (Lake o : list)
                if (o.g() > 0) h = cut(is, o, x, z, h);
                else if (n++ < cap) h = cut(is, o, x, z, h);
            if (want > 0) for (Lake k : generated(is)) if (k != null) h = cut(is, k, x, z, h);
            return h;
    }

    /** Одно озеро: профиль высоты по расстоянию до эллиптического края с шумом. */
    private double cut(ArchipelagoLayout.Island is, Lake k, double x, double z, double h) {
        boolean soft = L.s.x("relief_mode") > 0;
        //   В мягком рельефе вокруг озера есть пологий берег шириной wBank.
        double wBank = soft ? Math.max(12, Math.min(45, k.r())) : 0;
        double dx = x - k.x(), dz = z - k.z();
        double el = k.el();
        // This bounding circle covers the elongated radius, the noise offset of at most 0.45·r,
        // and the bank.
        double reach = k.r() * el * 1.6 + 8 + wBank * el;
        if (dx * dx + dz * dz > reach * reach) return h;
        //   el == 1 - круг; иначе расстояние в повёрнутой рамке эллипса.
        double dd = el == 1 ? Math.hypot(dx, dz)
            : Math.hypot((dx * k.cs() + dz * k.sn()) / el, -dx * k.sn() + dz * k.cs());
        double d = dd
            + (Noise.fbm(is.seed + 97L, x, z, Math.max(14, k.r() * 0.5), 2) - 0.5) * 2 * k.r() * 0.45 * k.noise();
        double w = soft ? Math.max(10, k.r() * 0.7) : Math.max(6, k.r() * 0.3);
        double shore = 64;
        if (d < k.r()) {
            double t = Noise.smooth(Math.max(0, Math.min(1, (k.r() - d) / w)));
            // The depth reaches up to 1.5 + 7·depth below 62.5; with depth 1 the full lake bottom
            // sits at 54. The result never raises h.
            return Math.min(h, 62.5 - t * (1.5 + 7 * k.depth()));
        }
        if (soft) {
            double t = Math.max(0, Math.min(1, (d - k.r()) / wBank));
            // The bank blends the terrain from 64 back up to h across wBank, mixing a linear ramp
            // with a smoothstep.
            return Math.min(h, shore + (h - shore) * (0.55 * t + 0.45 * t * t * (3 - 2 * t)));
        }
        double u = Noise.smooth(Math.max(0, Math.min(1, (d - k.r()) / w)));
        return Math.min(h, shore + (h - shore) * u);
    }
}
