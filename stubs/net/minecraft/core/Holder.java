// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, either held directly or as a registry entry with a key and tags. */
public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(TagKey<T> tag) { return false; }
    }

    /** A registry entry; unbound while its registry has no value for the key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        public void bindValue(T value) { this.value = value; }

        /**
         * Tags only accumulate in this stub; in Minecraft a reference is given its whole tag set
         * at once, replacing the previous set.
         */
        public void bindTag(TagKey<T> tag) { tags.add(tag); }

        @Override public boolean isBound() { return value != null; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }

        @Override public String toString() { return "Reference{" + key + "}"; }
    }
}
