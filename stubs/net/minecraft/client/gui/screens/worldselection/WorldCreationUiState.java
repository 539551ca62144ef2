// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * The state behind the create-world screen: the context (options, selected dimensions,
 * registries), the chosen world preset and the seed as typed. Every change is told to the
 * listeners.
 */
public class WorldCreationUiState {
    private WorldCreationContext settings;
    private final Optional<ResourceKey<WorldPreset>> preset;
    private String seed;
    private final List<Consumer<WorldCreationUiState>> listeners = new ArrayList<>();

    public WorldCreationUiState(WorldCreationContext settings, Optional<ResourceKey<WorldPreset>> preset, String seed) {
        this.settings = settings;
        this.preset = preset;
        this.seed = seed == null ? "" : seed;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public Optional<ResourceKey<WorldPreset>> getWorldType() {
        return preset;
    }

    /** The seed text; blank means a random seed. */
    public String getSeed() {
        return seed;
    }

    /** Takes the seed text and the seed it parses to into the world options. */
    public void setSeed(String seed) {
        this.seed = seed == null ? "" : seed;
        settings = settings.withOptions(options -> options.withSeed(WorldOptions.parseSeed(this.seed)));
        onChanged();
    }

    /** Replaces the selected dimensions with what the updater makes of them. */
    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = settings.withDimensions(updater);
        onChanged();
    }

    public void addListener(Consumer<WorldCreationUiState> listener) {
        listeners.add(listener);
    }

    private void onChanged() {
        for (Consumer<WorldCreationUiState> l : List.copyOf(listeners)) l.accept(this);
    }
}
