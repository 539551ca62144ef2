/*
 * Decides structure placement from a fixed set of chunks instead of a spacing grid: for each chunk
 * the game asks isPlacementChunk, and the answer is just whether that chunk's packed key is in the
 * set.
 */
package dev.archipelago.world;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Placement driven by an explicit set of chunks. Frequency 1: every listed chunk gets the structure. */
public class PlacedPlacement extends StructurePlacement {
    /**
     * Keys are packed the way ChunkPos.asLong packs them; the caller's set is held by reference,
     * not copied.
     */
    private final Set<Long> chunks;
    public PlacedPlacement(Set<Long> chunks, int salt) {
        super(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT,
                1f, salt, Optional.empty());
        this.chunks = chunks;
    }
    @Override protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ)
    { return chunks.contains(ChunkPos.asLong(chunkX, chunkZ)); }
    @Override public StructurePlacementType<?> type() { return StructurePlacementType.RANDOM_SPREAD; }
}
