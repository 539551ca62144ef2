// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.data.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Vanilla's worldgen content that the mod's code and data name: biomes, the structures and
 * structure sets of villages, the stronghold, the landmarks and the sea/underground structures,
 * and the noise settings. Data packs are loaded on top of these registries.
 */
public final class VanillaRegistries {
    private static final String[] BIOMES = {"badlands", "bamboo_jungle", "beach", "birch_forest", "cherry_grove",
        "cold_ocean", "dark_forest", "deep_cold_ocean", "deep_dark", "deep_frozen_ocean", "deep_lukewarm_ocean",
        "deep_ocean", "desert", "dripstone_caves", "eroded_badlands", "flower_forest", "forest", "frozen_ocean",
        "frozen_peaks", "frozen_river", "grove", "ice_spikes", "jagged_peaks", "jungle", "lukewarm_ocean", "lush_caves",
        "mangrove_swamp", "meadow", "mushroom_fields", "ocean", "old_growth_birch_forest", "old_growth_pine_taiga",
        "old_growth_spruce_taiga", "plains", "river", "savanna", "savanna_plateau", "snowy_beach", "snowy_plains",
        "snowy_slopes", "snowy_taiga", "sparse_jungle", "stony_peaks", "stony_shore", "sunflower_plains", "swamp",
        "taiga", "the_void", "warm_ocean", "windswept_forest", "windswept_gravelly_hills", "windswept_hills",
        "windswept_savanna", "wooded_badlands"};

    private VanillaRegistries() {}

