// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The mods that were loaded. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
}
