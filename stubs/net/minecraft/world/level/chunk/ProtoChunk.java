// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk under generation. */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, int minY, int height) {
        super(pos, minY, height);
    }
}
