// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** A loaded mod: its id, display name, event bus and registered configs. */
public class ModContainer {
    private final String modId;
    private final String displayName;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName, IEventBus eventBus) {
        this.modId = modId;
        this.displayName = displayName;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public List<ModConfig> getConfigs() { return configs; }

    public ModInfo getModInfo() { return new ModInfo(displayName); }

    /** What the mod's metadata says of it. */
    public record ModInfo(String getDisplayName) {}
}
