package dev.archipelago;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.LodTerrain;

import net.minecraft.server.level.ServerLevel;

/**
 * Builds a {@link LodTerrain} for a level when the level is a {@code ServerLevel}
 * built by our chunk generator, and {@code null} otherwise.
 */
public final class LodHook {

    private LodHook() {}

    /**
     * Takes an Object so that callers need no compile-time Minecraft types.
     */
    public static LodTerrain terrainFor(Object levelObject) {
        if (!(levelObject instanceof ServerLevel level)) return null;
        if (!(level.getChunkSource().getGenerator() instanceof ArchipelagoChunkGenerator gen)) return null;
        // The layout is handed over as a method reference and read on demand, not copied once.
        return new LodTerrain(gen::layout, level.getSeaLevel(),
            level.getMinBuildHeight(), level.getMaxBuildHeight());
    }
}
