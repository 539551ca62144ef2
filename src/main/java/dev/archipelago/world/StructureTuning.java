package dev.archipelago.world;

import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

/**
 * The structure panel's settings keys and values: density ({@code st:}), hand moves
 * ({@code mv:<set>@<x>,<z>}), hand placements ({@code pl:<set>#<n>}) and {@code add:} spacing.
 */
public final class StructureTuning {
    private StructureTuning() {
    }

    /** Two chunk coordinates in one int, 16 bits each (-32768..32767, about ±524k blocks). */
    public static int pack(int chunkX, int chunkZ) {
        return (chunkX << 16) | (chunkZ & 0xFFFF);
    }

    public static int unpackX(int v) {
        return v >> 16;
    }

    public static int unpackZ(int v) {
        return (short) v;
    }

    /** Key of a hand move of the set's structure away from chunk (fromX, fromZ). */
    public static String moveKey(String setId, int fromX, int fromZ) {
        return "mv:" + setId + "@" + fromX + "," + fromZ;
    }

    /** The set id of a well-formed move key, or null. */
    public static String moveSet(String key) {
        return moveFrom(key) == null ? null : key.substring(3, key.lastIndexOf('@'));
    }

    /** The source chunk {x, z} of a well-formed move key, or null (never throws). */
    public static int[] moveFrom(String key) {
        // '@' and ',' cannot occur in a set id, so the last '@' ends the id.
        int at = key.lastIndexOf('@');
        if (!key.startsWith("mv:") || at <= 3) return null;
        String[] xz = key.substring(at + 1).split(",", -1);
        try {
            return xz.length == 2 ? new int[]{Integer.parseInt(xz[0]), Integer.parseInt(xz[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Key of the set's n-th hand-placed copy. */
    public static String placeKey(String setId, int n) {
        return "pl:" + setId + "#" + n;
    }

    /** The set id of a hand-placement key, or null for any other key. */
    public static String placeSet(String key) {
        int hash = key.lastIndexOf('#');
        return key.startsWith("pl:") && hash > 3 && key.substring(hash + 1).matches("\\d+")
            ? key.substring(3, hash) : null;
    }

    /** Only a random-spread grid can be made denser; any placement can be thinned. */
    public static boolean scalable(StructureSet set) {
        return set.placement() instanceof RandomSpreadStructurePlacement;
    }

    /** The set at percent % of its places; the same instance when that cannot be done. */
    public static StructureSet scale(StructureSet set, int percent, int salt) {
        if (percent == 100 || percent > 100 && !scalable(set)) return set;
        return new StructureSet(set.structures(), new TunedPlacement(set.placement(), percent, salt));
    }

    /** Placement for an {@code add:} structure: one per cell of spacing chunks, salted by its id. */
    public static RandomSpreadStructurePlacement addPlacement(String structureId, int spacing) {
        return new RandomSpreadStructurePlacement(spacing, spacing / 4, RandomSpreadType.LINEAR,
            structureId.hashCode() & Integer.MAX_VALUE);
    }
}
