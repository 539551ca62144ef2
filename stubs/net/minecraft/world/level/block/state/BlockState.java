// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** A block with values for its properties. */
public final class BlockState {
    /** Written as {"Name": id}; properties keep their defaults. */
    public static final Codec<BlockState> CODEC = BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name")
        .xmap(Block::defaultBlockState, BlockState::getBlock).codec();

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }

    /**
     * Only air and cave air count as air in this stub; the game also counts void air.
     */
    public boolean isAir() { return block == Blocks.AIR || block == Blocks.CAVE_AIR; }

    public boolean blocksMotion() { return block.blocksMotion(); }

    public FluidState getFluidState() {
        // Waterlogged blocks give no fluid in this stub, unlike the game.
        return block == Blocks.WATER || block == Blocks.LAVA ? new FluidState(block) : FluidState.EMPTY;
    }

    public Set<Property<?>> getProperties() { return values.keySet(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        // Each call builds a new state, where the game hands back a shared, precomputed one; so
        // equals below compares values rather than identity.
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override public int hashCode() { return Objects.hash(block, values); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
