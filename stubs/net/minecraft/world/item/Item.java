// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/** An item kind. */
public class Item {
    @Override public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
