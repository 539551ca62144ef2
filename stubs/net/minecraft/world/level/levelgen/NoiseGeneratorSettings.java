// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Noise settings: height range, default block and fluid, sea level; vanilla's noise router is not rebuilt. */
public record NoiseGeneratorSettings(int minY, int height, BlockState defaultBlock, BlockState defaultFluid, int seaLevel) {
    /**
     * Reads only these five fields, with min_y and height at the top level; vanilla nests those
     * two under a "noise" object and also requires the noise router, surface rule and other
     * fields.
     */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("min_y").forGetter(NoiseGeneratorSettings::minY),
        Codec.INT.fieldOf("height").forGetter(NoiseGeneratorSettings::height),
        BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
        BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
        Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)
    ).apply(i, NoiseGeneratorSettings::new));
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = RegistryFileCodec.create(Registries.NOISE_SETTINGS, DIRECT_CODEC);

    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(name));
    }
}
