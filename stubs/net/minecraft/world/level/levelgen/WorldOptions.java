// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.OptionalLong;
import java.util.Random;

/** The options of a new world: its seed, and whether structures and the bonus chest generate. */
public final class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    public long seed() {
        return seed;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    public boolean generateBonusChest() {
        return generateBonusChest;
    }

    /** The same options with the given seed, or a new random one when it is empty. */
    public WorldOptions withSeed(OptionalLong seed) {
        return new WorldOptions(seed.orElseGet(WorldOptions::randomSeed), generateStructures, generateBonusChest);
    }

    public static long randomSeed() {
        return new Random().nextLong();
    }

    /**
     * The seed a text field gives: blank text gives none (a random seed), a whole number itself,
     * any other text its hash code.
     */
    public static OptionalLong parseSeed(String seed) {
        String s = seed == null ? "" : seed.strip();
        if (s.isEmpty()) return OptionalLong.empty();
        try {
            return OptionalLong.of(Long.parseLong(s));
        } catch (NumberFormatException notANumber) {
            return OptionalLong.of(s.hashCode());
        }
    }

    @Override
    public String toString() {
        return "WorldOptions{seed=" + seed + ", generateStructures=" + generateStructures
                + ", generateBonusChest=" + generateBonusChest + "}";
    }
}
