package dev.archipelago.world;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Piazza e riempie la cassa al centro di un'isoletta: compasso verso un
 * bersaglio, oggetti del profilo e bottino casuale.
 */
final class ChestPlacer {

	private ChestPlacer() {}

	/** Incantesimo che marca il compasso di direzione. */
	static final ResourceKey<Enchantment> DIRECTION = ResourceKey.create(
		Registries.ENCHANTMENT,
		ResourceLocation.fromNamespaceAndPath("archipelago_world", "direction"));

	static void place(WorldGenLevel level, ArchipelagoLayout layout, ArchipelagoLayout.Island island) {
		int x = (int) Math.floor(island.cx);
		int z = (int) Math.floor(island.cz);
		// Al centro dell'isola, subito sopra la superficie.
		BlockPos pos = new BlockPos(x, layout.sample(x, z).height() + 1, z);
		// The chest sits at sampled height + 1. ChestRefill recomputes this same position to find
		// it again.
		level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
		// L'aria sopra lascia lo spazio per aprire il coperchio.
		level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		// The contents are filled only if a chest block entity actually exists at the position.
		if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
			fill(level, layout, island, chest);
		}
	}

	/** Riempie una cassa: compasso, oggetti del profilo e bottino, in slot
	 *  casuali tirati dal seme dell'isola. */
	static void fill(WorldGenLevel level, ArchipelagoLayout layout,
		ArchipelagoLayout.Island island, ChestBlockEntity chest) {
		// The same island seed always gives the same rolls, so a refill reproduces the original
		// contents. The XOR keeps these rolls apart from other uses of the island seed.
		Random rnd = new Random(island.seed ^ 0xC4E57L);
		java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
		ArchipelagoLayout.Target target = layout.compassFor(island);
		if (target != null) stacks.add(compass(level, target));
		// Le isolette lontane ricevono gli oggetti del profilo del bersaglio.
		Profiles.Profile p = island.profile;
		// Far small islands carry the target's chest kit instead of their own.
		if (island.kind == ArchipelagoLayout.Kind.FAR_SMALL && target != null && target.profile() != null)
			p = target.profile();
		if (p != null) {
			for (Profiles.ChestItem ci : p.chest()) add(stacks, ci.item(), ci.count());
		}
		addValuables(level, rnd, stacks);
		java.util.List<Integer> slots = new java.util.ArrayList<>();
		// Stacks go into shuffled slots. Any stacks beyond the container size are dropped.
		for (int i = 0; i < chest.getContainerSize(); i++) slots.add(i);
		java.util.Collections.shuffle(slots, rnd);
		for (int i = 0; i < stacks.size() && i < slots.size(); i++) {
			chest.setItem(slots.get(i), stacks.get(i));
		}
		chest.setChanged();
	}

	private static void add(java.util.List<ItemStack> out, String id, int count) {
		// Unknown ids resolve to air in the defaulted item registry and are skipped.
		Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
		if (item != Items.AIR) out.add(new ItemStack(item, count));
	}

	/** Bottino oltre al kit del profilo. Ogni voce è «item:quantità_min:quantità_max». */
	private static final String[] COMMON = {
		"minecraft:gold_nugget:2:5", "minecraft:iron_ingot:1:3", "minecraft:torch:4:8"};
	private static final String[] FOOD = {
		"minecraft:cooked_beef", "minecraft:cooked_porkchop", "minecraft:bread",
		"minecraft:baked_potato", "minecraft:cooked_salmon"};
	private static final String[] MEDIUM = {
		"minecraft:emerald:1:3", "minecraft:lapis_lazuli:2:4", "minecraft:amethyst_shard:1:2",
		"minecraft:spyglass:1:1", "minecraft:name_tag:1:1"};

	/** Una voce nella forma item:min:max, quantità tirata dal seme. */
	private static void addFromSpec(java.util.List<ItemStack> out, Random rnd, String spec) {
		// The split gives namespace, path, min and max. Example: "minecraft:gold_nugget:2:5"
		// yields 2 to 5 nuggets. max must be at least min, or nextInt throws.
		String[] p = spec.split(":");
		int lo = Integer.parseInt(p[2]);
		int hi = Integer.parseInt(p[3]);
		add(out, p[0] + ":" + p[1], lo + rnd.nextInt(hi - lo + 1));
	}

	private static void addValuables(WorldGenLevel level, Random rnd,
		java.util.List<ItemStack> out) {
		// Alcune voci comuni, più del cibo.
		java.util.List<String> common = new java.util.ArrayList<>(java.util.List.of(COMMON));
		java.util.Collections.shuffle(common, rnd);
		for (int i = 0; i < 2 + rnd.nextInt(2) && i < common.size(); i++) {
			addFromSpec(out, rnd, common.get(i));
		}
		// The food count is 3 to 6.
		add(out, FOOD[rnd.nextInt(FOOD.length)], 3 + rnd.nextInt(4));
		// Uno o due materiali medi.
		java.util.List<String> medium = new java.util.ArrayList<>(java.util.List.of(MEDIUM));
		java.util.Collections.shuffle(medium, rnd);
		for (int i = 0; i < 1 + rnd.nextInt(2); i++) {
			addFromSpec(out, rnd, medium.get(i));
		}
		// Raro: diamante o mela d'oro.
		if (rnd.nextInt(8) == 0) {
			add(out, rnd.nextBoolean() ? "minecraft:diamond" : "minecraft:golden_apple", 1);
		}
		// A volte un libro con un incantesimo casuale del registro (mod incluse).
		if (rnd.nextInt(3) == 0) {
			ItemStack book = randomBook(level, rnd);
			if (book != null) out.add(book);
		}
	}

	/** Libro con un incantesimo casuale a livello casuale, escluse le
	 * maledizioni e l'incantesimo di direzione. */
	private static ItemStack randomBook(WorldGenLevel level, Random rnd) {
		java.util.List<net.minecraft.core.Holder.Reference<Enchantment>> all = new java.util.ArrayList<>();
		level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements().forEach(h -> {
			if (h.is(EnchantmentTags.CURSE)) return;
			if (h.key().equals(DIRECTION)) return;
			all.add(h);
		});
		if (all.isEmpty()) return null;
		// Ordine stabile dall'id (il listElements non lo promette): il seme sceglie sempre lo stesso incantesimo.
		all.sort(java.util.Comparator.comparing(h -> h.key().location().toString()));
		Holder.Reference<Enchantment> e = all.get(rnd.nextInt(all.size()));
		ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
		// Level 1 to max. Math.max guards a max level of 0, for which nextInt would throw.
		m.set(e, 1 + rnd.nextInt(Math.max(1, e.value().getMaxLevel())));
		ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
		book.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
		return book;
	}

	/** Compasso puntato sul bersaglio, con nome e descrizione del bioma e
	 * l'incantesimo di direzione se il registro lo porta. */
	private static ItemStack compass(WorldGenLevel level, ArchipelagoLayout.Target target) {
		ItemStack stack = new ItemStack(Items.COMPASS);
		// The height is fixed at 64. Math.round returns a long, so it is cast back to int.
		BlockPos dest = new BlockPos((int) Math.round(target.x()), 64, (int) Math.round(target.z()));
		// With tracking off, the compass keeps pointing at the target even though no lodestone
		// block exists there.
		stack.set(DataComponents.LODESTONE_TRACKER,
			new LodestoneTracker(Optional.of(GlobalPos.of(Level.OVERWORLD, dest)), false));
		net.minecraft.resources.ResourceLocation biome = net.minecraft.resources.ResourceLocation.parse(target.profile().primary());
		Component biomeName = Component.translatable(
			"biome." + biome.getNamespace() + "." + biome.getPath());
		// Custom names and lore render italic by default; the style turns that off.
		stack.set(DataComponents.CUSTOM_NAME,
			Component.translatable("item.archipelago_world.direction_compass", biomeName)
				.withStyle(s -> s.withItalic(false)));
		stack.set(DataComponents.LORE,
			new ItemLore(java.util.List.of(Component.translatable(
				"item.archipelago_world.direction_compass.lore", biomeName, target.distance())
				.withStyle(s -> s.withItalic(false)))));
		// Incantesimo di direzione, se presente nel registro.
		java.util.Optional<net.minecraft.core.Holder.Reference<Enchantment>> ench =
			level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(DIRECTION);
		if (ench.isPresent()) {
			ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
			m.set(ench.get(), 1);
			stack.set(DataComponents.ENCHANTMENTS, m.toImmutable());
		}
		return stack;
	}
}
