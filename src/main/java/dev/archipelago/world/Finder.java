package dev.archipelago.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Объектный поиск: находит КОНКРЕТНЫЙ остров-объект - постройку, гриб, вулкан,
 * деревню, крепость - а не сухую точку биома. Биом ("джунгли") отвечает «куда
 * лететь тематически», объект ("постройка") - «где конкретно место».
 */
public final class Finder {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private Finder(){}

    /** Один найденный объект. kind ∈ village|fortress|landmark|volcano_village|island|volcano|mushroom|biome, tags - набор по которому фильтруем. */
    public record Hit(String kind, String biome, double x, double z, double dist, Set<String> tags, int size) {
        /** Индекс направления 0..7 (см. compass8) от точки (fromX, fromZ) к этому объекту. */
        public int bearingIndex(double fromX, double fromZ) { return compass8(x - fromX, z - fromZ); }
    }

    /** Синонимы запрос → тег. Один тег может собирать несколько объектов. */
    private static final Map<String,String> ALIASES = new LinkedHashMap<>();
    static {
        String[][] g = {
            {"volcano", "вулкан", "volcano"},
            {"landmark", "постройка", "постройки", "большая", "landmark", "structure"},
            {"village", "деревня", "деревню", "village"},
            {"fortress", "крепость", "цитадель", "stronghold", "fortress"},
            {"mushroom", "гриб", "грибной", "грибы", "mushroom"},
            {"island", "остров", "island"},
            {"jungle","джунгли","jungle"}, {"swamp","болото","swamp"},
            {"desert","пустыня","desert"}, {"cherry","вишня","сакура","cherry"},
            {"taiga","тайга","taiga"}, {"savanna","саванна","savanna"},
            {"badlands","бесплодные","меза","badlands"}, {"snow","снег","снежный","snow"},
            {"dark_forest","темный","тёмный","dark_forest"}, {"ice","лёд","лед","ice"},
            {"rocky","скалы","каменный","rocky"}, {"sunflower","подсолнухи","sunflower"},
            {"spruce","ель","spruce"}, {"plateau","плато","plateau"}, {"snow_peaks","пики","snow_peaks"},
            {"stony_shore","каменистый","stony_shore"}, {"reef","риф","пляж","reef"},
        };
        // Index 0 is the tag and is skipped. Each row also lists the tag as its own word, so
        // English tags resolve to themselves. A word appearing in two rows keeps the tag of the
        // later row.
        for (String[] row : g) for (int i = 1; i < row.length; i++) ALIASES.put(row[i], row[0]);
    }

    /** Тег по слову запроса или null. */
    public static String tagFor(String word) { return ALIASES.get(word.toLowerCase(Locale.ROOT).trim()); }

    /** Список известных слов для подсказки игроку. */
    public static List<String> words() { return new ArrayList<>(ALIASES.keySet()); }

    /**
     * Все объектные точки в радиусе, ближайшие сверху.
     */
    public static List<Hit> scan(ArchipelagoLayout l, double px, double pz, double radius) {
        List<Hit> out = new ArrayList<>();
        double[][] vs = l.villageSites();
        // Both a null site array and null entries inside it are skipped.
        if (vs != null) for (int i=0;i<vs.length;i++) if (vs[i]!=null)
            add(out,"village","",vs[i][0],vs[i][1], px,pz,radius, Set.of("village"), 0);
        ArchipelagoLayout.Island fort = l.fortressIsland();
        if (fort!=null) add(out,"fortress","",fort.cx,fort.cz, px,pz,radius, Set.of("fortress"), 0);
        for (ArchipelagoLayout.Archipelago arch : l.archipelagosWithin(px, pz, radius)) {
            if (arch.cellX==0 && arch.cellZ==0) continue;   // центральная ячейка (0,0) в поиск не входит
            ArchipelagoLayout.Island is = arch.big;
            //   Размер округлён до кратного 10.
            Set<String> tags = new TreeSet<>();
            tags.add("island");
            String prof = arch.profile == null ? "" : arch.profile.id();
            if (!prof.isEmpty()) tags.add(prof);
            boolean volc = is.farShape == FarIslands.VOLCANO;
            if (volc) tags.add("volcano");
            // A volcanic island is reported as volcano even when its profile is mushroom.
            String kind = volc ? "volcano" : (prof.equals("mushroom") ? "mushroom" : "island");
            // This is the diameter rounded to the nearest 10; for example, radius 23 gives 46,
            // which becomes 50.
            int size = (int) ((Math.round(is.radius * 2.0 / 10.0)) * 10);
            add(out, kind, prof, is.cx, is.cz, px,pz,radius, tags, size);
            ArchipelagoLayout.Landmark lm = l.landmarkOf(arch.cellX, arch.cellZ);
            if (lm != null) {
                //   Вулканическая постройка помечается ещё и как деревня и вулкан.
                Set<String> lt = new TreeSet<>();
                lt.add("landmark");
                if (lm.volcano()) { lt.add("village"); lt.add("volcano"); }
                add(out, lm.volcano()?"volcano_village":"landmark", prof,
                    lm.x(), lm.z(), px,pz,radius, lt, 0);
            }
        }
        // List.sort is stable, so on equal distance villages stay ahead of the fortress, and the
        // fortress ahead of islands.
        out.sort(Comparator.comparingDouble(Hit::dist));
        return out;
    }

