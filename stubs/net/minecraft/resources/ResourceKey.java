// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** An id within a registry: the registry's own id plus the entry's location. */
public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT, location);
    }

    public ResourceLocation location() { return location; }

    public ResourceLocation registry() { return registry; }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registry.equals(registryKey.location);
    }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }

    /**
     * Minecraft interns keys and compares them by identity; this stub compares registry and
     * location instead, which matches for keys built from equal parts.
     */
    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
    }

    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
}
