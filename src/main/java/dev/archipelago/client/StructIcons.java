package dev.archipelago.client;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Minimal per-structure-type icons for the layout-preview markers. Each icon is a
 * 9x9 pixel bitmap; structures without a hand-made icon get a generated glyph.
 * The draw routine blits the bitmap at an integer scale.
 */
public final class StructIcons {
    /**
     * Icon bitmaps are 9x9; icon() rejects any table of a different size.
     */
    public static final int SIZE = 9;

    private StructIcons() {}

    /**
     * The palette maps bitmap characters to opaque ARGB; characters not in it, such as '.', become
     * transparent.
     */
    private static final Map<Character, Integer> PAL = new HashMap<>();
    private static final Map<String, String[]> ICONS = new HashMap<>();
    private static final Map<String, String> ALIAS = new HashMap<>();
    /**
     * These caches are plain HashMaps, so lookups must stay on a single thread.
     */
    private static final Map<String, int[]> PIXELS = new HashMap<>(); // resolved kind -> 9x9 ARGB
    private static final Map<String, String> KIND_CACHE = new HashMap<>(); // structure id -> kind

    static {
        color('K', 0x000000); // outline
        color('R', 0xB03A32); // village roof
        color('P', 0xC89A58); // village wall
        color('D', 0x5A3A1A); // door / outpost wall
        color('W', 0xE8E8E8); // sail / stronghold center
        color('B', 0x8A5A2A); // hull / mineshaft post
        color('Y', 0xFFE020); // spawn / gold
        color('S', 0xE3D494); // pyramid sand
        color('O', 0xC8782A); // pyramid carving
        color('G', 0xA0A0A0);
        color('M', 0x5A8A4A);
        color('I', 0xD8D8D8); // mineshaft beams
        color('U', 0x2A1A44); // portal frame
        color('V', 0xA040E0); // portal inside
        color('E', 0x3AA068); // stronghold
        color('L', 0x9AD0F0); // windows
        color('a', 0x4A4F5C); color('b', 0x2C303A); color('c', 0x2FD6D0); // ancient city
        color('e', 0xB07A35); color('f', 0x6E4A1C); // buried treasure
        color('g', 0xC58BE0); // end city
        color('h', 0x8A4FB0); // end city windows
        color('j', 0xF2F6F8); color('k', 0xB8E0F0); // igloo
        color('l', 0x6A8A5A); // jungle temple
        color('m', 0x3E5E34); color('n', 0x4A1C1C); // jungle temple accent / nether complex
        color('o', 0x7A2A2A); // nether complex accent
        color('p', 0xF08020); // nether complex gate
        color('q', 0xF0EAD0); color('r', 0xC8BF9A); // nether fossil
        color('s', 0x5FB7A8); // ocean monument
        color('t', 0x2F7A78); // ocean monument accent
        color('u', 0xD8F0E8); // ocean monument light
        color('v', 0x5A4A2A); // swamp hut wall
        color('w', 0x3E6A2A); // swamp hut roof
        color('x', 0x3A8A3A); // moss
        color('y', 0xC0652F); // trail ruins
        color('z', 0xE0A070); // trail ruins accent
        color('A', 0xD9803F); // trial chambers rim
        color('F', 0x8A4A22); // trial chambers ring
        color('H', 0x4AA88A); // trial chambers core
        color('J', 0x3A2412); // mansion wall
        color('Z', 0x2A1A10); // mansion roof
        color('Q', 0x7A8A96); // ocean ruins stone

        // Overworld
        icon("village",
                "....K....",
                "...KRK...", // roof peak
                "..KRRRK..",
                ".KRRRRRK.",
                "KKKKKKKKK", // eaves
                ".KPPPPPK.",
                ".KPLPDPK.", // window + door
                ".KPPPDPK.",
                ".KKKKKKK.");
        icon("spawn", // star
                "....K....",
                "...KYK...",
                "..KKYKK..",
                "KKYYYYYKK",
                ".KYYYYYK.",
                "..KYYYK..",
                "..KYKYK..",
                ".KYK.KYK.",
                ".KK...KK.");
        icon("desert_pyramids",
                "....K....",
                "...KSK...", // apex
                "...KSK...",
                "..KSSSK..",
                "..KSOSK..", // eye
                ".KSSSSSK.",
                ".KSOSOSK.", // brick lines
                "KSSSSSSSK",
                "KKKKKKKKK");
        icon("mineshafts",
                "..KKKKK..",
                ".KIIIIIK.", // beam
                "KIIKKKIIK",
                "KIK.K.KIK",
                "...KBK...", // post
                "...KBK...",
                "...KBK...",
                "...KBK...",
                "...KKK...");
        icon("shipwrecks",
                ".....K...",
                "....KWK..",
                "....KWWK.",
                "....KWWWK",
                ".....K...",
                "KKKKKKKKK", // hull
                "KBBBBBBBK",
                ".KBBBBBK.",
                "..KKKKK..");
        icon("pillager_outposts",
                "K.K.K.K.K",
                "KKKKKKKKK", // crenellated wall
                ".KDDDDDK.",
                ".KDKKKDK.", // arch
                ".KDDDDDK.",
                ".KDKKKDK.",
                ".KDDDDDK.",
                ".KDDDDDK.",
                "KKKKKKKKK");
        icon("ruined_portals",
                ".........",
                ".KKKKKKK.",
                ".KUUUUUK.", // dark frame
                ".KUVVVUK.", // purple center
                ".KUVVVUK.",
                ".KUVVVUK.",
                ".KUVVVUK.",
                ".KUUUUUK.",
                ".KKKKKKK.");
        icon("strongholds",
                ".........",
                "..KKKKK..",
                ".KEEEEEK.",
                "KEEKKKEEK",
                "KEEKWKEEK", // center
                "KEEKKKEEK",
                ".KEEEEEK.",
                "..KKKKK..",
                ".........");
        icon("woodland_mansions",
                "..K...K..", // chimneys
                "..KJ.KJK.",
                "KKKZKKZKK", // roof
                "KZZZZZZZK",
                "KJJJJJJJK",
                "KJLJJJLJK", // windows
                "KJJJDJJJK", // door
                "KJLJDJLJK",
                "KKKKKKKKK");
        icon("jungle_temples",
                "....K....",
                "...KlK...",
                "..KlmlK..",
                "..KlllK..",
                ".KlmlmlK.",
                ".KlllllK.",
                "KlmlllmlK",
                "KllllDllK", // door
                "KKKKKKKKK");
        icon("ancient_cities",
                ".KKKKKKK.",
                "KaaaaaaaK",
                "KabbbbbaK",
                "KabbcbbaK",
                "KabbbbbaK",
                "KabcbbbaK",
                "KabbbcbaK",
                "KaaaaaaaK",
                "KKKKKKKKK");

        // Nether
        icon("nether_complexes",
                "K.K.K.K.K", // tower battlements
                "KKKKKKKKK",
                "KnnnnnnnK",
                "KnoonoonK",
                "KnnnnnnnK",
                "KnnKKKnnK", // arch
                "KnoKpKonK", // glowing gate
                "KnnKpKnnK",
                "KKKKKKKKK");
        icon("nether_fossils",
                ".........",
                "..KKKKK..",
                ".KqqqqqK.",
                "KqrKKKrqK",
                "KqK...KqK",
                "KqK...KqK",
                "KqrK.KrqK",
                ".KqK.KqK.",
                "..KK.KK..");

        // End
        icon("end_cities",
                "....K....", // tip
                "....Y....",
                "...KgK...", // tower
                "...KgK...",
                "..KgggK..",
                "..KghgK..", // windows
                ".KgggggK.",
                ".KghghgK.",
                "KKKKKKKKK");

        // Ocean
        icon("ocean_monuments",
                "....K....",
                "...KsK...", // tower top
                "..KstsK..",
                ".KsssssK.",
                ".KstuutsK", // light
                "KsssuussK",
                "KstsssstK",
                "KsssssssK",
                "KKKKKKKKK");
        icon("ocean_ruins",
                ".........",
                "KKK...KK.", // notched rim (open)
                "KQK..KQQK",
                "KQKKKKQQK",
                "KQQQQKQxK", // moss accents
                "KQxQQQQxK",
                "KQQQQQQQK",
                "KQQQxQQQK",
                "KKKKKKKKK");
        icon("buried_treasures",
                ".........",
                ".KKKKKKK.",
                "KeeeeeeeK", // chest lid
                "KeeeeeeeK",
                "KKKKYKKKK", // latch
                "KeeeYeeeK",
                "KeeeeeeeK",
                "KffffffeK", // base
                ".KKKKKKK.");

        // Snow / swamp
        icon("igloos",
                ".........",
                "...KKK...",
                "..KjjjK..",
                ".KjjjjjK.",
                ".KjkjkjK.",
                "KjjjjjjjK",
                "KjjjDDjjK", // door
                "KjjjDDjjK",
                "KKKKKKKKK");
        icon("swamp_huts",
                "..KKKKK..", // roof
                ".KwwwwwK.",
                "KwwxwwxwK", // moss accents
                "KKKKKKKKK",
                ".KvvvvvK.",
                ".KvLvDvK.", // window + door
                ".KvvvDvK.",
                ".Kv...vK.", // stilts
                ".KK...KK.");

        // Trail
        icon("trail_ruins",
                "...KKK...",
                "...KyK...", // top
                "..KKzKK..",
                ".KyyyyyK.",
                "KyzyyyzyK",
                "KyyzzzyyK", // accent
                "KyzyyyzyK",
                ".KyyyyyK.",
                "..KKKKK..");

        // Trial chambers - concentric rings around a dark center.
        icon("trial_chambers",
                "KKKKKKKKK",
                "KAAAAAAAK",
                "KAFFFFFAK",
                "KAFHHHFAK",
                "KAFHbHFAK",
                "KAFHHHFAK",
                "KAFFFFFAK",
                "KAAAAAAAK",
                "KKKKKKKKK");

        // Structure names that map onto another icon.
        ALIAS.put("end_city", "end_cities");
        ALIAS.put("ancient_city", "ancient_cities");
        ALIAS.put("fortress", "nether_complexes");
        ALIAS.put("bastion_remnant", "nether_complexes");
        ALIAS.put("nether_complex", "nether_complexes");
        // Both the plural and singular village names map to the one hand-made village icon.
        ALIAS.put("villages", "village");
        ALIAS.put("village", "village");
    }

