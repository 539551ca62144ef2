// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** A registry entry written as its id, or the entry itself inline. */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registry;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registry, Codec<E> elementCodec) {
        this.registry = registry;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registry, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registry, elementCodec);
    }

    @Override public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        if (ops instanceof RegistryOps<T> r && ops.getStringValue(input).result().isPresent()) {
            return ResourceLocation.CODEC.decode(ops, input).flatMap(p -> r.<E>getter(registry)
                .map(g -> g.get(ResourceKey.create(registry, p.getFirst()))
                    .<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, p.getSecond())))
                    .orElseGet(() -> DataResult.error(() -> "Failed to get element " + p.getFirst())))
                .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + registry.location())));
        }
        return elementCodec.decode(ops, input).map(p -> Pair.of(Holder.direct(p.getFirst()), p.getSecond()));
    }

    @Override public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        // Minecraft first checks that the holder belongs to the ops' registries and fails if it
        // does not; this stub skips that check and writes any keyed holder as its id.
        if (ops instanceof RegistryOps<T> && input.unwrapKey().isPresent())
            return ResourceLocation.CODEC.encode(input.unwrapKey().get().location(), ops, prefix);
        return elementCodec.encode(input.value(), ops, prefix);
    }
}
