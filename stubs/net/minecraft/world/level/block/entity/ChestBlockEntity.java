// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots. */
public class ChestBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    /**
     * Unlike the game, this stub neither marks the entity changed nor caps the stack's size.
     */
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** Takes the whole stack out of a slot. */
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items[slot];
        items[slot] = ItemStack.EMPTY;
        return s;
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }
}
