// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Collects the fields of a map being encoded; {@link #build} makes the map or the first error. */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final List<Pair<T, T>> entries = new ArrayList<>();
    private Supplier<String> error;   // the first error seen, or null

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }

    public DynamicOps<T> ops() { return ops; }

    public RecordBuilder<T> add(String key, T value) {
        entries.add(Pair.of(ops.createString(key), value));
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        withErrorsFrom(value);
        value.result().ifPresent(v -> add(key, v));
        return this;
    }

    public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
        withErrorsFrom(key).withErrorsFrom(value);
        key.result().ifPresent(k -> value.result().ifPresent(v -> entries.add(Pair.of(k, v))));
        return this;
    }

    /** Makes build() fail if result is an error. */
    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        if (error == null) result.error().ifPresent(e -> error = e::message);
        return this;
    }

    /** The collected fields added to prefix (empty() or a map). */
    public DataResult<T> build(T prefix) {
        if (error != null) return DataResult.error(error);
        DataResult<Stream<Pair<T, T>>> start = prefix.equals(ops.empty())
                ? DataResult.success(Stream.empty()) : ops.getMapValues(prefix);
        return start.map(old -> ops.createMap(Stream.concat(old, entries.stream())));
    }
}
