// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads and writes a value as some fields of a map. Several map codecs can share one map: a
 * record codec's fields, a MapCodec nested in a record, a dispatched value beside its "type".
 */
public abstract class MapCodec<A> {
    /** Reads the value from the fields of input. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Adds the value's fields to prefix and returns it. */
    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops,
                                                RecordBuilder<T> prefix);

    /** A codec for a whole map holding these fields. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map))
                        .map(a -> Pair.of(a, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, new RecordBuilder<>(ops)).build(prefix);
            }
        };
    }

    /** These fields as one field group of a record O (see {@link RecordCodecBuilder}). */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to,
                                Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops,
                                               RecordBuilder<T> prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        };
    }

    /** No fields: decodes to value, writes nothing. */
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops,
                                               RecordBuilder<T> prefix) {
                return prefix;
            }
        };
    }
}
