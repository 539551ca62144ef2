// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

/** A kind of structure placement: it names the codec of its placements. */
public interface StructurePlacementType<SP extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = () -> RandomSpreadStructurePlacement.CODEC;

    MapCodec<SP> codec();
}
