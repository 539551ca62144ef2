// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** The structure sets a level places, with its seed. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
                                         List<Holder<StructureSet>> sets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(sets);
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long seed, BiomeSource biomeSource,
                                                             Stream<Holder<StructureSet>> sets) {
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, sets.toList());
    }

    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
                                                               HolderLookup<StructureSet> lookup) {
        // Every set in the lookup is kept in this stub; the game's createForNormal drops sets
        // whose structures cannot spawn in the biome source's biomes.
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed,
            lookup.listElements().<Holder<StructureSet>>map(h -> h).toList());
    }

    public long getLevelSeed() { return levelSeed; }

    public RandomState randomState() { return randomState; }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }

    /** True when the set's placement starts a structure within {@code range} chunks of (x, z). */
    public boolean hasStructureChunkInRange(Holder<StructureSet> set, int x, int z, int range) {
        StructurePlacement placement = set.value().placement();
        for (int dx = -range; dx <= range; dx++)
            for (int dz = -range; dz <= range; dz++)
                if (placement.isStructureChunk(this, x + dx, z + dz)) return true;
        return false;
    }
}
