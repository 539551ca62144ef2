package dev.archipelago.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Wraps another placement and moves some of its chunks: each source chunk in
 * {@code fromTo} is emptied, and its target chunk holds the structure
 * whenever the inner placement would have placed it at the source.
 */
public class MovedPlacement extends StructurePlacement {
    private final StructurePlacement inner;
    private final Map<Long, Long> toFrom = new HashMap<>();
    private final Set<Long> froms;

    public MovedPlacement(StructurePlacement inner, Map<Long, Long> fromTo) {
        super(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0f, 0, Optional.empty());
        this.inner = inner;
        // The map is inverted so a target chunk can find its source in one lookup.
        for (Map.Entry<Long, Long> e : fromTo.entrySet()) this.toFrom.put(e.getValue(), e.getKey());
        this.froms = fromTo.keySet();
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        long k = ChunkPos.asLong(chunkX, chunkZ);
        Long from = this.toFrom.get(k);
        // A target is tested at its source first, so it places even if the target is also a
        // source.
        if (from != null && this.inner.isStructureChunk(state, ChunkPos.getX(from), ChunkPos.getZ(from))) return true;
        // Source chunks are emptied; the structure now appears at their target.
        if (this.froms.contains(k)) return false;
        return this.inner.isStructureChunk(state, chunkX, chunkZ);
    }

    @Override
    public StructurePlacementType<?> type() {
        // The type reported is random spread, not a type of its own.
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
