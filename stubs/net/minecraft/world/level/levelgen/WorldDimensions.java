// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** The dimensions a new world is created with, by id (as a preset lists them). */
public record WorldDimensions(Map<ResourceLocation, LevelStem> dimensions) {
    public WorldDimensions {
        dimensions = Collections.unmodifiableMap(new LinkedHashMap<>(dimensions));
    }

    /** The overworld's generator. */
    public ChunkGenerator overworld() {
        LevelStem stem = dimensions.get(WorldPreset.OVERWORLD);
        if (stem == null) throw new IllegalStateException("No overworld dimension");
        return stem.generator();
    }

    /** The same dimensions with the overworld's generator swapped (its dimension type kept). */
    public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) {
        LevelStem old = dimensions.get(WorldPreset.OVERWORLD);
        ResourceLocation type = old != null ? old.type() : WorldPreset.OVERWORLD;
        Map<ResourceLocation, LevelStem> next = new LinkedHashMap<>(dimensions);
        next.put(WorldPreset.OVERWORLD, new LevelStem(type, generator));
        return new WorldDimensions(next);
    }
}
