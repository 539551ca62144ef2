// Stand-in of NeoForge for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod buses on the client, for the mods to give their world presets a Customize screen. */
public class RegisterPresetEditorsEvent extends Event implements IModBusEvent {
    private final Map<ResourceKey<WorldPreset>, PresetEditor> editors = new LinkedHashMap<>();

    public RegisterPresetEditorsEvent() {}

    /** Registers the editor of a preset; one editor per preset. */
    public void register(ResourceKey<WorldPreset> key, PresetEditor editor) {
        if (editors.putIfAbsent(key, editor) != null)
            throw new IllegalStateException("Duplicate preset editor for " + key.location());
    }

    /** The editors registered so far, by preset. */
    public Map<ResourceKey<WorldPreset>, PresetEditor> getEditors() {
        return Collections.unmodifiableMap(editors);
    }
}
