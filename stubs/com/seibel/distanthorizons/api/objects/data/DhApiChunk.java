// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.objects.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Column data of one chunk: per column (relX, relZ in 0..15) a list of data points. */
public final class DhApiChunk {
    private final int chunkX;
    private final int chunkZ;
    private final int minY;
    private final int maxY;
    private final List<List<DhApiTerrainDataPoint>> columns =
            new ArrayList<>(Collections.nCopies(256, List.of()));

    private DhApiChunk(int chunkX, int chunkZ, int minY, int maxY) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** An empty chunk whose data points must lie within minY (inclusive) .. maxY (exclusive). */
    public static DhApiChunk create(int chunkX, int chunkZ, int minY, int maxY) {
        if (minY >= maxY) {
            throw new IllegalArgumentException("minY " + minY + " not below maxY " + maxY);
        }
        return new DhApiChunk(chunkX, chunkZ, minY, maxY);
    }

    /** Replaces the column's data points with a copy of the list, in the given order. */
    public void setDataPoints(int relX, int relZ, List<DhApiTerrainDataPoint> points) {
        List<DhApiTerrainDataPoint> copy = List.copyOf(points);
        for (DhApiTerrainDataPoint p : copy) {
            if (p.bottomY < minY || p.topY > maxY) {
                throw new IllegalArgumentException("data point " + p.bottomY + ".." + p.topY
                        + " outside " + minY + ".." + maxY);
            }
        }
        synchronized (columns) {
            columns.set(index(relX, relZ), copy);
        }
    }

    /** The column's data points as set (empty if never set); unmodifiable. */
    public List<DhApiTerrainDataPoint> getDataPoints(int relX, int relZ) {
        synchronized (columns) {
            return columns.get(index(relX, relZ));
        }
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    private static int index(int relX, int relZ) {
        if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15) {
            throw new IndexOutOfBoundsException("column " + relX + ", " + relZ + " outside 0..15");
        }
        return relX * 16 + relZ;
    }
}
