/*
 * Runs the in-GUI 3D view: GUI-thread input changes shared camera and option state under a lock
 * and then calls request, which raises gen and queues run on one daemon thread. Run rebuilds the
 * Terrain3D only when the wanted settings differ from those it was built from, resets the camera
 * when needHome is set, copies the view under the lock, and renders outside it with a cancel check
 * against gen. Finished frames are published through the volatile runs and drawn by draw scaled by
 * size / 320. Frames stay coarse while dragging, and release requests the full frame.
 */
package dev.archipelago.client;

import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.Terrain3D;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * In-GUI 3D live view page: owns the Terrain3D mesh, its render thread and
 * the navigation state between frames. The mesh is rebuilt only when the
 * world settings change, so dragging only re-rasters.
 */
final class Preview3D {
    /**
     * One worker runs frames in order; the daemon flag stops it from keeping the JVM alive.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "archipelago-3d");
                t.setDaemon(true);
                return t;
            });

    /**
     * Entries are exponents; the chip shows 1 << level blocks, and the default index 2 means
     * 2-block steps.
     */
    private static final int[] BLOCK_LEVELS = {3, 2, 1, 0}; // 8/4/2/1 blocks
    private static final double[] HEIGHTS = {0.5, 1.0, 1.5, 2.0, 3.0};

    /**
     * Guards terrain, both keys, needHome, view and the option indices between the GUI thread and
     * the worker.
     */
    private final Object lock = new Object();
    private final AtomicInteger gen = new AtomicInteger();
    private final Terrain3D.View view = new Terrain3D.View();

    /**
     * terrainKey holds the settings the current terrain was built from, wantKey the latest
     * requested.
     */
    private Terrain3D terrain;
    private ArchipelagoLayout.Settings terrainKey;
    private ArchipelagoLayout.Settings wantKey;
    private boolean needHome = true;
    /**
     * Written by the worker and read by draw on the GUI thread; null until the first frame
     * finishes.
     */
    private volatile int[] runs;
    private volatile boolean busy;

    private boolean on;
    private boolean panning;
    private volatile boolean dragging;
    private int blockIdx = 2;
    private int heightIdx = 1;

    boolean on() {
        return on;
    }

    void toggle(ArchipelagoLayout.Settings key) {
        // Turning on sets wantKey through update before the first request; turning off raises gen
        // so a queued or rendering frame sees it is stale.
        on = !on;
        dragging = false;
        if (on) {
            needHome = true;
            update(key);
        } else {
            gen.incrementAndGet(); // abort any in-flight frame
        }
    }

    /** Settings changed: rebuild terrain lazily + re-raster. */
    void update(ArchipelagoLayout.Settings key) {
        if (!on) {
            return;
        }
        synchronized (lock) {
            wantKey = key;
        }
        request();
    }

    void home() {
        synchronized (lock) {
            needHome = true;
        }
        request();
    }

    private void request() {
        // Set before queueing, so draw shows the busy mark until a frame for this generation
        // finishes.
        int g = gen.incrementAndGet();
        busy = true;
        EXECUTOR.execute(() -> run(g));
    }

    private void run(int g) {
        // A task overtaken before it starts exits at once, so only the newest queued task does
        // work.
        if (g != gen.get()) {
            return;
        }
        try {
            Terrain3D.View v;
            Terrain3D t;
            synchronized (lock) {
                // A rebuild also forces a camera reset for the new terrain.
                if (terrain == null || !wantKey.equals(terrainKey)) {
                    terrain = new Terrain3D(new ArchipelagoLayout(wantKey));
                    terrainKey = wantKey;
                    needHome = true;
                }
                if (needHome) {
                    Terrain3D.View h = terrain.home();
                    view.fx = h.fx;
                    view.fz = h.fz;
                    view.dist = h.dist;
                    needHome = false;
                }
                // Read-time-only knobs: current values -> a consistent per-frame copy, so
                // the long off-thread raster never renders a half-new set.
                view.minLvl = BLOCK_LEVELS[blockIdx];
                view.heightScale = HEIGHTS[heightIdx];
                v = view.copy();
                t = terrain;
            }
            v.coarse = dragging;
            // Render can abandon work once gen moves on; a null return leaves the previous frame
            // showing.
            int[] r = t.render(v, () -> g != gen.get());
            if (r != null) {
                runs = r; // a finished frame is shown even if a newer one is pending
                // Only the newest generation clears busy; otherwise the pending task clears it.
                if (g == gen.get()) {
                    busy = false;
                }
            }
        } catch (RuntimeException e) {
            // Cleared on failure so the busy mark does not stay up.
            busy = false;
        }
    }

