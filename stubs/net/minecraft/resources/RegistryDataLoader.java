// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Loads the data packs on the class path (every {@code data/<namespace>/...} folder) into the
 * registries: each JSON file under a registry's folder is decoded with that registry's codec,
 * then each tag file under {@code tags/<folder>} tags the listed entries.
 */
public final class RegistryDataLoader {
    private record Loadable<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {}

    private static final List<Loadable<?>> LOADABLE = List.of(
        new Loadable<>(Registries.BIOME, Biome.DIRECT_CODEC),
        new Loadable<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC),
        new Loadable<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC),
        new Loadable<>(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC),
        new Loadable<>(Registries.WORLD_PRESET, WorldPreset.DIRECT_CODEC));

    private RegistryDataLoader() {}

    /** Loads every data pack of the class loader into the registries; a file that fails to decode is an error. */
    public static void load(RegistryAccess registries, ClassLoader loader) {
        Map<String, JsonElement> files = readAll(loader);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (Loadable<?> l : LOADABLE) loadInto(registries, ops, files, l);
        for (Loadable<?> l : LOADABLE) tag(registries.registryOrThrow(l.key()), files);
    }

    private static <T> void loadInto(RegistryAccess registries, RegistryOps<JsonElement> ops,
                                     Map<String, JsonElement> files, Loadable<T> l) {
        MappedRegistry<T> registry = (MappedRegistry<T>) registries.registryOrThrow(l.key());
        String dir = l.key().location().getPath();
        for (var e : files.entrySet()) {
            ResourceLocation id = idIn(e.getKey(), dir);
            if (id == null) continue;
            // A file that fails to decode throws at once here; Minecraft's loader gathers the
            // errors of all files and reports them together.
            T value = l.codec().parse(ops, e.getValue())
                .getOrThrow(msg -> new IllegalStateException("Failed to load " + e.getKey() + ": " + msg));
            registry.register(ResourceKey.create(l.key(), id), value);
        }
    }

    private static <T> void tag(Registry<T> registry, Map<String, JsonElement> files) {
        String dir = "tags/" + registry.key().location().getPath();
        for (var e : files.entrySet()) {
            ResourceLocation id = idIn(e.getKey(), dir);
            if (id == null) continue;
            TagKey<T> tag = TagKey.create(registry.key(), id);
            // Each value is read as a bare entry id; vanilla tag files may also list #-prefixed
            // tag references or objects with a required flag, and either makes this line throw.
            for (JsonElement v : e.getValue().getAsJsonObject().getAsJsonArray("values"))
                ((MappedRegistry<T>) registry).bindTag(tag, ResourceLocation.parse(v.getAsString()));
        }
    }

    /** "data/ns/dir/name.json" gives ns:name when the middle is exactly dir, else null. */
    private static ResourceLocation idIn(String path, String dir) {
        String[] p = path.split("/", 3);
        if (p.length < 3 || !p[2].startsWith(dir + "/") || !p[2].endsWith(".json")) return null;
        String name = p[2].substring(dir.length() + 1, p[2].length() - 5);
        return ResourceLocation.fromNamespaceAndPath(p[1], name);
    }

    /** Every JSON file under data/ on the class path, by its path from "data/". */
    private static Map<String, JsonElement> readAll(ClassLoader loader) {
        Map<String, JsonElement> out = new TreeMap<>();
        try {
            for (URL url : Collections.list(loader.getResources("data"))) {
                Path root;
                FileSystem fs = null;
                if (url.getProtocol().equals("jar")) {
                    fs = FileSystems.newFileSystem(url.toURI(), Map.of());
                    root = fs.getPath("data");
                } else {
                    root = Path.of(url.toURI());
                }
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".json"))::iterator) {
                        try (InputStream in = Files.newInputStream(f)) {
                            out.put("data/" + root.relativize(f).toString().replace('\\', '/'),
                                JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                        }
                    }
                } finally {
                    if (fs != null) fs.close();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
