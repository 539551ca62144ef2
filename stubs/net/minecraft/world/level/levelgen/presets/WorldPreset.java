// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;

/** A world type: its dimensions by id. */
public record WorldPreset(Map<ResourceLocation, LevelStem> dimensions) {
    public static final Codec<WorldPreset> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.unboundedMap(ResourceLocation.CODEC, LevelStem.CODEC).fieldOf("dimensions").forGetter(WorldPreset::dimensions)
    ).apply(i, WorldPreset::new));

    public static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    public LevelStem overworld() { return dimensions.get(OVERWORLD); }
}
