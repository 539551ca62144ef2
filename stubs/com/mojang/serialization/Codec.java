// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads a value of type A from a serialized form T and writes it back, for any {@link DynamicOps}.
 * Implement decode and encode; everything else is built on them.
 */
public interface Codec<A> {
    /** Reads a value from input; the pair's second part is what is left of input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes input; prefix is normally ops.empty() (a map codec adds its fields to a map). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    Codec<String> STRING = new PrimitiveCodec<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };

    Codec<Boolean> BOOL = new PrimitiveCodec<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };

    Codec<Integer> INT = new PrimitiveCodec<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    };

    Codec<Long> LONG = new PrimitiveCodec<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    };

    Codec<Float> FLOAT = new PrimitiveCodec<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    };

    Codec<Double> DOUBLE = new PrimitiveCodec<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    };

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(v -> checkRange(v, min, max), v -> checkRange(v, min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.flatXmap(v -> checkRange(v, min, max), v -> checkRange(v, min, max));
    }

    private static <N extends Comparable<N>> DataResult<N> checkRange(N value, N min, N max) {
        return value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ";" + max
                        + "]");
    }

    /** The field name of a map, holding a value of this codec. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops,
                                               RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }
        };
    }

    /** A field that may be missing (or null): then it decodes to empty; empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null || value.equals(ops.empty())
                        ? DataResult.success(Optional.empty())
                        : self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops,
                                               RecordBuilder<T> prefix) {
                return input.map(a -> prefix.add(name, self.encodeStart(ops, a))).orElse(prefix);
            }
        };
    }

    /** A field that may be missing: then it decodes to defaultValue, which is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> a = self.parse(ops, element);
                        // The first element that fails ends decoding with only its message, and
                        // the elements read so far are dropped. DataFixerUpper's list codec
                        // instead goes on through the list and keeps the successful elements as a
                        // partial result.
                        if (a.isError()) return DataResult.error(a.error().orElseThrow()::message);
                        out.add(a.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Collections.unmodifiableList(out), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> t = self.encodeStart(ops, a);
                    if (t.isError()) return t;
                    out.add(t.getOrThrow());
                }
                // In this stub, only ops.empty() is accepted as a prefix. DataFixerUpper builds
                // lists through a list builder that merges the elements into a list prefix instead
                // of failing.
                return prefix.equals(ops.empty())
                        ? DataResult.success(ops.createList(out.stream()))
                        : DataResult.error(() -> "Cannot write a list into " + prefix);
            }
        };
    }

    /** A map object with keys of keyCodec (a string codec) and values of valueCodec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries::iterator) {
                        DataResult<K> k = keyCodec.parse(ops, e.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, e.getSecond());
                        // The first key or value that fails ends decoding with no partial map.
                        // DataFixerUpper's map codec keeps the entries that did decode as a
                        // partial result.
                        if (k.isError()) return DataResult.error(k.error().orElseThrow()::message);
                        if (v.isError()) return DataResult.error(v.error().orElseThrow()::message);
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(
                            Collections.unmodifiableMap(out), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> out = new RecordBuilder<>(ops);
                input.forEach((k, v) ->
                        out.add(keyCodec.encodeStart(ops, k), valueCodec.encodeStart(ops, v)));
                return out.build(prefix);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to,
                              Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)),
                s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** Like xmap, but either direction may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p ->
                        to.apply(p.getFirst()).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    /**
     * A map holding a key of this codec under typeKey, beside the fields of the value's own map
     * codec: {@code type} gives the key of a value, {@code codec} the map codec for a key.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T key = input.get(typeKey);
                if (key == null) {
                    return DataResult.error(() -> "No key " + typeKey + " in " + input);
                }
                return self.parse(ops, key)
                        .flatMap(k -> codec.apply(k).decode(ops, input).map(e -> (E) e));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops,
                                               RecordBuilder<T> prefix) {
                A key = type.apply(input);
                prefix.add(typeKey, self.encodeStart(ops, key));
                return ((MapCodec<E>) codec.apply(key)).encode(input, ops, prefix);
            }
        }.codec();
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /**
     * This is the same as dispatch in this stub. DataFixerUpper's version differs only in marking
     * its results with a stable lifecycle, and these stubs have no lifecycles.
     */
    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type,
                                        Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /** Always decodes to value; writes an empty map. */
    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }

    /** A codec made on first use, for codecs that refer to themselves or to later constants. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> codec() {
                if (codec == null) codec = supplier.get();
                return codec;
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return codec().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return codec().encode(input, ops, prefix);
            }
        };
    }
}
