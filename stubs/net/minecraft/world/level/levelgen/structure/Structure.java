// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.biome.Biome;

/** A structure with the biomes it may start in; its pieces are vanilla's and not rebuilt. */
public class Structure {
    /** Only references to registered structures can be read. */
    public static final Codec<Structure> DIRECT_CODEC = Codec.STRING.comapFlatMap(
        s -> DataResult.error(() -> "Inline structures are not supported"), s -> "");
    public static final Codec<Holder<Structure>> CODEC = RegistryFileCodec.create(Registries.STRUCTURE, DIRECT_CODEC);

    private final HolderSet<Biome> biomes;

    public Structure(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    public HolderSet<Biome> biomes() { return biomes; }
}
