// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries of one kind by id. The one implementation is {@link MappedRegistry}. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The entry, or null (a defaulted registry answers its default). */
    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    boolean containsKey(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Stream<Holder.Reference<T>> holders();

    HolderLookup.RegistryLookup<T> asLookup();

    /** The holder of a registered value, or a direct holder. */
    default Holder<T> wrapAsHolder(T value) {
        return getResourceKey(value).<Holder<T>>flatMap(this::getHolder).orElseGet(() -> Holder.direct(value));
    }

    /** Reads and writes an entry by its id. */
    default Codec<T> byNameCodec() {
        Registry<T> self = this;
        return new Codec<>() {
            @Override public <O> DataResult<Pair<T, O>> decode(DynamicOps<O> ops, O input) {
                return ResourceLocation.CODEC.decode(ops, input).flatMap(p -> {
                    T value = self.get(p.getFirst());
                    return value == null || !self.containsKey(p.getFirst())
                        ? DataResult.error(() -> "Unknown registry key in " + self.key().location() + ": " + p.getFirst())
                        : DataResult.success(Pair.of(value, p.getSecond()));
                });
            }

            @Override public <O> DataResult<O> encode(T value, DynamicOps<O> ops, O prefix) {
                ResourceLocation id = self.getKey(value);
                return id == null ? DataResult.error(() -> "Unknown registry element in " + self.key().location() + ": " + value)
                    : ResourceLocation.CODEC.encode(id, ops, prefix);
            }
        };
    }

    /**
     * This works at any time in this stub, because its registries never freeze; Minecraft throws
     * when a registry is written after it has been frozen.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }
}
