// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block kind with its state properties and default state. */
public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    /** Whether the block stops movement (air, fluids and thin plants do not). */
    final boolean solid;
    private final BlockState defaultState;
    private Holder.Reference<Block> holder;

    public Block(boolean solid, Property<?>... properties) {
        this.solid = solid;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(p.getPossibleValues().size() - 1));
        this.defaultState = new BlockState(this, values);
    }

    public Block() {
        this(true);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public boolean blocksMotion() { return solid; }

    public List<Property<?>> getStateProperties() { return List.copyOf(defaultState.getProperties()); }

    /** The block entity a placed block of this kind gets, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    public Holder.Reference<Block> builtInRegistryHolder() {
        if (holder == null) {
            holder = BuiltInRegistries.BLOCK.getResourceKey(this).flatMap(BuiltInRegistries.BLOCK::getHolder).orElseThrow();
        }
        return holder;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
