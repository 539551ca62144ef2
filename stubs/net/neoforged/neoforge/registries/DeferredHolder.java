// Stand-in of NeoForge for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry that is filled when its registry fires registration. */
public class DeferredHolder<R, T extends R> {
    private final ResourceKey<R> key;
    private T value;

    DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    void bind(R registered) { this.value = (T) registered; }

    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    public boolean isBound() { return value != null; }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @SuppressWarnings("unchecked")
    ResourceKey<? extends Registry<R>> registryKey() {
        return (ResourceKey<? extends Registry<R>>) (Object) ResourceKey.createRegistryKey(key.registry());
    }
}
