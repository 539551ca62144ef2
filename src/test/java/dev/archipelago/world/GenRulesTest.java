/*
 * Checks two rules under world generation: a ravine spec carved by Caves comes out about twice its
 * half width wide and about its depth deep, and Overrides.merge lays saved values over a world's
 * extra values. The ravine test carves one row of columns and measures the cut there. The override
 * test points Overrides at a temporary root and sets it back to null in finally, even when an
 * assertion fails.
 */
package dev.archipelago.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the world generation rests on: the ravine spec and the override merge. */
class GenRulesTest {
    @Test
    void ravineHasTheHalfWidthAndDepthMakeRavinesChose() {
        int sea = 63, surf = sea + 20, minY = -64, height = 384;
        double hw = 12, depth = 40;
        // As makeRavines writes it: centre, direction, length, wave amplitude, phase, half width, depth.
        // Runs north-south along x = 8, so a row at z = 0 (t = 0.5, full width) crosses it.
        double[] spec = {8, 0, 0, 1, 120, 2.5, 0, hw, depth};
        Caves caves = new Caves(7, 0, 100, false);
        int[] surface = new int[256];
        Arrays.fill(surface, surf);
        int width = 0, deepest = Integer.MAX_VALUE;
        for (int x0 = -32; x0 <= 32; x0 += 16) {
            byte[] out = caves.carve(x0, 0, minY, height, surface, sea, List.of(spec));
            for (int lx = 0; lx < 16; lx++) {
                // Entry y of column lx sits at lx * height + (y - minY); for lx = 1 and y = 82
                // that is 384 + 146 = 530.
                int base = lx * height;   // row z = 0
                // The block one under the surface, y = 82, is counted only where it is air, so the
                // count over all columns is the cut's width at the top.
                if (out[base + surf - 1 - minY] == Caves.AIR) width++;
                for (int y = minY; y <= surf; y++) if (out[base + y - minY] == Caves.AIR) deepest = Math.min(deepest, y);
            }
        }
        assertTrue(Math.abs(width - 2 * hw) <= 2, "cut " + width + " wide for half width " + hw);
        // Depth counts blocks from the surface down to the lowest air block: a deepest of 44 gives
        // 83 - 44 + 1 = 40.
        assertEquals(depth, surf - deepest + 1, 1.0, "cut depth");
    }

    @Test
    void savedOverridesWinOverTheWorldsExtraValues(@TempDir Path world) {
        Map<String, Integer> extra = Map.of("landmarks", 100, "st:minecraft:shipwrecks", 50);
        try {
            Overrides.setRoot(world);
            // With nothing saved, merge hands back the very map it was given.
            assertSame(extra, Overrides.merge(extra), "nothing saved yet");
            assertTrue(Overrides.save("landmarks", 30));
            assertTrue(Overrides.save("deep_ocean", 5));
            // The saved 30 replaces the extra 100 for landmarks, and the unsaved shipwreck value
            // stays; deep_ocean, saved as 5, is expected back as 1.
            assertEquals(Map.of("landmarks", 30, "deep_ocean", 1, "st:minecraft:shipwrecks", 50), Overrides.merge(extra));
        } finally {
            Overrides.setRoot(null);
        }
    }
}