    void draw(GuiGraphics g, Font font, int x, int y, int size,
              int mouseX, int mouseY) {
        int[] rs = runs;
        if (rs == null) {
            g.drawCenteredString(font,
                    Component.translatable("archipelago.settings.loading"),
                    x + size / 2, y + size / 2 - 4, 0xffffff);
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0F);
        float k = size / 320.0F;
        g.pose().scale(k, k, 1);
        // Runs are quadruples (x, y, length, rgb), each filled as a one-pixel-high bar with alpha
        // forced opaque.
        for (int i = 0; i + 3 < rs.length; i += 4) {
            g.fill(rs[i], rs[i + 1], rs[i] + rs[i + 2], rs[i + 1] + 1, 0xff000000 | rs[i + 3]);
        }
        g.pose().popPose();

        String[] labels = chipLabels();
        // The chip strip sits 12 pixels above the bottom edge; click repeats this geometry, so
        // both must change together.
        int cy = y + size - 12;
        int cx = x + 2;
        for (int i = 0; i < labels.length; i++) {
            int w = font.width(labels[i]) + 6;
            boolean hot = mouseX >= cx && mouseX < cx + w && mouseY >= cy && mouseY < cy + 11;
            g.fill(cx, cy, cx + w, cy + 11, hot ? 0xd0505070 : 0xb0000000);
            g.drawString(font, labels[i], cx + 3, cy + 2, 0xffffff, false);
            cx += w + 2;
        }
        if (busy) {
            g.drawString(font, "...", x + size - 14, y + size - 22, 0xffffff, false);
        }
    }

    private String[] chipLabels() {
        return new String[]{
                Component.translatable("archipelago.view3d.trees",
                        Component.translatable(view.trees ? "archipelago.view3d.on"
                                : "archipelago.view3d.off").getString()).getString(),
                Component.translatable("archipelago.view3d.blocks",
                        (1 << BLOCK_LEVELS[blockIdx])).getString(),
                Component.translatable("archipelago.view3d.height",
                        "x" + HEIGHTS[heightIdx]).getString()
        };
    }

    /** Returns true if the click was consumed (by a chip or the canvas). */
    boolean click(Font font, int x, int y, int size, double mx, double my, int button) {
        // Only left clicks inside the chip strip can hit a chip; anything else falls through to
        // start a drag.
        if (button == 0 && my >= y + size - 12 && my < y + size - 1) {
            String[] labels = chipLabels();
            int cx = x + 2;
            for (int i = 0; i < labels.length; i++) {
                int w = font.width(labels[i]) + 6;
                if (mx >= cx && mx < cx + w) {
                    chip(i);
                    return true;
                }
                cx += w + 2;
            }
        }
        // Any other click starts a drag and a coarse frame.
        dragging = true;
        panning = button != 0; // right / middle drag pans
        request();
        return true;
    }

    private void chip(int i) {
        synchronized (lock) {
            if (i == 0) {
                view.trees = !view.trees;
            } else if (i == 1) {
                blockIdx = (blockIdx + 1) % BLOCK_LEVELS.length;
            } else {
                heightIdx = (heightIdx + 1) % HEIGHTS.length;
            }
        }
        request();
    }

    /** Returns true if the drag was consumed. */
    boolean drag(double dx, double dy) {
        if (!dragging) {
            return false;
        }
        synchronized (lock) {
            if (panning) {
                // Pan speed grows with camera distance, and the yaw rotation turns screen motion
                // into world x and z.
                double k = view.dist / 160.0;
                view.fx -= (Math.cos(view.yaw) * dx + Math.sin(view.yaw) * dy) * k;
                view.fz -= (-Math.sin(view.yaw) * dx + Math.cos(view.yaw) * dy) * k;
            } else {
                view.yaw -= dx * 0.016;
                // Yaw is unbounded; pitch is clamped to [0.12, 1.5].
                view.pitch = Math.max(0.12, Math.min(1.5, view.pitch + dy * 0.012));
            }
        }
        request();
        return true;
    }

    boolean release() {
        if (!dragging) {
            return false;
        }
        dragging = false;
        // Dragging is now false, so this frame renders at full detail.
        request(); // the full-res frame
        return true;
    }

    void zoom(double factor) {
        synchronized (lock) {
            // Distance is clamped to [40, 8000]; a factor of 0.5 at 60 gives 40.
            view.dist = Math.max(40, Math.min(8000, view.dist * factor));
        }
        request();
    }
}
