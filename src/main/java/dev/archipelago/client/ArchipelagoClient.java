/*
 * Client-side hook that opens the mod's settings screen from the world-creation preset editor.
 * When the selected overworld generator is ArchipelagoChunkGenerator, the editor gathers four
 * lists from the context's worldgen registries: structure sets to tune, structures to add, modded
 * biomes and excludable land biomes. It hands them to ArchipelagoSettingsScreen along with seed
 * accessors and a callback that swaps in a new generator built from the edited config. Each list
 * builder catches RuntimeException, so broken or missing registry data shortens a list instead of
 * stopping the screen from opening.
 */
package dev.archipelago.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.archipelago.ArchipelagoMod;
import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ModBiomes;
import dev.archipelago.world.StructureTuning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;

/** Client registration of the extended preset settings. */
@EventBusSubscriber(modid = ArchipelagoMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArchipelagoClient {

    /**
     * The key is archipelago_world:archipelago, and the editor below is attached only to the
     * preset with this id.
     */
    private static final ResourceKey<WorldPreset> PRESET = ResourceKey.create(
            Registries.WORLD_PRESET, ResourceLocation.fromNamespaceAndPath(ArchipelagoMod.MOD_ID, "archipelago"));

    private ArchipelagoClient() {}

    /** Structure sets from the registry for the structure panel in settings. */
    private static List<ArchipelagoSettingsScreen.StructInfo> structureList(WorldCreationContext context) {
        List<ArchipelagoSettingsScreen.StructInfo> out = new ArrayList<>();
        // If ops cannot be built it stays null, and every entry is then listed with an unknown
        // (null) frequency.
        RegistryOps<JsonElement> ops = null;
        try { ops = RegistryOps.create(JsonOps.INSTANCE, context.worldgenLoadContext()); }
        catch (RuntimeException ignored) { /* no ops — frequencies stay unknown */ }
        try {
            for (var entry : context.worldgenLoadContext().registryOrThrow(Registries.STRUCTURE_SET).entrySet()) {
                try {
                    ResourceLocation id = entry.getKey().location();
                    StructureSet set = entry.getValue();
                    if (id.getNamespace().equals(ArchipelagoMod.MOD_ID)) continue; // our own sets
                    if (id.toString().equals("minecraft:villages") || id.toString().equals("minecraft:strongholds")) continue; // villages and strongholds
                    // A set is skipped when any one of its structures is recognised by
                    // ArchipelagoChunkGenerator.kindOf, even if the others are not.
                    boolean ours = false;
                    for (StructureSet.StructureSelectionEntry e : set.structures()) {
                        String sid = e.structure().unwrapKey().map(k -> k.location().toString()).orElse("");
                        if (ArchipelagoChunkGenerator.kindOf(sid) != null) ours = true;
                    }
                    if (ours) continue; // sets holding structures the generator handles itself
                    Set<String> biomes = new HashSet<>();
                    // If reading any structure's biomes throws, the set gets null for biomes, so
                    // the screen sees them as unknown rather than as a partial set.
                    boolean known = true;
                    for (StructureSet.StructureSelectionEntry e : set.structures()) {
                        try {
                            for (Holder<Biome> b : e.structure().value().biomes())
                                b.unwrapKey().ifPresent(k -> biomes.add(k.location().toString()));
                        } catch (RuntimeException noKey) {
                            known = false; // biomes unknown
                        }
                    }
                    // The scalable flag and the frequency are worked out per set while the list is
                    // built, not later when the screen uses them.
                    out.add(new ArchipelagoSettingsScreen.StructInfo(
                            id.toString(), StructureTuning.scalable(set), set, known ? biomes : null,
                            ops == null ? null : frequencyOf(set, ops)));
                } catch (RuntimeException badSet) {
                    // One broken structure set must not hide the rest
                    // of the list — skip it instead of dropping the whole panel.
                }
            }
        } catch (RuntimeException registryMissing) {
            // This early return also skips the sort below, so a list cut short here keeps registry
            // order.
            return out; // worldgen registry not available — return what was gathered so far
        }
        out.sort(Comparator.comparing(ArchipelagoSettingsScreen.StructInfo::id));
        return out;
    }

    /** Read a set's frequency / method / salt by encoding its placement to JSON. */
    private static ArchipelagoSettingsScreen.Freq frequencyOf(StructureSet set,
                                                              DynamicOps<JsonElement> ops) {
        try {
            // An encoding error yields an empty result, which becomes null here.
            JsonElement json = StructurePlacement.CODEC.encodeStart(ops, set.placement())
                    .result().orElse(null);
            if (json == null || !json.isJsonObject()) return null;
            JsonObject o = json.getAsJsonObject();
            // Missing fields fall back to frequency 1, method default and salt 0.
            float freq = o.has("frequency") ? o.get("frequency").getAsFloat() : 1f;
            String method = o.has("frequency_reduction_method")
                    ? o.get("frequency_reduction_method").getAsString() : "default";
            int salt = o.has("salt") ? o.get("salt").getAsInt() : 0;
            // The JSON name is upper-cased to match the enum constant, for example legacy_type_1
            // becomes LEGACY_TYPE_1. A name with no matching constant throws
            // IllegalArgumentException, which the catch below turns into null.
            return new ArchipelagoSettingsScreen.Freq(
                    StructurePlacement.FrequencyReductionMethod.valueOf(method.toUpperCase(Locale.ROOT)),
                    freq, salt);
        } catch (RuntimeException odd) {
            // Any other parse failure, such as a non-numeric frequency, also yields null, so the
            // entry shows no frequency.
            return null;
        }
    }

    /** Structures from other namespaces that can be added to a biome. */
    private static List<ArchipelagoSettingsScreen.AddInfo> addableList(WorldCreationContext context) {
        // The map is keyed by structure id in a TreeMap, so the list comes out sorted by id with
        // each structure appearing once. The first set that names a structure supplies its biomes.
        Map<String, ArchipelagoSettingsScreen.AddInfo> out = new TreeMap<>();
        try {
            for (var entry : context.worldgenLoadContext().registryOrThrow(Registries.STRUCTURE_SET).entrySet()) {
                try {
                    // Unlike structureList, only this mod's own sets are skipped here, so vanilla
                    // villages, strongholds and structures handled by the generator stay in this
                    // list.
                    if (entry.getKey().location().getNamespace().equals(ArchipelagoMod.MOD_ID)) continue;
                    for (StructureSet.StructureSelectionEntry e : entry.getValue().structures()) {
                        String sid = e.structure().unwrapKey().map(k -> k.location().toString()).orElse("");
                        // Structures without a registry key are skipped, as are ones already seen
                        // in an earlier set.
                        if (sid.isEmpty() || out.containsKey(sid)) continue;
                        Set<String> biomes = new HashSet<>();
                        boolean known = true;
                        try {
                            for (Holder<Biome> b : e.structure().value().biomes())
                                b.unwrapKey().ifPresent(k -> biomes.add(k.location().toString()));
                        } catch (RuntimeException noKey) {
                            known = false;
                        }
                        // Biomes are null when the structure's biome list could not be read.
                        out.put(sid, new ArchipelagoSettingsScreen.AddInfo(sid, known ? biomes : null));
                    }
                } catch (RuntimeException badSet) { /* skip one broken set, keep the rest */ }
            }
        } catch (RuntimeException registryMissing) { /* keep what was gathered */ }
        return new ArrayList<>(out.values());
    }

    /** Biomes of other mods: land biomes first, then cave/water ones. */
    private static List<String> modBiomeList(WorldCreationContext context) {
        // The TreeSets sort and deduplicate ids, and land entries are returned before special
        // ones.
        Set<String> land = new TreeSet<>();
        Set<String> special = new TreeSet<>();
        try {
            for (var entry : context.worldgenLoadContext().registryOrThrow(Registries.BIOME).entrySet()) {
                ResourceLocation id = entry.getKey().location();
                String ns = id.getNamespace();
                String path = id.getPath();
                if (ns.equals("minecraft") || ns.equals(ArchipelagoMod.MOD_ID)) continue; // vanilla and our own biomes are skipped
                if (ModBiomes.isTechnical(id.toString())) continue;
                // All filters are substring tests on the path and run before the split below, so
                // for instance mymod:void_forest is dropped rather than listed as land.
                if (path.contains("underwater") || path.contains("void")) continue;
                if (path.contains("nether") || path.startsWith("end_")) continue; // modded Nether/End biomes
                if (path.contains("abyss") || path.contains("skylands")) continue;
                // Paths naming a cave, ocean, river, lake or beach go to the second group, so
                // mymod:coral_beach lands there and mymod:maple_forest in the first.
                boolean sp = path.contains("cave") || path.contains("ocean") || path.contains("river")
                        || path.contains("lake") || path.contains("beach");
                (sp ? special : land).add(id.toString());
            }
        } catch (RuntimeException ignored) { /* biome registry not available — empty list */ }
        List<String> out = new ArrayList<>(land);
        out.addAll(special);
        return out;
    }

    /** Vanilla and mod land biomes the player may exclude from islands. */
    private static List<String> exclList(WorldCreationContext context) {
        Set<String> vanilla = new TreeSet<>();
        Set<String> mods = new TreeSet<>();
        try {
            for (var entry : context.worldgenLoadContext().registryOrThrow(Registries.BIOME).entrySet()) {
                ResourceLocation id = entry.getKey().location();
                String ns = id.getNamespace();
                String path = id.getPath();
                if (ns.equals(ArchipelagoMod.MOD_ID)) continue;        // our biomes — not listed
                if (ModBiomes.isTechnical(id.toString())) continue;    // technical, never used
                // Water and shore biomes are left out entirely here, whereas modBiomeList keeps
                // them in its second group.
                if (path.contains("ocean") || path.contains("river") || path.contains("beach")) continue;
                if (path.contains("cave") || path.contains("nether") || path.startsWith("end_")) continue;
                if (path.equals("the_end") || path.equals("the_void") || path.contains("void") || path.contains("deep_dark")) continue;
                if (path.contains("dripstone") || path.contains("basalt") || path.contains("soul_sand")
                        || path.contains("crimson") || path.contains("warped") || path.contains("underwater")) continue;
                if (path.contains("abyss") || path.contains("skylands") || path.equals("small_end_islands")) continue;
                (ns.equals("minecraft") ? vanilla : mods).add(id.toString());
            }
        } catch (RuntimeException ignored) { /* registry not available — empty list */ }
        List<String> out = new ArrayList<>(vanilla);
        out.addAll(mods);
        return out;
    }

    @SubscribeEvent
    public static void onRegisterEditors(RegisterPresetEditorsEvent event) {
        // The factory receives the create-world screen as parent along with the current creation
        // context, and the four lists are gathered again each time the editor opens.
        event.register(PRESET, (parent, context) -> {
            ChunkGenerator current = context.selectedDimensions().overworld();
            if (current instanceof ArchipelagoChunkGenerator arc) {
                return new ArchipelagoSettingsScreen(
                        parent, arc.cfg(), structureList(context), addableList(context),
                        modBiomeList(context), exclList(context),
                        () -> parent.getUiState().getSeed(),
                        seed -> parent.getUiState().setSeed(seed),
                        cfg -> parent.getUiState().updateDimensions((registryAccess, dimensions) ->
                                dimensions.replaceOverworldGenerator(registryAccess,
                                        new ArchipelagoChunkGenerator(
                                                arc.getBiomeSource(), arc.generatorSettings(), cfg))));
            }
            return parent; // not our generator — stay on the parent screen
        });
    }
}
