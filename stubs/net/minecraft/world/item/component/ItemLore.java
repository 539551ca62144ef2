// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Lore lines of an item. */
public record ItemLore(List<Component> lines) {
}
