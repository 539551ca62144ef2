// Stand-in of NeoForge for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/** Entries of one registry under a namespace, registered when the mod bus fires registration. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(
            ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name)));
        // Unlike NeoForge, which throws on a repeated name or on a call after registration has
        // fired, this stub checks neither and just adds another entry.
        entries.put(holder, supplier);
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    public java.util.Collection<DeferredHolder<T, ? extends T>> getEntries() { return entries.keySet(); }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        MappedRegistry<T> registry = (MappedRegistry<T>) event.getRegistry();
        for (var e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getKey(), value);
            ((DeferredHolder<T, T>) e.getKey()).bind(value);
        }
    }
}
