// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block state property with its possible values; the last one is the default. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract List<T> getPossibleValues();

    @Override public String toString() { return name; }
}
