package dev.archipelago.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Riempie di nuovo le casse delle isolette già generate, solo se
 * risultano ancora non toccate.
 */
public final class ChestRefill {

	private ChestRefill() {}

	public record Result(int refilled, int touched, int notLoaded) {}

	/**
	 * Rigenera le casse delle isolette entro {@code radius} blocchi da
	 * (px,pz). Le isolette-fortezza si saltano. Solo sui chunk già caricati.
	 */
	public static Result run(ServerLevel level, ArchipelagoLayout layout,
		double px, double pz, double radius) {
		int done = 0, touched = 0, unloaded = 0;
		// smallsNear can return islands outside the circle. The distance is re-checked against the
		// floored center.
		for (ArchipelagoLayout.Island is : layout.smallsNear(px, pz, radius)) {
			if (is.fortress) continue;
			int x = (int) Math.floor(is.cx);
			int z = (int) Math.floor(is.cz);
			if (Math.hypot(x - px, z - pz) > radius) continue;
			// getChunkNow never loads a chunk. Unloaded islands are only counted, so a later run
			// can reach them.
			if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
				unloaded++;
				continue;
			}
			// Same position formula as ChestPlacer.place.
			BlockPos pos = new BlockPos(x, layout.sample(x, z).height() + 1, z);
			if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) continue;
			if (!untouched(level, layout, is, chest)) { touched++; continue; }
			// fill only sets the slots it chooses, so old contents are cleared first.
			chest.clearContent();
			ChestPlacer.fill(level, layout, is, chest);
			done++;
		}
		return new Result(done, touched, unloaded);
	}

	/** Cassa non toccata: in ogni slot lo stesso oggetto e la stessa quantità che
	 *  ChestPlacer.fill vi mette (il riempimento è fisso dal seme dell'isola). */
	private static boolean untouched(ServerLevel level, ArchipelagoLayout layout,
		ArchipelagoLayout.Island is, ChestBlockEntity chest) {
		ChestBlockEntity fresh = new ChestBlockEntity(chest.getBlockPos(), chest.getBlockState());
		ChestPlacer.fill(level, layout, is, fresh);
		for (int i = 0; i < chest.getContainerSize(); i++)
			if (chest.getItem(i).getItem() != fresh.getItem(i).getItem()
				|| chest.getItem(i).getCount() != fresh.getItem(i).getCount()) return false;
		return true;
	}
}
