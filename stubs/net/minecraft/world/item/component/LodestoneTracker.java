// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

/** The target a compass points at. */
public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
