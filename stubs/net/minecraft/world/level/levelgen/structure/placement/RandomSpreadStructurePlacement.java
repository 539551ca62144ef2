// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** One candidate chunk per grid cell of {@code spacing} chunks, kept {@code separation} chunks from the cell's far edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * Unlike vanilla, this codec does not reject a spacing that is not larger than the separation.
     */
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
        placementCodec(i)
            .and(Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing))
            .and(Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation))
            .and(RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                .forGetter(RandomSpreadStructurePlacement::spreadType))
            .apply(i, RandomSpreadStructurePlacement::new));

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency, int salt,
                                          Optional<ExclusionZone> exclusionZone, int spacing, int separation,
                                          RandomSpreadType spreadType) {
        super(locateOffset, method, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0f, salt, Optional.empty(), spacing, separation, spreadType);
    }

    public int spacing() { return spacing; }

    public int separation() { return separation; }

    public RandomSpreadType spreadType() { return spreadType; }

    /** The candidate chunk of the cell that holds chunk (x, z). */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing), cellZ = Math.floorDiv(z, spacing);
        Random random = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + salt());
        // With spacing 8 and separation 8, room is 0 and Random.nextInt throws
        // IllegalArgumentException, a case vanilla's codec keeps out.
        int room = spacing - separation;
        return new ChunkPos(cellX * spacing + spreadType.evaluate(random, room),
                            cellZ * spacing + spreadType.evaluate(random, room));
    }

    @Override protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return p.x == x && p.z == z;
    }

    @Override public StructurePlacementType<?> type() { return StructurePlacementType.RANDOM_SPREAD; }
}