    /**
     * Forces full alpha, so any palette colour is non-zero and can never be taken as transparent.
     */
    private static void color(char ch, int rgb) { PAL.put(ch, 0xFF000000 | rgb); }

    /**
     * Row count and width are checked at class load, so a malformed icon fails at startup rather
     * than at draw time.
     */
    private static void icon(String name, String... rows) {
        if (rows.length != SIZE) throw new IllegalStateException("icon " + name + " must have 9 rows");
        for (String r : rows) if (r.length() != SIZE) throw new IllegalStateException("icon " + name + " row '" + r + "' must be 9 wide");
        ICONS.put(name, rows);
    }

    /** Maps a structure id to a base icon kind ({@code gen:} seeded fallback when
     * unknown); null for a null id. Cached. */
    public static String kindOf(String id) {
        if (id == null) return null;
        // '+' marks added structures in preview ids; stripping it lets them share the base
        // structure's icon.
        String plain = id.startsWith("+") ? id.substring(1) : id;
        return KIND_CACHE.computeIfAbsent(plain, StructIcons::classify);
    }

    /**
     * Only minecraft: ids are matched against the icons; any other namespace always gets a
     * generated glyph.
     */
    private static String classify(String id) {
        if (id.startsWith("minecraft:")) {
            String p = id.substring("minecraft:".length());
            String a = ALIAS.get(p);
            if (a != null) return a;
            // After aliases and exact names, an icon name with its trailing 's' removed is tried
            // as a prefix. For example, "igloos" becomes the stem "igloo", so "igloo" matches.
            if (ICONS.containsKey(p)) return p;
            for (String k : ICONS.keySet()) {
                // Spawn is never a structure kind; village is handled separately below.
                if (k.equals("spawn") || k.equals("village")) continue;
                String stem = k.endsWith("s") ? k.substring(0, k.length() - 1) : k;
                if (p.startsWith(stem)) return k;
            }
            // Catches village ids that no earlier alias or prefix matched.
            if (p.startsWith("village")) return "village";
        }
        return "gen:" + id; // deterministic seeded fallback
    }

