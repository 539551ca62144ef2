// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement, each with a weight. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
        StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
        StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement)
    ).apply(i, StructureSet::new));
    public static final Codec<Holder<StructureSet>> CODEC = RegistryFileCodec.create(Registries.STRUCTURE_SET, DIRECT_CODEC);

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        /**
         * Structure.DIRECT_CODEC in this stub always fails, so only registry references decode
         * here, while vanilla also accepts inline structures.
         */
        public static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Structure.CODEC.fieldOf("structure").forGetter(StructureSelectionEntry::structure),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSelectionEntry::weight)
        ).apply(i, StructureSelectionEntry::new));
    }
}
