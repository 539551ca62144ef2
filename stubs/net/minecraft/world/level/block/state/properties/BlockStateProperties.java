// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

/** Shared block state properties. */
public final class BlockStateProperties {
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);

    private BlockStateProperties() {}
}
