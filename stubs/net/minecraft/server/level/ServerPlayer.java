// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** A player on the server: a name, a position, an inventory and what it dropped. */
public class ServerPlayer {
    private final String name;
    private double x, y, z;
    private final Inventory inventory = new Inventory();
    public final List<ItemStack> dropped = new ArrayList<>();

    public ServerPlayer(String name, double x, double y, double z) {
        this.name = name;
        moveTo(x, y, z);
    }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getScoreboardName() { return name; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Inventory getInventory() { return inventory; }

    /** Drops the stack at the player's feet. */
    public Object drop(ItemStack stack, boolean randomly) {
        dropped.add(stack);
        return stack;
    }
}
