/*
 * Builds layouts from the default config and a seed, then checks that equal seeds give equal
 * layouts and other seeds different ones. It also checks that the spawn point is on main-island
 * land and that most of a far ring around it is below sea level. The helper parses an empty JSON
 * object, so every WorldCfg field takes its codec default.
 */
package dev.archipelago.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The layout that the generator builds from a seed and the default settings. */
class LayoutTest {
    static ArchipelagoLayout layout(long seed) {
        // getOrThrow makes a failed parse fail the test at once instead of yielding an empty
        // result.
        WorldCfg cfg = WorldCfg.CODEC.codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
        return new ArchipelagoLayout(cfg.toSettings(seed));
    }

    @Test
    void sameSeedSameLayoutOtherSeedOther() {
        ArchipelagoLayout a = layout(42), b = layout(42), c = layout(43);
        StringBuilder sa = new StringBuilder(), sb = new StringBuilder(), sc = new StringBuilder();
        // A 31 by 31 grid, 100 blocks apart over -1500 to 1500, folds 961 heights and biomes into
        // one string per layout.
        for (int x = -1500; x <= 1500; x += 100) for (int z = -1500; z <= 1500; z += 100) {
            sa.append(a.sample(x, z).height()).append(a.sample(x, z).biome());
            sb.append(b.sample(x, z).height()).append(b.sample(x, z).biome());
            sc.append(c.sample(x, z).height()).append(c.sample(x, z).biome());
        }
        assertEquals(sa.toString(), sb.toString());
        assertNotEquals(sa.toString(), sc.toString());
        assertNotEquals(a.spawnPoint()[0] + "," + a.spawnPoint()[1], c.spawnPoint()[0] + "," + c.spawnPoint()[1]);
    }

    @Test
    void mainIslandIsLandAtSpawnAndSeaFarOut() {
        for (long seed : new long[] {1, 42, 7777}) {
            ArchipelagoLayout l = layout(seed);
            int[] sp = l.spawnPoint();
            var at = l.sample(sp[0], sp[1]);
            assertTrue(at.height() > ArchipelagoLayout.SEA, "land at spawn, seed " + seed);
            assertEquals(ArchipelagoLayout.Kind.MAIN, at.island().kind);
            int sea = 0;
            // 36 directions, 10 degrees apart, are sampled on a ring 1400 blocks from the origin.
            for (int a = 0; a < 360; a += 10) {
                double r = 1400;
                if (l.sample((int) (r * Math.cos(Math.toRadians(a))), (int) (r * Math.sin(Math.toRadians(a)))).height() < ArchipelagoLayout.SEA) sea++;
            }
            // More than 18 of the 36 points, so more than half the ring, must lie under sea level.
            assertTrue(sea > 18, "mostly sea around the start archipelago, seed " + seed + ": " + sea + " of 36");
        }
    }
}
