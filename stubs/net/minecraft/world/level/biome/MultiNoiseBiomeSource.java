// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** Vanilla's climate biome source, read by its preset name; its climate search is not rebuilt. */
public class MultiNoiseBiomeSource extends BiomeSource {
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = ResourceLocation.CODEC.fieldOf("preset")
        .xmap(MultiNoiseBiomeSource::new, s -> s.preset);

    private final ResourceLocation preset;

    public MultiNoiseBiomeSource(ResourceLocation preset) {
        this.preset = preset;
    }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }

    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return Stream.empty(); }

    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        throw new UnsupportedOperationException("the stand-in does not generate the " + preset + " biomes");
    }
}
