/*
 * Decides structure chunks from the archipelago layout for the level seed instead of from a random
 * spread. Landmark kinds ask the layout for a landmark in the chunk and compare its volcano flag.
 * Village and fortress kinds take block sites from sites and match them by chunk. The codec keeps
 * the base placement fields and adds the kind string.
 */
package dev.archipelago.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.archipelago.ModRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Ставит деревни, крепость и постройки архипелага ровно в те чанки, которые
 * задаёт раскладка архипелага.
 */
public class FixedPlacement extends StructurePlacement {
    /**
     * The base placement fields come first and kind comes last, which matches the constructor's
     * parameter order used by apply.
     */
    public static final MapCodec<FixedPlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
        placementCodec(i).and(
            Codec.STRING.fieldOf("kind").forGetter(p -> p.kind)
        ).apply(i, FixedPlacement::new));

    private final String kind;   //   village | fortress | landmark | landmark_volcano

    public FixedPlacement(Vec3i locateOffset, FrequencyReductionMethod m, float frequency,
                          int salt, Optional<ExclusionZone> ez, String kind) {
        super(locateOffset, m, frequency, salt, ez);
        this.kind = kind;
    }

    /** Блочные координаты мест для деревень или крепости. */
    public static List<int[]> sites(ArchipelagoLayout layout, String kind) {
        // Any kind other than village or fortress, including both landmark kinds, yields an empty
        // list; isPlacementChunk handles landmarks before it calls this method.
        List<int[]> out = new ArrayList<>();
        if ("village".equals(kind)) {
            for (double[] v : layout.villageSites())
                out.add(new int[]{(int)Math.round(v[0]), (int)Math.round(v[1])});   //   x,z
        } else if ("fortress".equals(kind)) {
            ArchipelagoLayout.Island f = layout.fortressIsland();
            // If the layout has no fortress island, the list stays empty and no chunk qualifies.
            if (f != null) out.add(new int[]{(int)Math.round(f.cx), (int)Math.round(f.cz)});
        }
        return out;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ArchipelagoLayout layout = ArchipelagoLayouts.get(state.getLevelSeed());
        // Without a layout for this seed, the structure is never placed.
        if (layout == null) return false;
        //   Постройки: обычная и вулканическая различаются по kind.
        if (kind.equals("landmark") || kind.equals("landmark_volcano")) {
            ArchipelagoLayout.Landmark l = layout.landmarkAtChunk(chunkX, chunkZ);
            // A volcanic landmark matches only kind landmark_volcano, and an ordinary one matches
            // only kind landmark.
            return l != null && l.volcano() == kind.equals("landmark_volcano");
        }
        // floorDiv rounds toward negative infinity, so block x = -5 falls in chunk -1 rather than
        // chunk 0.
        for (int[] s : sites(layout, kind))
            if (Math.floorDiv(s[0], 16) == chunkX && Math.floorDiv(s[1], 16) == chunkZ) return true;
        return false;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModRegistry.FIXED_PLACEMENT.get();
    }
}