    /**
     * Any "gen:" kind counts as drawable because pixels() can always generate it.
     */
    public static boolean has(String kind) { return kind != null && (ICONS.containsKey(kind) || kind.startsWith("gen:")); }

    private static int[] pixels(String kind) {
        return PIXELS.computeIfAbsent(kind, k -> {
            int[] px = new int[SIZE * SIZE];
            String[] rows = ICONS.get(k);
            if (rows != null) {
                for (int y = 0; y < SIZE; y++) {
                    for (int x = 0; x < SIZE; x++) {
                        // A character missing from the palette maps to 0, which draw() treats as
                        // transparent.
                        Integer col = PAL.get(rows.length > y ? rows[y].charAt(x) : '.');
                        px[y * SIZE + x] = col == null ? 0 : col;
                    }
                }
            } else {
                // Only "gen:" kinds reach this point, since has() allows nothing else without a
                // bitmap.
                generate(k.substring("gen:".length()), px);
            }
            return px;
        });
    }

    /** Deterministic mirror-symmetric glyph for a structure with no hand-made icon:
     * a colorful, stable, recognizably-different fallback instead of a flat fill. */
    private static void generate(String id, int[] px) {
        // Mixes the id's hashCode into 64 bits so glyph shape, colour and shading bits all vary
        // between similar ids while staying fixed for one id.
        long h = id.hashCode() * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        float hue = ((h >>> 8) & 0xFFFF) / 65535f;
        int body = 0xFF000000 | (Color.HSBtoRGB(hue, 0.60f, 0.95f) & 0xFFFFFF);
        int shade = 0xFF000000 | (Color.HSBtoRGB(hue, 0.80f, 0.60f) & 0xFFFFFF);
        boolean any = false;
        // Draws a 7x4 left half in the 1-pixel-inset interior, then mirrors it, leaving a blank
        // border for the outline pass.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 4; x++) {
                int bit = (int) ((h >>> (y * 4 + x)) & 1L);
                // Shading bits start at bit 30, past the 28 shape bits, so shape and dark/light
                // choice come from separate hash bits.
                int dark = (int) ((h >>> (30 + y * 4 + x)) & 1L);
                if (bit == 0) continue;
                any = true;
                int col = dark == 1 ? shade : body;
                px[(y + 1) * SIZE + (x + 1)] = col;                     // left half
                // For x from 0 to 3 this writes columns 7 down to 4, so the middle column 4 is
                // shared by both halves.
                px[(y + 1) * SIZE + (SIZE - 2 - x)] = col;              // mirrored right half
            }
        }
        // Guarantees a visible glyph even if all 28 shape bits are zero.
        if (!any) px[4 * SIZE + 4] = body; // vanishingly rare empty draw -> center dot
        for (int y = 0; y < SIZE; y++) {                                // 1px dark outline
            for (int x = 0; x < SIZE; x++) {
                if (px[y * SIZE + x] != 0) continue;
                boolean near = false;
                for (int dy = -1; dy <= 1 && !near; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < SIZE && ny < SIZE
                                && px[ny * SIZE + nx] != 0 && px[ny * SIZE + nx] != 0xFF000000) { near = true; break; }
                    }
                if (near) px[y * SIZE + x] = 0xFF000000;
            }
        }
    }

    /** Draws the icon centered at (cx, cy) at scale 1. */
    public static void draw(GuiGraphics g, String kind, int cx, int cy, boolean highlight) {
        draw(g, kind, cx, cy, highlight, 1);
    }

    /** @param scale draw scale in px per icon pixel */
    public static void draw(GuiGraphics g, String kind, int cx, int cy, boolean highlight, int scale) {
        if (!has(kind)) return;
        int[] px = pixels(kind);
        int size = SIZE * scale;
        // Centring uses integer division, so an odd size such as 9 puts the extra pixel to the
        // right of and below the centre.
        int x0 = cx - size / 2, y0 = cy - size / 2;
        // Translucent white backing drawn first, 2 pixels larger each side, so the icon shows on
        // top of it.
        if (highlight) g.fill(x0 - 2, y0 - 2, x0 + size + 2, y0 + size + 2, 0x80FFFFFF);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int col = px[y * SIZE + x];
                if (col == 0) continue; // transparent
                g.fill(x0 + x * scale, y0 + y * scale, x0 + (x + 1) * scale, y0 + (y + 1) * scale, col);
            }
        }
    }
}