    /** Fresh registries holding vanilla's content. */
    public static RegistryAccess create() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        // Each biome gets only a temperature: 0.0 if its id contains "snow" or "frozen", otherwise
        // 0.8. So desert gets 0.8, where Minecraft's desert is 2.0, and ice_spikes gets 0.8, where
        // Minecraft's is 0.0. Nether and end biomes are not registered.
        for (String b : BIOMES) biomes.register(key(Registries.BIOME, b), new Biome(b.contains("snow") || b.contains("frozen") ? 0.0f : 0.8f));
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        MappedRegistry<StructureSet> sets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        MappedRegistry<NoiseGeneratorSettings> noise = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        noise.register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(-64, 384,
            Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), 63));
        // The nether and end settings keep stone as their default block, where Minecraft uses
        // netherrack and end stone. Other vanilla noise settings, such as amplified, are absent.
        noise.register(NoiseGeneratorSettings.NETHER, new NoiseGeneratorSettings(0, 128,
            Blocks.STONE.defaultBlockState(), Blocks.LAVA.defaultBlockState(), 32));
        noise.register(NoiseGeneratorSettings.END, new NoiseGeneratorSettings(0, 128,
            Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), 0));

        // Strongholds use a random spread here, while Minecraft places them in concentric rings.
        // Structures carry only their biome list. Nether and end structures, mineshaft_mesa, and
        // the ocean and nether ruined portals are not registered.
        Holder<StructureSet> villages = set(sets, structures, biomes, "villages", spread(34, 8, 10387312),
            "village_plains:plains,meadow,sunflower_plains", "village_desert:desert", "village_savanna:savanna,savanna_plateau",
            "village_snowy:snowy_plains", "village_taiga:taiga");
        set(sets, structures, biomes, "strongholds", spread(64, 32, 0), "stronghold:" + String.join(",", BIOMES));
        set(sets, structures, biomes, "desert_pyramids", spread(32, 8, 14357617), "desert_pyramid:desert");
        set(sets, structures, biomes, "jungle_temples", spread(32, 8, 14357619), "jungle_pyramid:jungle,bamboo_jungle");
        set(sets, structures, biomes, "igloos", spread(32, 8, 14357618), "igloo:snowy_taiga,snowy_plains,snowy_slopes");
        set(sets, structures, biomes, "swamp_huts", spread(32, 8, 14357620), "swamp_hut:swamp");
        set(sets, structures, biomes, "pillager_outposts", new RandomSpreadStructurePlacement(Vec3i.ZERO,
                StructurePlacement.FrequencyReductionMethod.LEGACY_TYPE_1, 0.2f, 165745296,
                Optional.of(new StructurePlacement.ExclusionZone(villages, 10)), 32, 8, RandomSpreadType.LINEAR),
            "pillager_outpost:plains,desert,savanna,snowy_plains,taiga,meadow,grove,cherry_grove");
        set(sets, structures, biomes, "woodland_mansions", new RandomSpreadStructurePlacement(80, 20, RandomSpreadType.TRIANGULAR, 10387319),
            "mansion:dark_forest");
        set(sets, structures, biomes, "trail_ruins", spread(34, 8, 83469867), "trail_ruins:taiga,snowy_taiga,old_growth_pine_taiga,old_growth_spruce_taiga,old_growth_birch_forest,jungle");
        set(sets, structures, biomes, "ruined_portals", spread(40, 15, 34222645), "ruined_portal:forest,plains,birch_forest,dark_forest",
            "ruined_portal_desert:desert", "ruined_portal_jungle:jungle,bamboo_jungle,sparse_jungle",
            "ruined_portal_swamp:swamp,mangrove_swamp", "ruined_portal_mountain:badlands,windswept_hills,stony_peaks,jagged_peaks");
        set(sets, structures, biomes, "shipwrecks", spread(24, 4, 165745295), "shipwreck:ocean,deep_ocean,cold_ocean,warm_ocean,lukewarm_ocean,frozen_ocean");
        set(sets, structures, biomes, "ocean_ruins", spread(20, 8, 14357621), "ocean_ruin_cold:cold_ocean,frozen_ocean,deep_cold_ocean",
            "ocean_ruin_warm:warm_ocean,lukewarm_ocean,deep_lukewarm_ocean");
        set(sets, structures, biomes, "ocean_monuments", new RandomSpreadStructurePlacement(32, 5, RandomSpreadType.TRIANGULAR, 10387313),
            "monument:deep_ocean,deep_cold_ocean,deep_lukewarm_ocean,deep_frozen_ocean");
        set(sets, structures, biomes, "buried_treasures", new RandomSpreadStructurePlacement(new Vec3i(9, 0, 9),
                StructurePlacement.FrequencyReductionMethod.LEGACY_TYPE_2, 0.01f, 0, Optional.empty(), 1, 0, RandomSpreadType.LINEAR),
            "buried_treasure:beach,snowy_beach");
        set(sets, structures, biomes, "mineshafts", new RandomSpreadStructurePlacement(Vec3i.ZERO,
                StructurePlacement.FrequencyReductionMethod.LEGACY_TYPE_3, 0.004f, 0, Optional.empty(), 1, 0, RandomSpreadType.LINEAR),
            "mineshaft:plains,forest,taiga,desert,savanna,jungle,meadow,birch_forest");
        set(sets, structures, biomes, "ancient_cities", spread(24, 8, 20083232), "ancient_city:deep_dark");
        set(sets, structures, biomes, "trial_chambers", spread(34, 12, 94251327), "trial_chambers:plains,forest,taiga,desert,savanna,jungle");

        // The enchantment and world preset registries stay empty, though Minecraft's hold its
        // enchantments and presets such as flat. Registries such as dimension types are absent.
        return new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, structures, sets, noise,
            new MappedRegistry<Enchantment>(Registries.ENCHANTMENT), new MappedRegistry<WorldPreset>(Registries.WORLD_PRESET)));
    }

    private static RandomSpreadStructurePlacement spread(int spacing, int separation, int salt) {
        return new RandomSpreadStructurePlacement(spacing, separation, RandomSpreadType.LINEAR, salt);
    }

    /** Registers a set; each entry is "structure:biome,biome,...". */
    private static Holder<StructureSet> set(MappedRegistry<StructureSet> sets, MappedRegistry<Structure> structures,
                                            Registry<Biome> biomes, String id, StructurePlacement placement, String... entries) {
        List<StructureSet.StructureSelectionEntry> list = new ArrayList<>();
        for (String e : entries) {
            String[] parts = e.split(":");
            List<Holder<Biome>> in = new ArrayList<>();
            for (String b : parts[1].split(",")) in.add(biomes.getHolderOrThrow(key(Registries.BIOME, b)));
            Holder<Structure> s = structures.register(key(Registries.STRUCTURE, parts[0]), new Structure(HolderSet.direct(in)));
            list.add(new StructureSet.StructureSelectionEntry(s, 1));
        }
        return sets.register(key(Registries.STRUCTURE_SET, id), new StructureSet(list, placement));
    }

    private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, String id) {
        return ResourceKey.create(registry, ResourceLocation.withDefaultNamespace(id));
    }
}
