package dev.archipelago.world;

import java.util.Optional;
import java.util.Random;
import java.util.SplittableRandom;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Wraps another placement at a density in percent: below 100 each inner chunk survives its
 * roll, above 100 a random-spread inner also places one extra chunk per cell of a denser grid.
 * The helpers are public so the preview predicts the same chunks.
 */
public class TunedPlacement extends StructurePlacement {
    private final StructurePlacement inner;
    private final int percent;
    private final int salt;

    TunedPlacement(StructurePlacement inner, int percent, int salt) {
        super(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0f, 0, Optional.empty());
        this.inner = inner;
        this.percent = percent;
        this.salt = salt;
    }

    /** A roll in [0, 1) for one chunk; a base candidate survives when it is below percent / 100. */
    public static double rollFor(long seed, int chunkX, int chunkZ, int salt) {
        return random(seed, chunkX, chunkZ, salt).nextDouble();
    }

    /** Extra grid spacing: (percent - 100) % more places than the set's own grid and frequency. */
    public static int extraSpacing(RandomSpreadStructurePlacement rs, int percent) {
        double cells = 100.0 / ((percent - 100) * (double) rs.frequency());
        return (int) Math.max(1, Math.min(4096, Math.round(rs.spacing() * Math.sqrt(cells))));
    }

    /** Extra grid separation: the set's own separation-to-spacing share, below es. */
    public static int extraSeparation(RandomSpreadStructurePlacement rs, int es) {
        return Math.max(0, Math.min(es - 1, rs.separation() * es / Math.max(1, rs.spacing())));
    }

    /** The one extra chunk {x, z} of cell (cellX, cellZ) of the extra grid. */
    public static int[] extraChunk(long seed, int cellX, int cellZ, int es, int esep,
                                   RandomSpreadType type, int salt) {
        Random r = random(seed, cellX, cellZ, salt);
        return new int[]{cellX * es + type.evaluate(r, es - esep), cellZ * es + type.evaluate(r, es - esep)};
    }

    /** Seeded from (seed, x, z, salt) alone, mixed apart from the vanilla cell seeds. */
    private static Random random(long seed, int x, int z, int salt) {
        return new Random(new SplittableRandom(seed ^ x * 0x9E3779B97F4A7C15L
            ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L).nextLong());
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        long seed = state.getLevelSeed();
        if (inner.isStructureChunk(state, chunkX, chunkZ)
                && (percent >= 100 || rollFor(seed, chunkX, chunkZ, salt) < percent / 100.0)) return true;
        if (percent <= 100 || !(inner instanceof RandomSpreadStructurePlacement rs)) return false;
        int es = extraSpacing(rs, percent);
        int[] c = extraChunk(seed, Math.floorDiv(chunkX, es), Math.floorDiv(chunkZ, es), es,
            extraSeparation(rs, es), rs.spreadType(), salt);
        return c[0] == chunkX && c[1] == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
