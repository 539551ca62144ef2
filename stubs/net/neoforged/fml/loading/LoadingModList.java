// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml.loading;

import java.util.LinkedHashSet;
import java.util.Set;

/** The mod files the loader found, by mod id. */
public final class LoadingModList {
    private static LoadingModList instance = new LoadingModList(Set.of());

    private final Set<String> modIds;

    private LoadingModList(Set<String> modIds) {
        this.modIds = new LinkedHashSet<>(modIds);
    }

    public static LoadingModList get() { return instance; }

    /** Set by the loader from the mod files it found. */
    public static void of(Set<String> modIds) { instance = new LoadingModList(modIds); }

    /** The mod's file info, or null when no such mod is installed. */
    public ModFileInfo getModFileById(String modId) { return modIds.contains(modId) ? new ModFileInfo(modId) : null; }

    public record ModFileInfo(String modId) {}
}
