/*
 * Wraps another placement and keeps every chunk it accepts, except chunks near archipelago
 * landmarks or village sites. The radius is measured in chunks.
 */
package dev.archipelago.world;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Обёртка над другим размещением: запрещает структуру в пределах radius чанков
 * от построек архипелага и от деревень.
 */
public class KeepOutPlacement extends StructurePlacement {
    public static final String KEY = "keepout";
    public static final int DEFAULT_RADIUS = 6;   //   чанков

    private final StructurePlacement inner;
    private final int radius;

    public KeepOutPlacement(StructurePlacement inner, int radius) {
        // The base class gets zero offset, frequency 1 and no exclusion zone. The decision is made
        // in isPlacementChunk.
        super(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0f, 0, Optional.empty());
        this.inner = inner;
        this.radius = radius;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The inner placement is checked first, so the layout is only consulted for chunks the
        // inner placement would accept.
        if (!inner.isStructureChunk(state, chunkX, chunkZ)) return false;
        var layout = ArchipelagoLayouts.get(state.getLevelSeed());
        if (layout == null) return true;   //   чужой мир: не мешаем
        if (layout.nearLandmark(chunkX, chunkZ, radius)) return false;
        //   Не ближе radius чанков к деревням.
        for (int[] s : FixedPlacement.sites(layout, "village"))
            if (Math.abs(Math.floorDiv(s[0],16)-chunkX) <= radius
                && Math.abs(Math.floorDiv(s[1],16)-chunkZ) <= radius) return false;
        // Each village blocks a square rather than a circle. For example, with radius 6, a village
        // in chunk (10, 10) blocks chunks 4 to 16 on both axes.
        return true;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