    private static void add(List<Hit> out, String kind, String biome, double x, double z,
                            double px, double pz, double radius, Set<String> tags, int size) {
        // The radius is inclusive: a point exactly at radius is kept.
        double d = Math.hypot(x-px, z-pz);
        if (d <= radius) out.add(new Hit(kind, biome, x, z, d, tags, size));
    }

    /** Ближайшие до count объектов с нужным тегом. Радиус растёт, пока не наберём. */
    public static List<Hit> find(ArchipelagoLayout l, double px, double pz, String tag, int count, double maxRadius) {
        double spacing = l.settings().spacing();
        // The search starts at 1.5 spacings and grows by 2 spacings. With spacing 100 that is 150,
        // 350, 550, capped at maxRadius. The loop ends only once r reaches maxRadius, which needs
        // a positive spacing.
        double r = spacing * 1.5;
        while (true) {
            List<Hit> out = new ArrayList<>();
            for (Hit h : scan(l, px, pz, r)) if (h.tags().contains(tag)) out.add(h);
            // A pass at r equal to maxRadius is final, even if fewer than count hits were found.
            if (out.size() >= count || r >= maxRadius)
                return out.size() > count ? new ArrayList<>(out.subList(0, count)) : out;
            r = Math.min(maxRadius, r + spacing * 2.0);
        }
    }

    /** Сопоставление биома: want с двоеточием - точный id, иначе сравнение по пути. */
    public static boolean biomeMatches(String biome, String want) {
        // A want containing a namespace must equal the full id. Otherwise only the part after the
        // first colon is compared, so "jungle" matches "minecraft:jungle".
        if (want.indexOf(':') >= 0) return biome.equals(want);
        int k = biome.indexOf(':');
        return (k >= 0 ? biome.substring(k + 1) : biome).equals(want);
    }

    /**
     * Ближайшие до count точек с биомом want, по одной ближайшей на остров.
     * Архипелаги обходятся от ближних к дальним; обход прекращается, когда нижняя
     * граница расстояния до архипелага дальше count-й найденной точки.
     */
    public static List<Hit> findBiome(ArchipelagoLayout l, double px, double pz, String want, int count, double maxRadius) {
        // Only want is normalised here. Biome ids are compared exactly as sample returns them.
        String w = want.toLowerCase(Locale.ROOT).trim();
        List<ArchipelagoLayout.Archipelago> arcs = new ArrayList<>(l.archipelagosWithin(px, pz, maxRadius));
        arcs.sort(Comparator.comparingDouble(arc -> Math.hypot(arc.cx - px, arc.cz - pz)));
        // reach is taken as the farthest any point of an archipelago lies from its centre.
        double reach = l.settings().spacing() * 0.75 + l.settings().mainSize();
        List<Hit> out = new ArrayList<>();
        for (ArchipelagoLayout.Archipelago arch : arcs) {
            double ad = Math.hypot(arch.cx - px, arch.cz - pz);
            //   Ни одна точка архипелага не ближе ad - reach.
            if (out.size() >= count && ad - reach > out.get(count - 1).dist()) break;
            List<ArchipelagoLayout.Island> isl = new ArrayList<>();
            isl.add(arch.big); isl.addAll(arch.smalls);
            for (ArchipelagoLayout.Island is : isl) {
                double b = is.bound();
                // The big island gets about 49 samples per axis, never closer than 12 blocks
                // apart. Small islands get about 17, never closer than 8. For example, a bound of
                // 480 gives a step of 20.
                double st = is == arch.big ? Math.max(12.0, b / 24.0) : Math.max(8.0, b / 8.0);
                Hit best = null;
                for (double x = is.cx - b; x <= is.cx + b; x += st)
                    for (double z = is.cz - b; z <= is.cz + b; z += st) {
                        ArchipelagoLayout.Sample s = l.sample((int) Math.round(x), (int) Math.round(z));
                        // The bounding square can overlap a neighbour, so samples owned by another
                        // island are ignored.
                        if (s.island() != is || !biomeMatches(s.biome(), w)) continue;
                        double d = Math.hypot(x - px, z - pz);
                        if (best == null || d < best.dist())
                            best = new Hit("biome", s.biome(), x, z, d, Set.of(is.kind.name()), 0);
                    }
                if (best != null) out.add(best);
            }
            out.sort(Comparator.comparingDouble(Hit::dist));
        }
        return out.size() > count ? new ArrayList<>(out.subList(0, count)) : out;
    }

    /** Индекс 0..7 направления (dx=E, dz=S): 0=E … 2=S … 4=W, по часовой от E. */
    public static int compass8(double dx, double dz) {
        double a = Math.atan2(dz, dx);
        // Sectors are centred on multiples of 45°. For example, (0, 1) gives π/2, which is 2 (S).
        // A value just below -π rounds to -4, and floorMod turns it into 4 (W).
        return Math.floorMod((int) Math.round(a / (Math.PI / 4)), 8);
    }
}
