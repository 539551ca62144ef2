// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * What the create-world screen works on: the world options, the selected dimensions and the
 * worldgen registries (with the data packs loaded) they are read against.
 */
public record WorldCreationContext(WorldOptions options, WorldDimensions selectedDimensions,
                                   RegistryAccess worldgenRegistries) {

    /** The registries to look worldgen entries up in (structure sets, biomes, ...). */
    public RegistryAccess worldgenLoadContext() {
        return worldgenRegistries;
    }

    public WorldCreationContext withOptions(UnaryOperator<WorldOptions> change) {
        return new WorldCreationContext(change.apply(options), selectedDimensions, worldgenRegistries);
    }

    /** The same context with the dimensions the updater makes of the selected ones. */
    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(options, updater.apply(worldgenLoadContext(), selectedDimensions), worldgenRegistries);
    }

    /** Makes new dimensions from the registries and the current dimensions. */
    @FunctionalInterface
    public interface DimensionsUpdater extends BiFunction<RegistryAccess, WorldDimensions, WorldDimensions> {
    }
}
