// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Decides in which chunks a structure set starts; subtypes are read by their registered "type". */
public abstract class StructurePlacement {
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
        .dispatch(StructurePlacement::type, StructurePlacementType::codec);

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
                                 int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The fields every placement has, for a subtype's codec to extend. */
    protected static <S extends StructurePlacement> Products.P5<S, Vec3i, FrequencyReductionMethod, Float, Integer,
            Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> i) {
        return i.group(
            Vec3iCodec.CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
            FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                .forGetter(StructurePlacement::frequencyReductionMethod),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("frequency", 1.0f).forGetter(StructurePlacement::frequency),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt),
            ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    protected Vec3i locateOffset() { return locateOffset; }

    public FrequencyReductionMethod frequencyReductionMethod() { return frequencyReductionMethod; }

    public float frequency() { return frequency; }

    public int salt() { return salt; }

    public Optional<ExclusionZone> exclusionZone() { return exclusionZone; }

    /** True when the set starts a structure in this chunk: its own rule, its frequency and its exclusion zone. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        if (!isPlacementChunk(state, x, z)) return false;
        if (frequency < 1.0f && !frequencyReductionMethod.shouldGenerate(state.getLevelSeed(), salt, x, z, frequency))
            return false;
        return exclusionZone.isEmpty() || !exclusionZone.get().isPlacementForbidden(state, x, z);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);

    public abstract StructurePlacementType<?> type();

    /** How a frequency below 1 thins the candidates: a seeded roll per chunk. */
    public enum FrequencyReductionMethod {
        DEFAULT(0), LEGACY_TYPE_1(1), LEGACY_TYPE_2(2), LEGACY_TYPE_3(3);

        /**
         * A name that matches no constant makes valueOf throw IllegalArgumentException here, while
         * vanilla's codec returns a decode error.
         */
        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(
            s -> valueOf(s.toUpperCase(Locale.ROOT)), m -> m.name().toLowerCase(Locale.ROOT));

        private final int variant;

        FrequencyReductionMethod(int variant) {
            this.variant = variant;
        }

        public boolean shouldGenerate(long seed, int salt, int x, int z, float frequency) {
            // Every variant here rolls one nextFloat from a single seed formula that differs only
            // by the variant term, while vanilla gives each method its own reducer, so which
            // chunks pass does not match vanilla.
            Random random = new Random(seed + salt + x * 341873128712L + z * 132897987541L + variant * 0x5DEECE66DL);
            return random.nextFloat() < frequency;
        }
    }

    /** Keeps this set's structures a number of chunks away from another set's. */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        public static final Codec<ExclusionZone> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            StructureSet.CODEC.fieldOf("other_set").forGetter(ExclusionZone::otherSet),
            Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount)
        ).apply(i, ExclusionZone::new));

        boolean isPlacementForbidden(ChunkGeneratorStructureState state, int x, int z) {
            return state.hasStructureChunkInRange(otherSet, x, z, chunkCount);
        }
    }

    /** Vec3i as a list of three ints. */
    private static final class Vec3iCodec {
        /**
         * Accepts any ints with no range limit, and a list shorter than three throws from get
         * rather than failing the decode, unlike vanilla, which keeps each coordinate within 16 of
         * zero.
         */
        static final Codec<Vec3i> CODEC = Codec.INT.listOf().xmap(
            l -> new Vec3i(l.get(0), l.get(1), l.get(2)), v -> java.util.List.of(v.getX(), v.getY(), v.getZ()));
    }

}
