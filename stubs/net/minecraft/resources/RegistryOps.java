// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/** Ops that also carry the registries, so codecs can read references such as "minecraft:overworld". */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        super(delegate);
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return lookup.<E>lookup(key).map(l -> l);
    }

    /** A field that reads nothing and hands over the registry's getter from the ops. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        return new MapCodec<HolderGetter<E>>() {
            @Override public <X> DataResult<HolderGetter<E>> decode(DynamicOps<X> ops, MapLike<X> input) {
                if (!(ops instanceof RegistryOps<X> r)) return DataResult.error(() -> "Not a registry ops");
                return r.<E>getter(key).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key.location()));
            }

            @Override public <X> RecordBuilder<X> encode(HolderGetter<E> input, DynamicOps<X> ops, RecordBuilder<X> prefix) {
                return prefix;
            }
        }.forGetter(o -> null);
    }
}
