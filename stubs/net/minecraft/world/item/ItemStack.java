// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

/** A count of an item with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    /**
     * A new stack starts with no components, so get gives null even where Minecraft would give the
     * item's default value.
     */
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) { return (T) components.put(type, value); }

    public ItemStack copy() {
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
