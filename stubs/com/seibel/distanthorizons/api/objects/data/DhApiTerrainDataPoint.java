// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

/** One vertical run of a column: blocks bottomY..topY-1 of one block state and biome. */
public final class DhApiTerrainDataPoint {
    public final byte detailLevel;
    public final int blockLight;
    public final int skyLight;
    public final int bottomY;
    /** Exclusive. */
    public final int topY;
    public final IDhApiBlockStateWrapper blockState;
    public final IDhApiBiomeWrapper biome;

    private DhApiTerrainDataPoint(byte detailLevel, int blockLight, int skyLight, int bottomY, int topY,
            IDhApiBlockStateWrapper blockState, IDhApiBiomeWrapper biome) {
        this.detailLevel = detailLevel;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
        this.bottomY = bottomY;
        this.topY = topY;
        this.blockState = blockState;
        this.biome = biome;
    }

    /** Light levels are 0..15 and bottomY must lie below topY. */
    public static DhApiTerrainDataPoint create(byte detailLevel, int blockLight, int skyLight,
            int bottomY, int topY, IDhApiBlockStateWrapper blockState, IDhApiBiomeWrapper biome) {
        if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
            throw new IllegalArgumentException("light out of 0..15: " + blockLight + ", " + skyLight);
        }
        if (bottomY >= topY) {
            throw new IllegalArgumentException("bottomY " + bottomY + " not below topY " + topY);
        }
        if (blockState == null || biome == null) {
            throw new IllegalArgumentException("block state and biome are required");
        }
        return new DhApiTerrainDataPoint(detailLevel, blockLight, skyLight, bottomY, topY, blockState, biome);
    }

    @Override
    public String toString() {
        return bottomY + ".." + topY + " " + blockState.getSerialString() + " " + biome.getSerialString()
                + " light " + blockLight + "/" + skyLight;
    }
}
