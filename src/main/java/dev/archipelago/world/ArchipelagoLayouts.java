/*
 * Keeps layouts by world seed in a concurrent map and remembers the last one registered.
 * Registering a seed again replaces its entry. get returns null for unknown seeds, and latest is
 * null until the first register.
 */
package dev.archipelago.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Shared registry mapping world seeds to their layouts. */
public final class ArchipelagoLayouts {
    private ArchipelagoLayouts() {
    }

    private static final Map<Long, ArchipelagoLayout> BY_SEED = new ConcurrentHashMap<>();
    private static volatile ArchipelagoLayout latest;

    public static void register(long seed, ArchipelagoLayout layout) {
        BY_SEED.put(seed, layout);
        latest = layout;
    }

    public static ArchipelagoLayout get(long seed) {
        return BY_SEED.get(seed);
    }

    /** The most recently registered layout. */
    public static ArchipelagoLayout latest() {
        return latest;
    }
}
