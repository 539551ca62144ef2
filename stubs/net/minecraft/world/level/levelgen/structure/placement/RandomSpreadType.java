// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

import java.util.Locale;
import java.util.Random;

/** How the candidate chunk is drawn inside a grid cell. */
public enum RandomSpreadType {
    LINEAR, TRIANGULAR;

    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.xmap(
        s -> valueOf(s.toUpperCase(Locale.ROOT)), t -> t.name().toLowerCase(Locale.ROOT));

    /** An offset in [0, limit). */
    public int evaluate(Random random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}
