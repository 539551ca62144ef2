// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** An enchantment as its data file gives it; only what the mod reads. */
public record Enchantment(int getMaxLevel) {
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("max_level").forGetter(Enchantment::getMaxLevel)
    ).apply(i, Enchantment::new));
}
