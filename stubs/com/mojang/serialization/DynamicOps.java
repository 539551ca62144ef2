// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes one serialized form T (e.g. JSON, see {@link JsonOps}). */
public interface DynamicOps<T> {
    /** The "nothing" value: a missing value, and the prefix that encoding starts from. */
    T empty();

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    T createNumeric(Number value);

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    T createBoolean(boolean value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    /** A map; keys are strings made with createString. */
    T createMap(Stream<Pair<T, T>> entries);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    DataResult<MapLike<T>> getMap(T input);

    /** A copy of map (a map or empty()) with key set to value. */
    DataResult<T> mergeToMap(T map, T key, T value);
}
