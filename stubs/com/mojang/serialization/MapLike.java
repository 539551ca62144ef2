// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

/** A map read from serialized data (see {@link DynamicOps#getMap}). */
public interface MapLike<T> {
    /** The value under the key, or null if there is none. */
    T get(String key);

    Stream<Pair<T, T>> entries();
}
