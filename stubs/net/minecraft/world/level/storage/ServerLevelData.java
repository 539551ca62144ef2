// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** The saved data of a level: its spawn. */
public class ServerLevelData {
    private BlockPos spawn = BlockPos.ZERO;
    private float spawnAngle;

    public void setSpawn(BlockPos pos, float angle) {
        this.spawn = pos;
        this.spawnAngle = angle;
    }

    public BlockPos getSpawnPos() { return spawn; }

    public float getSpawnAngle() { return spawnAngle; }
}
