// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry in registration order; with a default id, unknown ids answer the default value. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Registers (or replaces) the value under the key. */
    public Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        // Registering an id that is already present replaces its value in this stub; Minecraft's
        // registry throws on a duplicate key instead.
        Holder.Reference<T> ref = byId.computeIfAbsent(entry.location(), k -> new Holder.Reference<>(entry, null));
        ref.bindValue(value);
        byValue.put(value, ref);
        return ref;
    }

    /** Adds the tag to the entry with that id, if it is registered. */
    public void bindTag(TagKey<T> tag, ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref != null) ref.bindTag(tag);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override public T get(ResourceKey<T> entry) { return get(entry.location()); }

    /**
     * An unregistered value gives null here even when a default id is set, whereas Minecraft's
     * defaulted registry answers its default id.
     */
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override public Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byId.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return holders().map(h -> new AbstractMap.SimpleImmutableEntry<>(h.key(), h.value()))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entry) {
        return Optional.ofNullable(byId.get(entry.location()));
    }

    @Override public Stream<Holder.Reference<T>> holders() {
        return byId.values().stream().filter(Holder::isBound);
    }

    @Override public Iterator<T> iterator() { return holders().map(Holder::value).iterator(); }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }

            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
                return Optional.ofNullable(self.byId.get(entry.location()));
            }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
