// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A player's 36 slots. */
public class Inventory {
    public static final int SIZE = 36;

    public final List<ItemStack> items = new ArrayList<>();

    /** Puts the stack into a free slot; false when the inventory is full. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty() || items.size() >= SIZE) return false;
        items.add(stack);
        return true;
    }
}
