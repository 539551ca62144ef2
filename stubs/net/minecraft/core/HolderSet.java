// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** A list of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> list();

    default Stream<Holder<T>> stream() { return list().stream(); }

    default int size() { return list().size(); }

    default boolean contains(Holder<T> holder) { return list().contains(holder); }

    @Override default Iterator<Holder<T>> iterator() { return list().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return () -> copy;
    }
}
