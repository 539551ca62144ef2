package dev.archipelago.client;

import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.Paint;
import dev.archipelago.world.WorldCfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The landscape brush: a live 2D map of the layout you paint on with terrain
 * brushes, biome points and lakes, plus a tune mode for the generated geometry.
 * Same seed + same strokes = same world; Done hands the strokes and the placed
 * offsets back. All terrain math runs on ONE worker thread, always on private
 * copies of the strokes.
 */
public final class PaintScreen extends Screen {

    private static final String[] TOOLS = {"land", "sea", "mount", "nmount", "nhill", "raise", "lower", "smooth", "turb", "biome", "erase", "bpt", "lake", "tune"};
    private static final String[] SHAPES = {"round", "blob", "spray", "ridge"};
    private static final int BTN_H = 18;
    private static final int GAP = 2;

    private final Screen parent;
    /**
     * Replaced on the worker by placesChanged and read by the UI thread for the lake cap, so it is
     * volatile.
     */
    private volatile WorldCfg cfg;

    private record Result(int[] runs, int[] heights, String[] biomes, int res, double cx, double cz, double span,
            double[] markers) {}

    /**
     * Written from both threads: dropMarker's task puts x/z here on the worker, and placesChanged
     * reads it on the worker. Click handlers and restore write it on the UI thread. Hence the
     * concurrent map.
     */
    private final Map<String, Integer> places = new ConcurrentHashMap<>();
    private boolean keepWorker; // handing over to a picker screen: keep the render worker alive
    private boolean syncWidgets; // a point was selected by click: rebuild once the drag ends
    private int ptStrength = 100; // biome-point pull, applied to the SELECTED point live
    private int ptNoise = 30;
    private int lkDepth = 60; // lake depth, applied live like ptStrength
    private int lkShore = 40; // lake shore softness
    private String notice = ""; // last point-placement message (cap / blocked lake)
    private boolean builtBpt;
    private boolean builtSel;
    private int selPoint = -1; // point being edited (writes change the real point)
    private int movingPoint = -1; // index of the point being dragged
    private boolean placingPoint; // a new point being placed (dropped on release)
    private int dragMarker = -1; // marker index being dragged (villages, then spawn)
    private double dragStartMX, dragStartMY;
    private double dragWX, dragWZ; // live drag target in world coords
    private final long seed;
    private final BiConsumer<List<String>, Map<String, Integer>> onDone;
    // ---- edit state (UI thread only; never touched by the worker) ----
    private final java.util.List<Paint.Stroke> strokes = new ArrayList<>();
    private final java.util.List<Paint.Stroke> redo = new ArrayList<>();
    private java.util.List<Paint.Stroke> cleared;
    private int tool, shape, biome;
    private int size = 80, hardness = 30, strength = 60, noise = 75, angle;
    // ---- view + cached render ----
    private volatile boolean viewReady;
    /**
     * Read by the worker in render and first set by the worker in postRebuild; written by the UI
     * thread while panning and zooming.
     */
    private volatile double vcx, vcz, span = 1000; // view center + side (world)
    private volatile double homeCx, homeCz, homeSpan = 1000, limitR;
    private boolean devMode; // Settings dev_mode - lifts the view limits
    // ---- worker ----
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "archipelago-paint");
        t.setDaemon(true);
        return t;
    });
    /**
     * Counts queued and running worker tasks. While it is above zero the map shows the loading
     * label.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Each render request takes a new number. Older queued or running renders see a newer one and
     * stop, so only the latest view is finished.
     */
    private final AtomicInteger renderGen = new AtomicInteger();
    private volatile ArchipelagoLayout layout;
    private volatile Result result;
    private int res;
    // ---- layout ----
    private int mapX, mapY, mapSize;
    private Button[] toolButtons; // one per tool
    private Button shapeButton, biomeButton, pointLabel;
    private boolean painting;
    private boolean panning;
    private final java.util.List<int[]> path = new ArrayList<>();
    private double mouseWX, mouseWZ;

    public PaintScreen(Screen parent, WorldCfg cfg, long seed, java.util.List<String> existing,
                       BiConsumer<java.util.List<String>, Map<String, Integer>> onDone) {
        super(Component.translatable("archipelago.paint.title"));
        this.parent = parent;
        // Strokes are held in this screen and stamped live, so cfg carries none. Tune lines are
        // added back on each rebuild.
        this.cfg = cfg.withPaint(java.util.List.of()); // strokes edited live; extra (places) kept
        this.seed = seed;
        this.onDone = onDone;
        // dev_mode is read once, when the screen opens.
        this.devMode = cfg.extra().getOrDefault("dev_mode", 0) > 0;
        for (String k : PLACE_KEYS) {
            Integer v = cfg.extra().get(k);
            if (v != null) places.put(k, v); // moved markers and tuned geometry
        }
        for (String line : existing) {
            Paint.Stroke st = Paint.Stroke.parse(line);
            if (st != null) strokes.add(st);
        }
    }

    @Override
    protected void init() {
        // Square map on the left, controls to its right.
        mapSize = Math.max(150, Math.min(420, this.height - 60));
        mapX = 10;
        mapY = 22;
        // About two screen pixels per render cell, at least 64 cells.
        res = Math.max(64, mapSize / 2); // ~2px render cells
        int px = mapX + mapSize + 10;
        int pw = Math.max(150, this.width - px - 10);
        int cw3 = (pw - 2 * GAP) / 3;
        int cw2 = (pw - GAP) / 2;
        int y = mapY;
        toolButtons = new Button[TOOLS.length];
        for (int i = 0; i < TOOLS.length; i++) {
            final int index = i;
            toolButtons[i] = addRenderableWidget(Button.builder(toolLabel(i), btn -> {
                        String was = modeKey();
                        tool = index;
                        if (!Objects.equals(was, modeKey())) rebuildWidgets(); // controls change with the mode
                        else refreshButtons();
                    })
                    .bounds(px + (i % 3) * (cw3 + GAP), y + (i / 3) * (BTN_H + GAP), cw3, BTN_H).build());
        }
        // Moves down by the number of tool rows, rounded up: 14 tools make 5 rows.
        y += ((TOOLS.length + 2) / 3) * (BTN_H + GAP) + 4;
        boolean bptMode = isPt();
        // The same test as in tick. The point editors are built only for a valid selected point of
        // the current point type.
        boolean sel = bptMode && selPoint >= 0 && selPoint < strokes.size()
                && strokes.get(selPoint).t().equals(ptType());
        builtBpt = bptMode;
        builtSel = sel;
        if (bptMode || isTuneMode()) {
            // Point and tune views: brush settings don't apply.
            shapeButton = null;
        } else {
            slider(px, y, cw2, "size", 8, 600, 4, size, v -> size = v);
            slider(px + cw2 + GAP, y, cw2, "hardness", 0, 95, 5, hardness, v -> hardness = v);
            y += BTN_H + GAP;
            slider(px, y, cw2, "strength", 2, 100, 2, strength, v -> strength = v);
            slider(px + cw2 + GAP, y, cw2, "noise", 10, 400, 5, noise, v -> noise = v);
            y += BTN_H + GAP;
            slider(px, y, cw2, "angle", 0, 355, 5, angle, v -> angle = v);
            shapeButton = addRenderableWidget(Button.builder(shapeLabel(), btn -> {
                        shape = (shape + 1) % SHAPES.length;
                        refreshButtons();
                    })
                    .bounds(px + cw2 + GAP, y, cw2, BTN_H).build());
            y += BTN_H + GAP;
        }
        if (!isLake() && !isTuneMode()) { // lakes and tune have no biome
            biomeButton = addRenderableWidget(Button.builder(biomeLabel(), btn -> {
                        keepWorker = true;
                        minecraft.setScreen(new BiomePickScreen(this, biome, id -> {
                            biome = id;
                            // Biome id 0 means automatic, stored as no biome.
                            changeSelected(0, id == 0 ? null : Paint.PAINT_BIOMES[id - 1], true);
                        }));
                    })
                    .bounds(px, y, pw, BTN_H).build());
            y += BTN_H + GAP;
        } else {
            biomeButton = null;
        }
        pointLabel = null;
        if (bptMode) { // point navigation + the selected point's editors
            addRenderableWidget(Button.builder(Component.literal("<"), btn -> navPoint(-1))
                    .bounds(px, y, 28, BTN_H).build());
            pointLabel = Button.builder(pointText(), btn -> {
                    }).bounds(px + 30, y, pw - 60, BTN_H).build();
            pointLabel.active = false;
            addRenderableWidget(pointLabel);
            addRenderableWidget(Button.builder(Component.literal(">"), btn -> navPoint(1))
                    .bounds(px + pw - 28, y, 28, BTN_H).build());
            y += BTN_H + GAP;
            if (sel && isLake()) {
                slider(px, y, cw2, "size", 8, 150, 2, Math.max(8, Math.min(150, size)),
                        v -> { size = v; changeSelected(v, null, false); });
                slider(px + cw2 + GAP, y, cw2, "lake_depth", 0, 100, 5, lkDepth,
                        v -> { lkDepth = v; changeSelectedLook(); });
                y += BTN_H + GAP;
                slider(px, y, pw, "lake_shore", 0, 100, 5, lkShore,
                        v -> { lkShore = v; changeSelectedLook(); });
                y += BTN_H + GAP;
            } else if (sel) {
                slider(px, y, cw2, "size", 10, 400, 5, Math.max(10, Math.min(400, size)),
                        v -> { size = v; changeSelected(v, null, false); });
                slider(px + cw2 + GAP, y, cw2, "pt_strength", 0, 100, 5, ptStrength,
                        v -> { ptStrength = v; changeSelectedLook(); });
                y += BTN_H + GAP;
                slider(px, y, pw, "pt_noise", 0, 100, 5, ptNoise,
                        v -> { ptNoise = v; changeSelectedLook(); });
                y += BTN_H + GAP;
            }
        }
        y += 4;
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.undo"), btn -> undo())
                .bounds(px, y, cw3, BTN_H).build());
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.redo"), btn -> redoStroke())
                .bounds(px + cw3 + GAP, y, cw3, BTN_H).build());
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.clear"), btn -> clearAll())
                .bounds(px + 2 * (cw3 + GAP), y, cw3, BTN_H).build());
        y += BTN_H + GAP;
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.home"), btn -> goHome())
                .bounds(px, y, cw2, BTN_H).build());
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.fit"),
                        btn -> commit(new Paint.Stroke("fit", 8, 0.0,
                                Math.max(0.02, strength / 100.0), 0, 0, "round", null,
                                new int[]{0, 0})))
                .bounds(px + cw2 + GAP, y, cw2, BTN_H).build());
        y += BTN_H + GAP + 4;
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.done"), btn -> done())
                .bounds(px, y, cw2, BTN_H).build());
        addRenderableWidget(Button.builder(Component.translatable("archipelago.paint.cancel"), btn -> onClose())
                .bounds(px + cw2 + GAP, y, cw2, BTN_H).build());
        refreshButtons();
        // Only the first init builds a layout. Later inits (rebuildWidgets, return from a picker)
        // only render.
        if (layout == null) postRebuild(); else requestRender();
    }

    private void slider(int x, int y, int w, String key, int min, int max, int step, int value,
                        IntConsumer onChange) {
        addRenderableWidget(new Slider(x, y, w, BTN_H, Component.translatable("archipelago.paint." + key),
                min, max, step, value, onChange));
    }

    /** The point type being edited ("bpt" or "lake"), or null for the other tools. */
    private String ptType() {
        String t = TOOLS[tool];
        return t.equals("bpt") || t.equals("lake") ? t : null;
    }

    private boolean isPt() {
        return ptType() != null;
    }

    /** Tune mode: main geometry handles (the gen rails + adoptable parts). */
    private boolean isTuneMode() {
        return TOOLS[tool].equals("tune");
    }

    /** Which drag/click mode the tool is in - a change of this REBUILDS the
     *  panel controls (they differ), everything else just relabels. */
    private String modeKey() {
        return isTuneMode() ? "tune" : ptType();
    }

    /** This is the lake TOOL (own size range). */
    private boolean isLake() {
        return TOOLS[tool].equals("lake");
    }

    /** Largest point size: lakes cap lower than biome points. */
    private int ptMax() {
        return isLake() ? 150 : 400;
    }

    /** Smallest point size for the current point tool. */
    private int ptMin() {
        return isLake() ? 8 : 10;
    }

    private Component toolLabel(int i) {
        Component name = Component.translatable("archipelago.paint.tool." + TOOLS[i]);
        return i == tool ? Component.literal("> ").append(name) : name;
    }

    private Component shapeLabel() {
        return Component.translatable("archipelago.paint.shape",
                Component.translatable("archipelago.paint.shape." + SHAPES[shape]));
    }

    private Component biomeLabel() {
        Component name = biome == 0 ? Component.translatable("archipelago.paint.biome_auto")
                : Component.translatable("biome." + Paint.PAINT_BIOMES[biome - 1].replace(':', '.'));
        return Component.translatable("archipelago.paint.biome", name);
    }

    private void refreshButtons() {
        for (int i = 0; i < toolButtons.length; i++) toolButtons[i].setMessage(toolLabel(i));
        if (shapeButton != null) shapeButton.setMessage(shapeLabel());
        if (biomeButton != null) biomeButton.setMessage(biomeLabel());
    }

    // ---- strokes: model in UI thread, engine push on the worker ----

    private Paint.Stroke makeStroke(int[] pts) {
        String t = TOOLS[tool];
        if (t.equals("lake")) // depth in s, shore softness in n
            return new Paint.Stroke("lake", Math.max(8, Math.min(150, size)), 0.0,
                    Math.max(0, Math.min(100, lkDepth)) / 100.0,
                    Math.max(0, Math.min(100, lkShore)), 0, "round", null, pts);
        if (t.equals("bpt")) // points ignore the brush settings
            return new Paint.Stroke("bpt", Math.max(10, Math.min(400, size)), 0.0,
                    Math.max(0, Math.min(100, ptStrength)) / 100.0,
                    Math.max(0, Math.min(100, ptNoise)), 0, "round",
                    biome == 0 ? null : Paint.PAINT_BIOMES[biome - 1], pts);
        // Biome and erase strokes always use the round shape.
        boolean shaped = shape != 0 && !t.equals("biome") && !t.equals("erase");
        // Every non-round shape carries noise as well.
        boolean noisy = t.equals("nmount") || t.equals("nhill") || t.equals("turb") || shape != 0;
        String sh = shaped ? SHAPES[shape] : "round";
        String b = null;
        if (t.equals("land") || t.equals("biome")) {
            // The biome tool on automatic paints forest. Land on automatic carries no biome.
            b = biome == 0 ? (t.equals("biome") ? "minecraft:forest" : null)
                    : Paint.PAINT_BIOMES[biome - 1];
        }
        return new Paint.Stroke(t, size, hardness / 100.0, strength / 100.0,
                noisy ? noise : 0, sh.equals("ridge") ? angle : 0, sh, b, pts);
    }

    private void commit(Paint.Stroke st) {
        strokes.add(st);
        redo.clear();
        cleared = null;
        post(() -> {
            var l = layout;
            if (l != null) l.paintStamp(st);
        });
        requestRender();
    }

    private void undo() {
        // In tune mode undo restores a full snapshot of strokes and places. When that history is
        // empty it falls back to the paint undo below.
        if (isTuneMode() && !tuneHist.isEmpty()) { // strokes + places are ONE snapshot
            tuneRedo.add(snap());
            restore(tuneHist.remove(tuneHist.size() - 1));
            return;
        }
        // The selected index could point past the list after removal.
        selPoint = -1; // a stroke may be the selected point about to vanish
        // A clear keeps the tune strokes, so the list need not be empty to undo it; cleared holds
        // the full list from before the clear, tune strokes included.
        if (cleared != null || strokes.isEmpty()) { // undo a clear
            if (cleared != null) {
                strokes.clear();
                strokes.addAll(cleared);
                cleared = null;
                postRebuild();
            }
            return;
        }
        redo.add(strokes.remove(strokes.size() - 1));
        // Removal needs a full rebuild, unlike commit, which stamps one stroke onto the live
        // layout.
        postRebuild(); // removing a stroke is not incremental
    }

    private void redoStroke() {
        if (isTuneMode() && !tuneRedo.isEmpty()) {
            tuneHist.add(snap());
            restore(tuneRedo.remove(tuneRedo.size() - 1));
            return;
        }
        if (redo.isEmpty()) return;
        Paint.Stroke st = redo.remove(redo.size() - 1);
        strokes.add(st);
        post(() -> {
            var l = layout;
            if (l != null) l.paintStamp(st);
        });
        requestRender();
    }

    /** Tune strokes (rivers, ranges, peaks): passed into the layout settings
     *  on rebuild and kept by Clear. */
    private static boolean isTune(Paint.Stroke st) {
        return st.t().equals("river") || st.t().equals("mtn") || st.t().equals("peak");
    }

    private void clearAll() {
        // Tune edits survive a clear; only the other strokes go (undoable).
        if (strokes.stream().allMatch(PaintScreen::isTune)) return; // nothing of your own to clear
        // cleared keeps the full list, tune strokes included.
        cleared = new ArrayList<>(strokes);
        strokes.removeIf(st -> !isTune(st));
        redo.clear();
        postRebuild();
    }

    private void goHome() {
        if (!viewReady) return;
        vcx = homeCx;
        vcz = homeCz;
        span = homeSpan;
        requestRender();
    }

    private boolean insideLimit(double wx, double wz) {
        // limitR stays 0 until the first layout sets it, and 0 means no limit.
        return limitR <= 0 || Math.hypot(wx - homeCx, wz - homeCz) <= limitR;
    }

    /** Keep the view near the generation radius: span capped, center kept
     *  inside the limit circle. dev_mode lifts the guard. */
    private void clampView() {
        if (limitR <= 0 || devMode) {
            return;
        }
        // The span is kept between 150 and 2.1 times the limit radius. For example, a limit of 580
        // allows at most 1218.
        span = Math.max(150, Math.min(span, limitR * 2.1));
        double dx = vcx - homeCx, dz = vcz - homeCz;
        double d = Math.hypot(dx, dz);
        // A centre outside the circle is pulled back onto its edge along the same direction.
        if (d > limitR) {
            vcx = homeCx + dx / d * limitR;
            vcz = homeCz + dz / d * limitR;
        }
    }

    private double[] clampToLimit(double wx, double wz) {
        if (limitR <= 0) return new double[]{wx, wz};
        double dx = wx - homeCx, dz = wz - homeCz;
        double d = Math.hypot(dx, dz);
        if (d <= limitR) return new double[]{wx, wz};
        return new double[]{homeCx + dx / d * limitR, homeCz + dz / d * limitR};
    }

    // ---- worker plumbing ----

    private void post(Runnable r) {
        // Counted before submission so the loading label appears at once.
        pending.incrementAndGet();
        worker.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException ignored) {
                // failed task: keep the last good result
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Rebuild the engine from a snapshot, then re-render. */
    private void postRebuild() {
        // strokes is UI-thread state, so the worker gets its own copy taken here, along with the
        // tune lines.
        java.util.List<Paint.Stroke> list = new ArrayList<>(strokes);
        // Tune strokes also go into the layout settings, so the rebuilt
        // geometry starts from them.
        java.util.List<String> tuneLines = new ArrayList<>();
        for (Paint.Stroke st : list) if (isTune(st)) tuneLines.add(st.format());
        post(() -> {
            // The layout is built fresh, tune strokes go in through the settings, then every
            // stroke (tune ones included) is stamped in list order.
            var l = new ArchipelagoLayout(cfg.withPaint(tuneLines).toSettings(seed));
            for (Paint.Stroke st : list) l.paintStamp(st);
            layout = l;
            // The home view is set only from the first layout. Later rebuilds keep the user's
            // current view.
            if (!viewReady) { // home view centred on the main island
                var main = l.start().big;
                homeCx = main.cx;
                homeCz = main.cz;
                // For example, a main island bound of 400 gives a home span of 760 blocks and a
                // limit radius of 580.
                homeSpan = main.bound() * 1.9;
                limitR = main.bound() * 1.45;
                vcx = homeCx;
                vcz = homeCz;
                span = homeSpan;
                viewReady = true;
            }
        });
        requestRender();
    }

    private void requestRender() {
        final int gen = renderGen.incrementAndGet();
        post(() -> {
            // Skips renders already superseded while queued. render also checks between rows.
            if (gen != renderGen.get()) return; // a newer view/layout superseded this one
            var l = layout;
            if (l == null || !viewReady) return;
            Result r = render(l, gen);
            if (r != null) result = r;
        });
    }

    private Result render(ArchipelagoLayout l, int gen) {
        int n = res;
        double cx = vcx, cz = vcz, sp = span;
        // Each of the n x n cells samples the world at its centre. For example, span 1000 at res
        // 210 gives cells about 4.8 blocks wide.
        double cell = sp / n;
        int[] hs = new int[n * n];
        String[] bs = new String[n * n];
        int[] base = new int[n * n];
        for (int j = 0; j < n; j++) {
            // Aborting returns null, and the caller then keeps the previous result.
            if (gen != renderGen.get()) return null; // bail between rows: view moved on
            for (int i = 0; i < n; i++) {
                int x = (int) Math.round(cx - sp / 2 + (i + 0.5) * cell);
                int z = (int) Math.round(cz - sp / 2 + (j + 0.5) * cell);
                var s = l.sample(x, z);
                int k = j * n + i;
                hs[k] = s.height();
                bs[k] = s.biome();
                base[k] = IslandPreview.baseColor(s.biome());
            }
        }
        // Shaded relief: sea depth gradient, slope lighting and a contour notch
        // every 20 blocks. Shades quantize to 0.1.
        int sea = ArchipelagoLayout.SEA;
        int[] colors = new int[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                int h = hs[k];
                if (h < sea) {
                    // Water darkens with depth: the shade goes from 1.20 at the surface to 0.55 at
                    // 50 or more blocks deep. For example, h = 38 gives t = 0.5, shade 0.875,
                    // rounded to 0.9.
                    double t = Math.min(1.0, (sea - h) / 50.0);
                    colors[k] = IslandPreview.shade(base[k],
                            Math.round((1.20 - 0.65 * t) * 10.0) / 10.0);
                    continue;
                }
                // Central differences give the slope in height per block. hAt clamps at the grid
                // edges and flattens water.
                double gx = (hAt(hs, n, i + 1, j) - hAt(hs, n, i - 1, j)) / (2.0 * cell);
                double gz = (hAt(hs, n, i, j + 1) - hAt(hs, n, i, j - 1)) / (2.0 * cell);
                double len = Math.sqrt(gx * gx + gz * gz + 1);
                // Flat ground gives light = 0.7 and so k2 = 1.0. Slopes facing +x and +z brighten.
                double light = (0.6 * gx + 0.4 * gz + 0.7) / len;
                double k2 = 1.0 + 1.7 * (light - 0.7) / 0.87;
                // Height brightness ranges from 0.90 at sea level to 1.10 at 120 or more blocks
                // above it. For example, flat ground at 123 gives f = 1.1.
                double hk = 0.90 + 0.20 * Math.min(1.0, (h - sea) / 120.0);
                double f = Math.max(0.55, Math.min(1.35, k2)) * hk;
                // floorDiv keeps contour bands correct below zero. A band change to the right or
                // below marks the contour line.
                int level = Math.floorDiv(h, 20);
                if (level != Math.floorDiv(hAt(hs, n, i + 1, j), 20)
                        || level != Math.floorDiv(hAt(hs, n, i, j + 1), 20)) {
                    // Land within 2 blocks of sea level gets no notch, so the shoreline is not
                    // outlined.
                    if (h > sea + 2) f *= 0.78; // altitude contour notch
                }
                f = Math.round(f * 10.0) / 10.0; // fewer distinct colors = longer runs
                colors[k] = IslandPreview.shade(base[k], f);
            }
        }
        // Row-run RLE of the colors.
        int[] runs = new int[n * n * 4]; // x, row(j), len, color
        int m = 0;
        for (int j = 0; j < n; j++) {
            int start = 0;
            int color = colors[j * n];
            for (int i = 1; i <= n; i++) {
                // -2 is never a color, so the run in progress is always flushed at the row's end.
                int c = i < n ? colors[j * n + i] : -2;
                if (c != color) {
                    runs[m++] = start;
                    runs[m++] = j;
                    runs[m++] = i - start;
                    runs[m++] = color;
                    start = i;
                    color = c;
                }
            }
        }
        // Map markers: villages, then the spawn (x, z, color).
        double[][] villages = l.villageSites();
        int[] spawn = l.spawnPoint();
        // Three doubles per marker (x, z, color), with the spawn always last. markerKey and the
        // icon choice in render rely on that order.
        double[] mk = new double[(villages.length + 1) * 3];
        int q = 0;
        for (double[] v : villages) {
            mk[q++] = v[0];
            mk[q++] = v[1];
            mk[q++] = 0xE03030;
        }
        mk[q++] = spawn[0];
        mk[q++] = spawn[1];
        mk[q] = 0xFFE020;
        // Heights and biomes are kept per cell for the hover readout. cx/cz/span record which view
        // this render covers.
        return new Result(Arrays.copyOf(runs, m), hs, bs, n, cx, cz, sp, mk);
    }

    private static int hAt(int[] hs, int n, int i, int j) {
        i = Math.max(0, Math.min(n - 1, i));
        j = Math.max(0, Math.min(n - 1, j));
        // Clamped to sea level: water reads flat for the slope lighting.
        return Math.max(ArchipelagoLayout.SEA, hs[j * n + i]);
    }

    /** Back to the parent: hand the strokes and places over. */
    private void done() {
        java.util.List<String> lines = new ArrayList<>();
        for (Paint.Stroke st : strokes) lines.add(st.format());
        onDone.accept(lines, new HashMap<>(places)); // snapshot: no post-return shared writes
        minecraft.setScreen(parent);
    }

    // ---- points: left-click selects and drags or places, right-click removes ----

    /** Index of the point whose dot is under (mx,my), or -1. */
    private int hitPoint(double mx, double my) {
        int best = -1;
        // An 8 px radius, squared. The nearest dot within it wins.
        double bd = 64; // 8px radius, squared
        for (int i = 0; i < strokes.size(); i++) {
            Paint.Stroke st = strokes.get(i);
            if (!st.t().equals(ptType()) || st.p().length < 2) continue;
            double dx = mx - screenX(st.p()[0]);
            double dy = my - screenY(st.p()[1]);
            if (dx * dx + dy * dy <= bd) {
                bd = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    private int countOf(String type) {
        int n = 0;
        for (Paint.Stroke s : strokes) if (s.t().equals(type)) n++;
        return n;
    }

    /** A lake of radius r at (wx,wz) would come within 45 blocks of a village
     *  or the spawn marker. */
    private boolean lakeBlocked(double wx, double wz, double r) {
        Result res = result;
        if (res == null) return false;
        double[] mk = res.markers();
        for (int i = 0; i + 2 < mk.length; i += 3) {
            // For example, a lake of radius 40 must stay 85 blocks or more from every marker.
            // Before the first render nothing blocks.
            if (Math.hypot(mk[i] - wx, mk[i + 1] - wz) < r + 45) return true;
        }
        return false;
    }

    /** Label of the point navigator: selected position and total. */
    private net.minecraft.network.chat.Component pointText() {
        int total = 0, pos = 0;
        for (int i = 0; i < strokes.size(); i++) {
            if (strokes.get(i).t().equals(ptType())) {
                total++;
                if (i == selPoint) pos = total;
            }
        }
        if (isLake()) { // lakes also show their cap
            return Component.translatable("archipelago.paint.point_lake",
                    pos == 0 ? "-" : Integer.toString(pos), total, ArchipelagoLayout.lakeCap(cfg.mainSize()));
        }
        Component name = Component.translatable("archipelago.paint.point_auto");
        if (pos > 0) {
            String b = strokes.get(selPoint).b();
            if (b != null) name = Component.translatable("biome." + b.replace(':', '.'));
        }
        return Component.translatable("archipelago.paint.point_nav", name,
                pos == 0 ? "-" : Integer.toString(pos), total);
    }

    @Override
    public void tick() {
        super.tick();
        // The point-editor section only exists while a point is selected in point
        // mode: rebuild when that flips (placing the FIRST point opens its editors).
        boolean bptMode = isPt();
        boolean sel = bptMode && selPoint >= 0 && selPoint < strokes.size()
                && strokes.get(selPoint).t().equals(ptType());
        // The widgets are rebuilt when point mode or the selection differs from what init built.
        if (bptMode != builtBpt || sel != builtSel) rebuildWidgets();
    }

    /** < - select the previous point, > - the next one (wrapping ends). */
    private void navPoint(int dir) {
        java.util.List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < strokes.size(); i++) if (strokes.get(i).t().equals(ptType())) idx.add(i);
        if (idx.isEmpty()) return;
        int pos = idx.indexOf(selPoint);
        // With no selection, > starts at the first point and < at the last. Otherwise it wraps
        // around.
        pos = pos < 0 ? (dir > 0 ? 0 : idx.size() - 1) : Math.floorMod(pos + dir, idx.size());
        selectPoint(idx.get(pos));
        rebuildWidgets();
    }

    /** Load a point into the controls: what you see IS what you get. */
    private void selectPoint(int index) {
        selPoint = index;
        Paint.Stroke st = strokes.get(index);
        boolean lake = st.t().equals("lake");
        // Depends on TOOLS order: "lake" is second to last, "bpt" third to last and "tune" last.
        // Reordering TOOLS breaks this lookup.
        tool = TOOLS.length - (lake ? 2 : 3); // the point's own tool ("tune" is last)
        size = st.r();
        if (lake) {
            lkDepth = (int) Math.round(st.s() * 100);
            lkShore = st.n();
            return;
        }
        ptStrength = (int) Math.round(st.s() * 100);
        ptNoise = st.n();
        biome = 0;
        for (int i = 0; i < Paint.PAINT_BIOMES.length; i++) {
            if (Paint.PAINT_BIOMES[i].equals(st.b())) biome = i + 1;
        }
    }

    /** The size slider or biome picker changes the SELECTED point live. */
    private void changeSelected(int newSize, String newBiome, boolean biomeToo) {
        if (!isPt() || selPoint < 0 || selPoint >= strokes.size()) return;
        Paint.Stroke old = strokes.get(selPoint);
        if (!old.t().equals(ptType())) return;
        // A biome change keeps the radius; a size change is clamped to the tool's point range.
        int r = biomeToo ? old.r() : Math.max(ptMin(), Math.min(ptMax(), newSize));
        strokes.set(selPoint, biomeToo
                ? new Paint.Stroke(old.t(), r, 0.0, old.s(), old.n(), 0, "round", newBiome, old.p())
                : old.withR(r));
        redo.clear();
        cleared = null;
        postRebuild();
    }

    /** A look slider moved: a bpt stays a bpt, a lake a lake - kind and
     *  position kept. */
    private void changeSelectedLook() {
        if (!isPt() || selPoint < 0 || selPoint >= strokes.size()) return;
        Paint.Stroke old = strokes.get(selPoint);
        if (!old.t().equals(ptType())) return;
        if (isLake()) {
            strokes.set(selPoint, old.withLook(Math.max(0, Math.min(100, lkDepth)) / 100.0,
                    Math.max(0, Math.min(100, lkShore))));
        } else {
            strokes.set(selPoint, new Paint.Stroke("bpt", old.r(), 0.0,
                    Math.max(0, Math.min(100, ptStrength)) / 100.0,
                    Math.max(0, Math.min(100, ptNoise)), 0, "round", old.b(), old.p()));
        }
        redo.clear();
        cleared = null; // editing an edited stroke must not resurrect pre-edit strokes
        postRebuild();
    }

    private static void ring(GuiGraphics g, double cx, double cy, double rad, int color) {
        // 24 to 120 dots depending on the radius.
        int n = (int) Math.max(24, Math.min(120, rad * 1.2));
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n;
            int x = (int) Math.round(cx + Math.cos(a) * rad);
            int y = (int) Math.round(cy + Math.sin(a) * rad);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private void drawPoint(GuiGraphics g, double wx, double wz, int radius, String biomeId, boolean selected) {
        double x = screenX(wx);
        double y = screenY(wz);
        double rad = radius / span * mapSize; // radius is already in blocks
        ring(g, x, y, rad, selected ? 0xB0FFFFFF : 0x60FFFFFF);
        int c = biomeId == null ? 0x808080
                : biomeId.startsWith("#") ? Integer.parseInt(biomeId.substring(1), 16)
                        : IslandPreview.baseColor(biomeId);
        int ix = (int) Math.round(x), iy = (int) Math.round(y);
        int h = selected ? 7 : (selPoint >= 0 ? 3 : 4); // dim unselected while one is selected
        g.fill(ix - h, iy - h, ix + h + 1, iy + h + 1, 0xFF000000);
        g.fill(ix - h + 1, iy - h + 1, ix + h, iy + h, 0xFF000000 | c);
        int m = selected ? 2 : 1; // the point's EXACT coordinate
        g.fill(ix - m, iy - m, ix + m + 1, iy + m + 1, 0xFFFFFFFF);
    }

    // ---- tune mode: generated geometry as draggable handles ----

    private record Handle(String kind, double x, double z, int si, int j) {}
    private record Snap(java.util.List<Paint.Stroke> strokes, Map<String, Integer> places) {}
    // Own history: in tune mode undo steps tune edits (snapshot = strokes +
    // places together), in the other modes the paint.
    private final java.util.List<Snap> tuneHist = new ArrayList<>(), tuneRedo = new ArrayList<>();

    private Snap snap() {
        return new Snap(new ArrayList<>(strokes), new HashMap<>(places));
    }

    private void restore(Snap sn) {
        strokes.clear();
        strokes.addAll(sn.strokes());
        places.clear();
        places.putAll(sn.places());
        placesChanged();
    }

    private void tuneSnap() {
        tuneHist.add(snap());
        // History is capped at 80 steps, dropping the oldest.
        if (tuneHist.size() > 80) tuneHist.remove(0);
        // A new tune edit invalidates both the tune redo and the paint redo and clear.
        tuneRedo.clear();
        redo.clear();
        cleared = null;
    }
    // Handle si: >= 0 a stroke index, -1 an adopt handle stamping a copy from
    // the layout, -2 a shape handle whose drag writes place offsets.
    // j = node index / adopt index / shape code.
    private int tuneSi = -1, tuneJ = -1, tuneSet = -1;

    private java.util.List<Handle> tuneHandles() {
        var out = new ArrayList<Handle>();
        var l = layout;
        if (l == null) return out;
        try {
            var rvs = l.rivers();
            int added = 0;
            // Adopted rivers are tracked per source: a river stroke with a >= 1
            // covers rivers[a-1]; others count as added.
            boolean[] taken = new boolean[Math.max(1, rvs.size() + 1)];
            boolean ridgeTaken = false;
            // Adopted peaks with a source index of 64 or more are not tracked. Their adopt handles
            // stay offered.
            boolean[] peakTaken = new boolean[64];
            for (int i = 0; i < strokes.size(); i++) {
                Paint.Stroke st = strokes.get(i);
                if (st.t().equals("river")) {
                    if (st.a() >= 1 && st.a() < taken.length) taken[st.a()] = true; else added++;
                    for (int j = 0; j + 1 < st.p().length; j += 2)
                        out.add(new Handle("node", st.p()[j], st.p()[j + 1], i, j / 2));
                } else if (st.t().equals("mtn")) {
                    if (st.a() >= 1) ridgeTaken = true; // adopted already
                    for (int j = 0; j + 1 < st.p().length; j += 2)
                        out.add(new Handle("mnode", st.p()[j], st.p()[j + 1], i, j / 2));
                } else if (st.t().equals("peak") && st.p().length >= 2) {
                    if (st.a() >= 1 && st.a() < peakTaken.length) peakTaken[st.a()] = true;
                    out.add(new Handle("peak", st.p()[0], st.p()[1], i, 0)); // drag = MOVE the peak
                } else if (st.t().equals("lake") && st.p().length >= 2) {
                    out.add(new Handle("lake", st.p()[0], st.p()[1], i, 0)); // drag = MOVE the lake
                }
            }
            // Rivers from user-added strokes sit in the layout's river list too. Only the first
            // size-minus-added entries get adopt handles.
            int gen = rvs.size() - added;
            for (int i = 0; i < gen && i < rvs.size(); i++) {
                if (!taken[Math.min(taken.length - 1, i + 1)]) {
                    double[][] pts = rvs.get(i).pts;
                    // An adopt handle sits on the river's middle point.
                    double[] mid = pts[pts.length / 2];
                    out.add(new Handle("adoptR", mid[0], mid[1], -1, i));
                }
            }
            var zz = l.start().zones;
            if (!ridgeTaken && zz.mw > 0 && zz.spine != null && zz.spine.length >= 2) {
                double[] m = zz.spine[zz.spine.length / 2];
                out.add(new Handle("adoptM", m[0], m[1], -1, 0));
            }
            var pk = l.peakGen();
            for (int i = 0; i < pk.size(); i++)
                if (i + 1 >= peakTaken.length || !peakTaken[i + 1])
                    out.add(new Handle("adoptP", pk.get(i)[0], pk.get(i)[1], -1, i));
            var lk = l.lakeGen();
            for (int i = 0; i < lk.size(); i++)
                if (lk.get(i) != null) out.add(new Handle("adoptL", lk.get(i)[0], lk.get(i)[1], -1, i));
            addShapeHandles(l, out);
        } catch (RuntimeException ignored) {
            // layout not readable right now: return what was collected
        }
        return out;
    }

    /** Shape handles: bay (shape 2) centre/length/width; channels (shape 4)
     *  junction + per-channel turn/curl/width handles. */
    private void addShapeHandles(ArchipelagoLayout l, java.util.List<Handle> out) {
        var big = l.start().big;
        var zz = l.start().zones;
        if (zz.shape == ArchipelagoLayout.SHAPE_HORSESHOE) { // bay ellipse
            double cx = big.cx + zz.bayX, cz = big.cz + zz.bayZ;
            double a = zz.bayR * zz.bayStretch, b = zz.bayR;
            out.add(new Handle("bay", cx, cz, -2, 0)); // centre: move
            out.add(new Handle("bayL", cx + zz.bayCos * a, cz + zz.baySin * a, -2, 1)); // elongation + rotation
            out.add(new Handle("bayW", cx - zz.baySin * b, cz + zz.bayCos * b, -2, 2)); // width
        }
        double[][] cv = zz.shape == ArchipelagoLayout.SHAPE_DEFRAG ? l.channelView() : null;
        if (cv == null) return;
        // cv[0] holds channel count, junction x/z offset from the main island, base gap g and
        // reach R. cv[1 + k] holds channel k's phi, phi0, extra half-width and its two curls.
        int n = (int) cv[0][0];
        double jx = big.cx + cv[0][1], jz = big.cz + cv[0][2];
        // Grip radii: turn at 1.15 R, curls at T/3 and 2T/3, width at 0.62 R. tuneSetDrop uses the
        // same radii to read a drop back.
        double g = cv[0][3], R = cv[0][4], T = 1.25 * R;
        for (int k = 0; k < n; k++) {
            double ae = l.channelAngle(k, 1.15 * R); // channel end
            double a1 = l.channelAngle(k, T / 3), a2 = l.channelAngle(k, 2.0 * T / 3); // curl grips
            double rw = 0.62 * R, aw = l.channelAngle(k, rw);
            double half = g / 2 + cv[1 + k][2]; // this channel's half-width at that point
            // Codes 10 + k, 20 + k, 30 + k and 40 + k carry the grip kind and channel index into
            // tuneSetDrop and tuneSetReset.
            out.add(new Handle("turn", jx + Math.cos(ae) * 1.15 * R, jz + Math.sin(ae) * 1.15 * R, -2, 10 + k));
            out.add(new Handle("pen", jx + Math.cos(a1) * T / 3, jz + Math.sin(a1) * T / 3, -2, 20 + k));
            out.add(new Handle("pen", jx + Math.cos(a2) * 2.0 * T / 3, jz + Math.sin(a2) * 2.0 * T / 3, -2, 30 + k));
            out.add(new Handle("cwid", jx + Math.cos(aw) * rw - Math.sin(aw) * half, // the half-width grip
                    jz + Math.sin(aw) * rw + Math.cos(aw) * half, -2, 40 + k));
        }
        out.add(new Handle("jct", jx, jz, -2, 3));
    }

    /** Stored place offset, 0 when unset. */
    private int place(String key) {
        Integer v = places.get(key);
        return v == null ? 0 : v;
    }

    private static int clampI(long v, int lo, int hi) {
        return (int) Math.max(lo, Math.min(hi, v));
    }

    /** Drop a drag onto a shape handle: convert position/angle (and curl)
     *  to place offsets against the current geometry. */
    private void tuneSetDrop(int code, double x, double z) {
        var l = layout;
        if (l == null) return;
        var big = l.start().big;
        var zz = l.start().zones;
        var nv = new HashMap<String, Integer>();
        if (code <= 2) { // bay
            double cx = big.cx + zz.bayX, cz = big.cz + zz.bayZ;
            double dx = x - cx, dz = z - cz;
            if (code == 0) {
                nv.put("bay_dx", clampI(Math.round(place("bay_dx") + dx), -4000, 4000));
                nv.put("bay_dz", clampI(Math.round(place("bay_dz") + dz), -4000, 4000));
            } else if (code == 1) {
                // Elongation is stored in percent over the plain radius. For example, with bayR =
                // 100, a grip dropped 180 blocks from the centre stores 80. Drops inside the
                // radius clamp to 0.
                nv.put("bay_el", clampI(Math.round((Math.hypot(dx, dz) / zz.bayR - 1.0) * 100), 0, 300));
                long deg = Math.round(Math.toDegrees(Math.atan2(dz, dx)));
                // atan2 spans -180..180 but an ellipse axis has no direction. Folding into -90..90
                // turns, for example, 135 into -45, which is the same axis.
                if (deg > 90) deg -= 180; // bay axes are unsigned: keep the shortest turn
                if (deg < -90) deg += 180;
                nv.put("bay_rot", (int) deg);
            } else { // width grip: lateral distance against the default radius
                // Projects the drop onto the bay's minor axis, which is (-sin, cos).
                double r = Math.abs(-zz.baySin * dx + zz.bayCos * dz);
                // bayR already includes the current bay_dr, so this recovers the generated radius.
                // For example, bayR 120 with bay_dr 20 gives base 100, and a drop 140 out then
                // stores 40.
                double base = zz.bayR - place("bay_dr");
                nv.put("bay_dr", clampI(Math.round(r - base), -2000, 2000));
            }
        } else { // channels
            double[][] cv = l.channelView();
            if (cv == null) return;
            double jx = big.cx + cv[0][1], jz = big.cz + cv[0][2];
            double g = cv[0][3], R = cv[0][4], T = 1.25 * R;
            double lim = 0.33 * R; // the junction centre's free zone, in blocks
            if (code == 3) { // junction: centre offset such that base + place = drop - big
                // Subtracts the clamped current offset from the reported position to recover the
                // generated base. The new offset is then the drop relative to that base, clamped
                // to the +/-0.33 R free zone. For example, R = 300 allows at most +/-99 blocks.
                double bx = cv[0][1] - Math.max(-lim, Math.min(lim, place("jct_dx")));
                double bz = cv[0][2] - Math.max(-lim, Math.min(lim, place("jct_dz")));
                nv.put("jct_dx", (int) Math.round(Math.max(-lim, Math.min(lim, x - big.cx - bx))));
                nv.put("jct_dz", (int) Math.round(Math.max(-lim, Math.min(lim, z - big.cz - bz))));
            } else {
                // Shape codes are 10 * kind + channel index, matching the handles built in
                // addShapeHandles: 1x turn, 2x and 3x curl grips, 4x width. Codes 0-2 are the bay
                // and 3 is the junction, both handled above.
                int k = code % 10, kind = code / 10;
                // A code can outlive a rebuild that lowered the channel count. An index past
                // cv[0][0] is then dropped.
                if (k >= (int) cv[0][0]) return;
                double am = Math.atan2(z - jz, x - jx);
                double phi = cv[1 + k][0], phi0 = cv[1 + k][1], ca = cv[1 + k][3], cb = cv[1 + k][4];
                if (kind == 1) { // turn: rotate the channel so its end points at the drop
                    double rh = 1.15 * R;
                    // Subtracting the end bend means the stored rotation turns the channel's base
                    // direction. With that stored, the bent end lands on the drop rather than
                    // overshooting by the bend.
                    double extra = l.channelAngle(k, rh) - phi; // bend it already has at the end
                    double deg = Math.toDegrees(am - extra - phi0);
                    // Wraps the angle to [-180, 180). For example, 200 becomes -160 and -200
                    // becomes 160. Adding 540 first keeps the left operand positive for typical
                    // inputs.
                    deg = ((deg + 540) % 360 + 360) % 360 - 180;
                    // Rounds to the nearest 5 degrees, then clamps to -90..90. For example, -47
                    // becomes round(-9.4) * 5 = -45. Math.round of a double returns a long, hence
                    // 5L.
                    nv.put("chan_rot_" + (k + 1), clampI(Math.round(deg / 5) * 5L, -90, 90));
                } else if (kind == 2 || kind == 3) { // curl grip: set that leg's curl
                    boolean first = kind == 2;
                    double r = first ? T / 3 : 2.0 * T / 3;
                    // Both curl grips measure their angle against channelBase at the grip's own
                    // radius, T/3 or 2T/3. These radii must match the ones addShapeHandles used to
                    // place the grips.
                    double off = am - l.channelBase(k, r); // what the curl adds at that radius
                    // Wraps off into [-pi, pi). The second modulo is needed because Java's % keeps
                    // the sign of a negative operand. For example, 3.5 rad becomes -2.78 rad, so a
                    // grip dragged past the back side turns the short way.
                    off = ((off + 3 * Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;
                    double other = first ? cb : ca; // the untouched leg keeps its own curve
                    // off = (4/9)*touched + (2/9)*other  =>  solve the touched leg
                    double v = (off - other * 2.0 / 9.0) / (4.0 / 9.0);
                    nv.put((first ? "chan_ca_" : "chan_cb_") + (k + 1), clampI(Math.round(Math.toDegrees(v)), -60, 60));
                } else if (kind == 4) { // width grip: distance from the channel centreline = half-width change
                    double rw = 0.62 * R;
                    double aw = l.channelAngle(k, rw);
                    // Signed distance across the channel at radius 0.62 R. The full width is twice
                    // its magnitude, minus the base gap g. For example, g = 20 and off = 25 store
                    // 30.
                    double off = -Math.sin(aw) * (x - jx) + Math.cos(aw) * (z - jz); // right-of-flow distance
                    nv.put("chan_w_" + (k + 1), clampI(Math.round(2.0 * Math.abs(off) - g), -20, 300));
                }
            }
        }
        // Only a drop that changes some stored value records an undo step and triggers a rebuild.
        boolean same = true;
        for (var e : nv.entrySet()) {
            if (place(e.getKey()) != e.getValue()) same = false;
        }
        if (same) return;
        tuneSnap(); // one undo step per drop
        for (var e : nv.entrySet()) {
            // A zero offset is removed rather than stored, so untouched keys stay absent from
            // places and from cfg.extra.
            if (e.getValue() == 0) places.remove(e.getKey()); else places.put(e.getKey(), e.getValue());
        }
        placesChanged();
    }

    /** Right-click a shape handle: reset THIS part to the generated default. */
    private void tuneSetReset(int code) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        if (code <= 2) {
            keys.addAll(java.util.List.of("bay_dx", "bay_dz", "bay_dr", "bay_el", "bay_rot"));
        } else if (code == 3) keys.addAll(java.util.List.of("jct_dx", "jct_dz"));
        else {
            // code % 10 + 1 gives the 1-based channel suffix used by the chan_* keys.
            int k = code % 10 + 1;
            keys.addAll(java.util.List.of("chan_rot_" + k, "chan_ca_" + k, "chan_cb_" + k, "chan_w_" + k));
        }
        boolean any = false;
        for (String k : keys) if (place(k) != 0) any = true;
        if (!any) return;
        tuneSnap();
        for (String k : keys) places.remove(k);
        placesChanged();
    }

    private Handle tuneHit(double mx, double my) {
        Handle best = null;
        double bd = 49; // 7px radius
        for (Handle h : tuneHandles()) {
            double dx = mx - screenX(h.x()), dy = my - screenY(h.z());
            if (dx * dx + dy * dy <= bd) {
                bd = dx * dx + dy * dy;
                best = h;
            }
        }
        return best;
    }

    private boolean tuneClick(double mx, double my, int button) {
        Handle h = tuneHit(mx, my);
        if (button == 0 && h != null) {
            var l = layout;
            if (h.si() == -1 && l != null) { // a generated part: adopt a copy
                tuneAdopt(l, h);
                return true;
            }
            if (h.si() == -2) { // a shape handle: drag to redraw
                tuneSet = h.j();
                dragWX = h.x();
                dragWZ = h.z();
                return true;
            }
            tuneSi = h.si();
            tuneJ = h.j();
            dragWX = h.x();
            dragWZ = h.z();
            return true;
        }
        if (button == 1 && h != null && h.si() == -2) {
            tuneSetReset(h.j()); // right-click a shape part = back to the default
            return true;
        }
        if (button == 1 && h != null && h.si() >= 0) {
            Paint.Stroke st = strokes.get(h.si());
            if (h.kind().equals("node") || h.kind().equals("mnode")) {
                // Four ints are two nodes, the fewest a line keeps.
                if (st.p().length <= 4) return true; // keep at least two points
                tuneSnap();
                // Drop the node together with its matching hd entry.
                int[] np = new int[st.p().length - 2];
                int o = 0;
                for (int k = 0; k < st.p().length; k += 2) {
                    if (k / 2 == h.j()) continue;
                    np[o++] = st.p()[k];
                    np[o++] = st.p()[k + 1];
                }
                int[][] hd = st.hd();
                if (hd != null) {
                    var nh = new java.util.ArrayList<int[]>();
                    for (int k = 0; k < hd.length; k++) if (k != h.j()) nh.add(hd[k]);
                    hd = nh.toArray(new int[0][]);
                }
                strokes.set(h.si(), new Paint.Stroke(st.t(), st.r(), st.h(), st.s(), st.n(),
                        st.a(), st.sh(), st.b(), np, st.e(), st.g(), hd));
            } else { // peak or lake: remove the stroke (undoable)
                tuneSnap();
                strokes.remove(h.si());
            }
            postRebuild();
            return true;
        }
        // In tune mode any other click, left included, pans. mouseReleased ends it for button 0.
        panning = true; // empty ground pans
        return true;
    }

    /** Bake a generated part into the strokes, so editing it has one source of truth. */
    private void tuneAdopt(ArchipelagoLayout l, Handle h) {
        Paint.Stroke st = null;
        switch (h.kind()) {
            case "adoptR" -> {
                double[][] pts = l.rivers().get(h.j()).pts;
                // Resample sparsely (every 4th point) so the copy stays a clean curve.
                java.util.List<Integer> p = new java.util.ArrayList<>();
                // For example, a 50-point river keeps points 0, 4, ..., 48. Point 49 is appended
                // only if it lies more than 30 blocks from point 48.
                for (int k = 0; k < pts.length; k += 4) {
                    p.add((int) Math.round(pts[k][0]));
                    p.add((int) Math.round(pts[k][1]));
                }
                double[] last = pts[pts.length - 1];
                if (Math.hypot(p.get(p.size() - 2) - last[0], p.get(p.size() - 1) - last[1]) > 30) {
                    p.add((int) Math.round(last[0]));
                    p.add((int) Math.round(last[1]));
                } // keep the true end point
                // a = source index + 1 marks this river as adopted, so its adopt handle
                // disappears.
                st = new Paint.Stroke("river", Math.max(4, cfg.riverWidth()), 0.0, 1.0, 0,
                        h.j() + 1, "round", null, p.stream().mapToInt(Integer::intValue).toArray());
            }
            case "adoptM" -> {
                var zz = l.start().zones;
                int[] p = new int[zz.spine.length * 2];
                for (int k = 0; k < zz.spine.length; k++) {
                    p[2 * k] = (int) Math.round(zz.spine[k][0]);
                    p[2 * k + 1] = (int) Math.round(zz.spine[k][1]);
                }
                // Range width and peak reach are clamped into the 20..400 resize range.
                st = new Paint.Stroke("mtn", Math.max(20, Math.min(400, (int) Math.round(zz.mw))), 0.0,
                        1.0, 0, 1, "round", null, p);
            }
            case "adoptP" -> {
                double[] e = l.peakGen().get(h.j());
                st = new Paint.Stroke("peak", Math.max(20, Math.min(400, (int) Math.round(e[2]))),
                        0.0, 1.0, 0, h.j() + 1, "round", null,
                        new int[]{(int) Math.round(e[0]), (int) Math.round(e[1])});
            }
            case "adoptL" -> {
                double[] k = l.lakeGen().get(h.j());
                if (k == null) return;
                // Size, depth fraction and shore softness from the generated
                // entry; the source index is recorded as h.j() + 1.
                st = new Paint.Stroke("lake", Math.max(8, Math.min(150, (int) Math.round(k[2]))), 0.0,
                        Math.max(0.02, Math.min(1.0, k[3])),
                        Math.max(10, Math.min(100, (int) Math.round(k[4] * 100))), 0, "round", null,
                        new int[]{(int) Math.round(k[0]), (int) Math.round(k[1])}, 0, h.j() + 1, null);
            }
            default -> {
            }
        }
        if (st == null) return;
        tuneSnap();
        strokes.add(st);
        postRebuild();
    }

    private void tuneDrop(int x, int z) {
        int si = tuneSi, j = tuneJ;
        tuneSi = -1;
        tuneJ = -1;
        if (si < 0 || si >= strokes.size()) return;
        Paint.Stroke st = strokes.get(si);
        // A lake dropped onto a village or the spawn springs back with a notice.
        if (st.t().equals("lake") && lakeBlocked(x, z, st.r())) {
            notice = Component.translatable("archipelago.paint.lake_blocked").getString();
            return;
        }
        int[] np = st.p().clone();
        // A stale node index past the stroke's points is ignored.
        if (2 * j + 1 >= np.length) return;
        // Dropping a node where it was records no undo step.
        if (np[2 * j] == x && np[2 * j + 1] == z) return;
        tuneSnap();
        np[2 * j] = x;
        np[2 * j + 1] = z;
        strokes.set(si, st.withP(np));
        postRebuild();
    }

    /** Shift+wheel over a lake, peak or mountain handle resizes it by ~10%. */
    private boolean tuneResize(double mx, double my, boolean up) {
        Handle h = tuneHit(mx, my);
        if (h == null || h.si() < 0) return false;
        Paint.Stroke st = strokes.get(h.si());
        int lo, hi;
        switch (st.t()) { // per-kind size range
            case "lake" -> { lo = 8; hi = 150; }
            case "peak", "mtn" -> { lo = 20; hi = 400; }
            default -> { return false; } // rivers keep their width
        }
        // Scales by 1.1 or 10/11 and then steps one more block, so small radii still move. For
        // example, 8 goes to round(8.8) + 1 = 10, and 10 goes back to round(9.09) - 1 = 8.
        int r = Math.max(lo, Math.min(hi,
                (int) Math.round(st.r() * (up ? 1.1 : 10.0 / 11.0)) + (up ? 1 : -1)));
        // At a range limit nothing changes and no undo step is taken, but the wheel is still
        // consumed.
        if (r == st.r()) return true;
        tuneSnap();
        strokes.set(h.si(), st.withR(r));
        postRebuild();
        return true;
    }

    private void drawTune(GuiGraphics g, int mouseX, int mouseY) {
        // Rivers + mountain ranges as lines; the edited one follows the cursor.
        for (int i = 0; i < strokes.size(); i++) {
            Paint.Stroke st = strokes.get(i);
            boolean river = st.t().equals("river");
            if (!river && !st.t().equals("mtn")) continue;
            int[] p = st.p().clone();
            // The dragged node is drawn at the cursor until it is dropped.
            if (i == tuneSi && 2 * tuneJ + 1 < p.length) {
                p[2 * tuneJ] = (int) Math.round(dragWX);
                p[2 * tuneJ + 1] = (int) Math.round(dragWZ);
            }
            for (int k = 0; k + 3 < p.length; k += 2) {
                double x0 = screenX(p[k]), y0 = screenY(p[k + 1]);
                double x1 = screenX(p[k + 2]), y1 = screenY(p[k + 3]);
                // One dot about every 3 screen pixels.
                int n = (int) Math.max(1, Math.hypot(x1 - x0, y1 - y0) / 3);
                for (int q = 0; q <= n; q++) {
                    int x = (int) Math.round(x0 + (x1 - x0) * q / n);
                    int y = (int) Math.round(y0 + (y1 - y0) * q / n);
                    g.fill(x, y, x + 1, y + 1, river ? 0xFF60A0FF : 0xFFD0C0B0);
                }
            }
            if (!river) { // mountain width ring at the middle node
                // Even index of the middle node. For example, 5 nodes (10 ints) give index 4 (node
                // 2), and 4 nodes (8 ints) also give index 4.
                ring(g, screenX(p[p.length / 2 / 2 * 2]),
                        screenY(p[p.length / 2 / 2 * 2 + 1]), st.r() / span * mapSize, 0x50FFFFFF);
            }
        }
        drawShapeGuides(g);
        // No hover growth while a handle is being dragged.
        Handle hover = tuneSi < 0 && tuneSet < 0 ? tuneHit(mouseX, mouseY) : null;
        for (Handle h : tuneHandles()) {
            boolean moving = (h.si() >= 0 && h.si() == tuneSi && h.j() == tuneJ)
                    || (h.si() == -2 && h.j() == tuneSet); // drawn at the drag position
            double wx = moving ? dragWX : h.x(), wz = moving ? dragWZ : h.z();
            int x = (int) Math.round(screenX(wx));
            int y = (int) Math.round(screenY(wz));
            int r = (h.equals(hover) || moving) ? 4 : 3; // hovered/dragged handles grow
            int c = switch (h.kind()) {
                case "node" -> 0xFF60A0FF;
                case "mnode" -> 0xFFD0C0B0;
                case "peak" -> 0xFFFFD000;
                case "lake" -> 0xFF3B82D0;
                case "bay", "jct" -> 0xFFFFD400;
                case "bayL", "turn" -> 0xFFFFFFFF;
                case "bayW", "cwid" -> 0xFF9BE08A;
                case "pen" -> 0xFFFF9AD5;
                default -> 0xFFFF8C00; // adopt handles
            };
            if (h.kind().equals("peak") && h.si() >= 0) // editable peaks show a soft reach ring
                ring(g, x, y, strokes.get(h.si()).r() / span * mapSize, 0x60FFD000);
            g.fill(x - r - 1, y - r - 1, x + r + 2, y + r + 2, 0xFF000000);
            g.fill(x - r, y - r, x + r + 1, y + r + 1, c);
            if (h.si() == -1) g.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF); // adopt = white core
        }
    }

    /** Bay ellipse outline + the channel centrelines, dotted. */
    private void drawShapeGuides(GuiGraphics g) {
        var l = layout;
        if (l == null) return;
        try {
            var big = l.start().big;
            var zz = l.start().zones;
            if (zz.shape == ArchipelagoLayout.SHAPE_HORSESHOE) { // bay ellipse
                double cx = big.cx + zz.bayX, cz = big.cz + zz.bayZ;
                double a = zz.bayR * zz.bayStretch, b = zz.bayR;
                for (int i = 0; i < 96; i++) {
                    double t = i / 96.0 * 2 * Math.PI;
                    double u = a * Math.cos(t), v = b * Math.sin(t);
                    int x = (int) Math.round(screenX(cx + u * zz.bayCos - v * zz.baySin));
                    int y = (int) Math.round(screenY(cz + u * zz.baySin + v * zz.bayCos));
                    g.fill(x, y, x + 1, y + 1, 0xC0FFD400);
                }
            }
            double[][] cv = zz.shape == ArchipelagoLayout.SHAPE_DEFRAG ? l.channelView() : null;
            if (cv != null) { // channel centrelines
                double jx = big.cx + cv[0][1], jz = big.cz + cv[0][2];
                double R = cv[0][4];
                for (int k = 0; k < (int) cv[0][0]; k++) {
                    // The dot step is about 3 screen pixels in blocks, never under 2 blocks.
                    for (double r = 4; r <= 1.25 * R; r += Math.max(2, span / mapSize * 3)) {
                        double an = l.channelAngle(k, r);
                        int x = (int) Math.round(screenX(jx + Math.cos(an) * r));
                        int y = (int) Math.round(screenY(jz + Math.sin(an) * r));
                        g.fill(x, y, x + 1, y + 1, 0xC0FFFFFF);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // layout not readable right now: skip the guides this frame
        }
    }

    // ---- markers: drag left to move, right to clear, click a village to set its type ----

    private static String markerKey(int idx, int count) {
        // Markers are villages first and spawn last (see render), so the last index is always the
        // spawn.
        return idx == count - 1 ? "spawn" : "v" + (idx + 1);
    }

    /** Click on a village icon: open the type picker. Spawn has no type. */
    private void openVillageType(int idx, int count) {
        String key = markerKey(idx, count);
        if (key.equals("spawn")) return;
        Integer now = places.get(key + "_type");
        keepWorker = true; // the picker returns here: keep the worker alive
        minecraft.setScreen(new VillageTypeScreen(this, now == null ? 0 : now,
                v -> {
                    if (v == 0) places.remove(key + "_type");
                    else places.put(key + "_type", v);
                    placesChanged();
                }));
    }

    /** Drop a marker at (x,z): snap to the nearest spot high enough when it
     *  landed too low, and remember it under <key>_x/_z. */
    private void dropMarker(int idx, int count, int x, int z) {
        String key = markerKey(idx, count);
        // Sea level 63 as used elsewhere here, so spawn needs height 64 and villages 65.
        int need = ArchipelagoLayout.SEA + (key.equals("spawn") ? 1 : 2); // spawn needs 1 block above sea, villages 2
        // The search runs on the worker against the current layout.
        post(() -> {
            var l = layout;
            if (l == null) return;
            int fx = x, fz = z;
            if (l.sample(x, z).height() < need) {
                boolean found = false;
                // Rings grow by 6 blocks up to 600, with max(8, r/4) samples each: 8 points at r =
                // 6 and 150 at r = 600. The first sample high enough wins.
                for (int r = 6; r <= 600 && !found; r += 6) {
                    int n = Math.max(8, Math.round(r / 4.0f));
                    for (int a = 0; a < n; a++) {
                        double ang = (double) a / n * 2 * Math.PI;
                        int px = (int) Math.round(x + Math.cos(ang) * r);
                        int pz = (int) Math.round(z + Math.sin(ang) * r);
                        if (l.sample(px, pz).height() >= need) {
                            fx = px;
                            fz = pz;
                            found = true;
                            break;
                        }
                    }
                }
                // No high-enough ground within 600 blocks: the marker keeps its previous place.
                if (!found) return;
            }
            places.put(key + "_x", fx);
            places.put(key + "_z", fz);
        });
        placesChanged();
    }

    // Settings keys the places write: mirrored into cfg.extra for persistence,
    // while `places` stays the screen's own copy.
    private static final String[] PLACE_KEYS = {"v1_x", "v1_z", "v2_x", "v2_z", "spawn_x", "spawn_z",
            "v1_type", "v2_type", "bay_dx", "bay_dz", "bay_dr", "bay_el",
            "bay_rot", "jct_dx", "jct_dz", "chan_rot_1", "chan_rot_2", "chan_rot_3", "chan_rot_4", "chan_rot_5",
            "chan_w_1", "chan_w_2", "chan_w_3", "chan_w_4", "chan_w_5",
            "chan_ca_1", "chan_ca_2", "chan_ca_3", "chan_ca_4", "chan_ca_5",
            "chan_cb_1", "chan_cb_2", "chan_cb_3", "chan_cb_4", "chan_cb_5"};

    /** A place changed: write it into cfg on the worker and rebuild the
     *  layout so the change takes effect. */
    private void placesChanged() {
        // This task is queued before postRebuild's task on the same single worker thread. The
        // rebuild therefore always reads the cfg with the new places written in.
        post(() -> {
            java.util.Map<String, Integer> ex = new HashMap<>(cfg.extra());
            // Every place key is removed first, so a key reset in places also disappears from
            // cfg.extra instead of keeping its old value.
            for (String k : PLACE_KEYS) ex.remove(k);
            ex.putAll(places);
            cfg = cfg.withExtra(ex);
        });
        postRebuild();
    }

    // ---- view math ----

    private double worldX(double sx) {
        return vcx - span / 2 + (sx - mapX) / mapSize * span;
    }

    private double worldZ(double sy) {
        return vcz - span / 2 + (sy - mapY) / mapSize * span;
    }

    private double screenX(double wx) {
        return mapX + (wx - (vcx - span / 2)) / span * mapSize;
    }

    private double screenY(double wz) {
        return mapY + (wz - (vcz - span / 2)) / span * mapSize;
    }

    private boolean inMap(double mx, double my) {
        return mx >= mapX && my >= mapY && mx < mapX + mapSize && my < mapY + mapSize;
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first; the map only sees clicks they did not take.
        if (super.mouseClicked(mx, my, button)) return true;
        if (inMap(mx, my) && viewReady) {
            setFocused(null); // drop keyboard focus from the widgets
            // Canvas limit: left clicks outside the limit circle do nothing.
            // Navigation stays free.
            if (button == 0 && !insideLimit(worldX(mx), worldZ(my))) {
                return true;
            }
            if (isTuneMode()) return tuneClick(mx, my, button);
            Result rr = result;
            if (rr != null && (button == 0 || button == 1)) {
                double[] mk = rr.markers();
                int best = -1;
                // A 10 px radius, squared, around each marker. The nearest marker within it wins.
                double bd = 100; // 10px hit radius, squared
                for (int i = 0; i * 3 + 2 < mk.length; i++) {
                    double dx = mx - screenX(mk[i * 3]), dy = my - screenY(mk[i * 3 + 1]);
                    if (dx * dx + dy * dy <= bd) {
                        bd = dx * dx + dy * dy;
                        best = i;
                    }
                }
                if (best >= 0) {
                    if (button == 0) {
                        dragMarker = best; // snapped to high enough ground on drop
                        dragWX = worldX(mx);
                        dragWZ = worldZ(my);
                        dragStartMX = mx;
                        dragStartMY = my; // movement past a few px = a DRAG, no click
                    } else {
                        String key = markerKey(best, mk.length / 3);
                        places.remove(key + "_x"); // back to automatic
                        places.remove(key + "_z");
                        placesChanged();
                    }
                    return true;
                }
            }
            if (isPt()) {
                int hit = hitPoint(mx, my);
                if (button == 0) {
                    notice = ""; // any fresh point interaction clears the last notice
                    if (hit >= 0) {
                        movingPoint = hit;
                        // selectPoint may switch the tool. The widget rebuild waits for release
                        // via syncWidgets, so the drag is not cut off by a rebuild.
                        selectPoint(hit); // select and drag in one gesture
                        syncWidgets = true;
                    } else {
                        // A new lake is refused with a notice at the cap or
                        // too close to a marker.
                        if (isLake() && countOf("lake") >= ArchipelagoLayout.lakeCap(cfg.mainSize())) {
                            notice = Component.translatable("archipelago.paint.lake_limit",
                                    ArchipelagoLayout.lakeCap(cfg.mainSize())).getString();
                            return true;
                        }
                        if (isLake() && lakeBlocked(worldX(mx), worldZ(my), size)) {
                            notice = Component.translatable("archipelago.paint.lake_blocked").getString();
                            return true;
                        }
                        placingPoint = true; // release places the point
                    }
                    dragWX = worldX(mx);
                    dragWZ = worldZ(my);
                    return true;
                }
                if (button == 1 && hit >= 0) {
                    // Removing a stroke shifts later indices, so the selection is cleared.
                    strokes.remove(hit);
                    selPoint = -1;
                    redo.clear();
                    cleared = null;
                    postRebuild();
                    return true;
                }
            }
            if (button == 0) {
                painting = true;
                path.clear();
                path.add(new int[]{(int) Math.round(worldX(mx)), (int) Math.round(worldZ(my))});
                return true;
            }
            // Right or middle drag pans.
            if (button == 1 || button == 2) {
                panning = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (tuneSet >= 0) { // a shape handle follows the cursor
            dragWX = worldX(mx);
            dragWZ = worldZ(my);
            return true;
        }
        if (tuneSi >= 0) { // same rule as placing: only inside the limit
            double[] c = clampToLimit(worldX(mx), worldZ(my));
            dragWX = c[0];
            dragWZ = c[1];
            return true;
        }
        // Free motion paints or pans. Dragged markers and points only move the live target, which
        // is applied on release.
        if (dragMarker < 0 && movingPoint < 0 && !placingPoint) {
            if (painting) {
                // Path samples stay inside the limit circle.
                int[] last = path.get(path.size() - 1);
                double x = worldX(mx), z = worldZ(my);
                if (!insideLimit(x, z)) return true; // off-limit motion neither lays nor cuts the stroke
                // Path samples are at least max(4, 0.15 * size) blocks apart. For example, size 80
                // gives 12 blocks.
                if (Math.hypot(x - last[0], z - last[1]) >= Math.max(4, size * 0.15)) {
                    path.add(new int[]{(int) Math.round(x), (int) Math.round(z)});
                }
                return true;
            }
            if (panning) {
                vcx -= dx / mapSize * span;
                vcz -= dy / mapSize * span;
                clampView();
                return true;
            }
            return super.mouseDragged(mx, my, button, dx, dy);
        }
        // Dragged markers and points stay inside the limit circle.
        double[] c = clampToLimit(worldX(mx), worldZ(my));
        dragWX = c[0];
        dragWZ = c[1];
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (tuneSet >= 0 && button == 0) {
            int code = tuneSet;
            tuneSet = -1;
            tuneSetDrop(code, dragWX, dragWZ);
            return true;
        }
        if (tuneSi >= 0 && button == 0) {
            tuneDrop((int) Math.round(dragWX), (int) Math.round(dragWZ));
            return true;
        }
        if (panning && button == 0 && isTuneMode()) {
            panning = false;
            requestRender(); // render the panned view
            return true;
        }
        if (dragMarker >= 0 && button == 0) {
            int idx = dragMarker, count = result == null ? 0 : result.markers().length / 3;
            dragMarker = -1;
            // Less than 4 px of total mouse movement counts as a click rather than a drag.
            if (count > 0 && Math.abs(mx - dragStartMX) + Math.abs(my - dragStartMY) < 4) {
                openVillageType(idx, count); // a click (no real drag): open the type picker
            } else if (count > 0) {
                dropMarker(idx, count, (int) Math.round(dragWX), (int) Math.round(dragWZ));
            }
            return true;
        }
        if ((movingPoint >= 0 || placingPoint) && button == 0) {
            int[] at = new int[]{(int) Math.round(dragWX), (int) Math.round(dragWZ)};
            if (movingPoint >= 0 && movingPoint < strokes.size()) {
                Paint.Stroke old = strokes.get(movingPoint);
                if (old.t().equals("lake") && lakeBlocked(at[0], at[1], old.r())) {
                    notice = Component.translatable("archipelago.paint.lake_blocked").getString();
                    // A blocked drop re-sets the point to its old position, so undo/redo state is
                    // still reset.
                    at = old.p(); // the blocked drop springs back to where it was
                }
                strokes.set(movingPoint, old.withP(at));
                redo.clear();
                cleared = null;
                postRebuild();
            } else if (placingPoint) {
                commit(makeStroke(at));
                // commit appends, so the new point is the last stroke.
                selPoint = strokes.size() - 1; // the fresh point becomes the selection
            }
            movingPoint = -1;
            placingPoint = false;
            if (syncWidgets) { // deferred until the drag has ended
                syncWidgets = false;
                rebuildWidgets();
            }
            return true;
        }
        if (painting && button == 0) {
            painting = false;
            int[] pts = new int[path.size() * 2];
            for (int i = 0; i < path.size(); i++) {
                pts[2 * i] = path.get(i)[0];
                pts[2 * i + 1] = path.get(i)[1];
            }
            path.clear();
            commit(makeStroke(pts));
            return true;
        }
        if (panning && (button == 1 || button == 2)) {
            panning = false;
            requestRender(); // render the panned view
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Tune resizing runs first. When it takes nothing, the wheel falls through to point
        // resizing or zoom.
        if (isTuneMode() && Screen.hasShiftDown() && inMap(mx, my) && scrollY != 0
                && tuneResize(mx, my, scrollY > 0)) return true;
        if (Screen.hasShiftDown() && inMap(mx, my) && scrollY != 0) {
            int hit = hitPoint(mx, my);
            if (hit >= 0) { // shift+wheel over a point dot resizes it
                Paint.Stroke old = strokes.get(hit);
                int r = Math.max(ptMin(), Math.min(ptMax(),
                        (int) Math.round(old.r() * (scrollY > 0 ? 1.1 : 10.0 / 11.0)) + (scrollY > 0 ? 1 : -1)));
                strokes.set(hit, old.withR(r));
                redo.clear();
                cleared = null; // a live-edited point must not undo back to its pre-edit shape
                postRebuild();
                return true;
            }
        }
        if (inMap(mx, my) && viewReady && scrollY != 0) {
            double bx = worldX(mx), bz = worldZ(my);
            // Zoom around the cursor; without a limit or in dev mode the ceiling is 12000.
            double ns = Math.max(150, Math.min(limitR > 0 && !devMode ? limitR * 2.1 : 12000, span * (scrollY > 0 ? 0.8 : 1.25)));
            // Keeps the world point under the cursor fixed while the span changes.
            vcx = bx - ((mx - mapX) / mapSize - 0.5) * ns;
            vcz = bz - ((my - mapY) / mapSize - 0.5) * ns;
            span = ns;
            clampView();
            requestRender();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW key codes for letters equal their ASCII codes: 90 is Z, 89 is Y.
        if (Screen.hasControlDown() && key == 90) { // ctrl+Z undo, ctrl+shift+Z redo
            if (Screen.hasShiftDown()) redoStroke(); else undo();
            return true;
        }
        if (Screen.hasControlDown() && key == 89) { // ctrl+Y redo
            redoStroke();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // removed() runs when another screen replaces this one. A picker opened from here skips
        // the shutdown once, since it returns to this screen.
        if (keepWorker) { // handing over to a picker screen
            keepWorker = false;
            return;
        }
        // Interrupts a running render and drops queued tasks. The thread is a daemon either way.
        worker.shutdownNow(); // abort work left over from a closed view
    }

    // ---- rendering ----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (pointLabel != null) pointLabel.setMessage(pointText());
        // Widgets are drawn before the map, status and overlays.
        super.render(g, mouseX, mouseY, partialTick); // widgets first: map + status draw on top
        g.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        g.fill(mapX - 1, mapY - 1, mapX + mapSize + 1, mapY + mapSize + 1, 0xFF000000);
        g.fill(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF2B4C8C);
        Result r = result;
        if (r != null && viewReady) {
            g.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);
            double rcell = r.span() / r.res();
            double ox = r.cx() - r.span() / 2, oz = r.cz() - r.span() / 2;
            int[] runs = r.runs();
            for (int i = 0; i + 3 < runs.length; i += 4) {
                // Runs are placed by the view they were rendered for, then mapped through the
                // current view. A pan or zoom therefore shows the old image shifted and scaled
                // until the new render lands.
                int x0 = (int) Math.floor(screenX(ox + runs[i] * rcell));
                int x1 = (int) Math.ceil(screenX(ox + (runs[i] + runs[i + 2]) * rcell));
                int y0 = (int) Math.floor(screenY(oz + runs[i + 1] * rcell));
                int y1 = (int) Math.ceil(screenY(oz + (runs[i + 1] + 1) * rcell));
                if (x1 <= mapX || x0 >= mapX + mapSize || y1 <= mapY || y0 >= mapY + mapSize) continue;
                // At least one pixel per run, so zoomed-out cells never vanish.
                g.fill(x0, y0, Math.max(x1, x0 + 1), Math.max(y1, y0 + 1), 0xFF000000 | runs[i + 3]);
            }
            // Village and spawn icons; hover or drag enlarges them.
            double[] mk = r.markers();
            for (int i = 0; i + 2 < mk.length; i += 3) {
                int x = (int) Math.round(screenX(mk[i]));
                int y = (int) Math.round(screenY(mk[i + 1]));
                int rad = 3;
                if (dragMarker == i / 3) {
                    x = (int) Math.round(screenX(dragWX));
                    // A dragged marker is drawn at the drag target until it is dropped.
                    y = (int) Math.round(screenY(dragWZ));
                    rad = 4;
                } else if ((mouseX - x) * (mouseX - x) + (mouseY - y) * (mouseY - y) <= 100) {
                    rad = 4;
                }
                StructIcons.draw(g, i + 3 >= mk.length ? "spawn" : "village", x, y, rad > 3);
            }
            // Biome points and lakes: dot + radius ring. Lakes past the cap show red.
            // A moving point rides the drag cursor; a new one previews until you drop it.
            int lakeNo = 0;
            int lakeCap = ArchipelagoLayout.lakeCap(cfg.mainSize());
            for (int i = 0; i < strokes.size(); i++) {
                Paint.Stroke st = strokes.get(i);
                boolean lake = st.t().equals("lake");
                if ((lake || st.t().equals("bpt")) && st.p().length >= 2) {
                    // Lakes count in stroke order; those past the cap are drawn red.
                    boolean over = lake && ++lakeNo > lakeCap;
                    if (i != movingPoint) drawPoint(g, st.p()[0], st.p()[1], st.r(),
                            lake ? (over ? "#c04040" : "#3b82d0") : st.b(), i == selPoint);
                }
            }
            if (movingPoint >= 0 && movingPoint < strokes.size()) {
                Paint.Stroke st = strokes.get(movingPoint);
                drawPoint(g, dragWX, dragWZ, st.r(), st.t().equals("lake") ? "#3b82d0" : st.b(), true);
            } else if (placingPoint) {
                // The point tool's current settings give the preview radius and biome color.
                Paint.Stroke st = makeStroke(new int[]{0, 0});
                drawPoint(g, dragWX, dragWZ, st.r(), st.t().equals("lake") ? "#3b82d0" : st.b(), true);
            }
            // Canvas limit: everything past the limit circle is fogged out;
            // in dev mode only the ring is drawn.
            if (limitR > 0 && !devMode) {
                int fog = 0xF2080C14; // ~95%: still a hint of what lies beyond
                for (int row = 0; row < mapSize; row++) {
                    double dz = worldZ(mapY + row + 0.5) - homeCz;
                    if (Math.abs(dz) >= limitR) {
                        g.fill(mapX, mapY + row, mapX + mapSize, mapY + row + 1, fog);
                        continue;
                    }
                    // Half-chord of the limit circle on this row. Only the pixels outside it are
                    // fogged.
                    double w = Math.sqrt(limitR * limitR - dz * dz);
                    int x0 = (int) Math.round(screenX(homeCx - w));
                    int x1 = (int) Math.round(screenX(homeCx + w));
                    if (x0 > mapX) g.fill(mapX, mapY + row, Math.min(x0, mapX + mapSize), mapY + row + 1, fog);
                    if (x1 < mapX + mapSize) g.fill(Math.max(x1, mapX), mapY + row, mapX + mapSize, mapY + row + 1, fog);
                }
                ring(g, screenX(homeCx), screenY(homeCz), limitR / span * mapSize, 0x90FFD60A);
            } else if (limitR > 0) { // dev: limit still visible as a dotted hint
                ring(g, screenX(homeCx), screenY(homeCz), limitR / span * mapSize, 0x50FFD60A);
            }
            if (isTuneMode()) drawTune(g, mouseX, mouseY);
            for (int[] p : path) {
                int x = (int) Math.round(screenX(p[0]));
                int y = (int) Math.round(screenY(p[1]));
                g.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFFFFF);
            }
            if (inMap(mouseX, mouseY) && !panning && dragMarker < 0 && !placingPoint && movingPoint < 0
                    && !isTuneMode()) {
                if (isPt()) {
                    // Shows the ring only over empty ground, since a click on a dot selects it
                    // instead of placing.
                    if (hitPoint(mouseX, mouseY) < 0) // placing: the radius you are about to drop
                        ring(g, mouseX, mouseY, Math.max(ptMin(), Math.min(ptMax(), size)) / span * mapSize, isLake() ? 0xA05096FF : 0x90FFFFFF); // lakes in blue
                } else {
                    drawBrush(g, mouseX, mouseY);
                }
            }
            g.disableScissor();
            if (pending.get() > 0) {
                g.drawString(this.font, Component.translatable("archipelago.settings.loading"),
                        mapX + 3, mapY + 3, 0xFFFFFF);
            }
            int ty = mapY + mapSize + 4;
            if (!notice.isEmpty()) g.drawString(this.font, notice, mapX, ty + 12, 0xFF8080);
            if (inMap(mouseX, mouseY) && (devMode || insideLimit(worldX(mouseX), worldZ(mouseY)))) {
                mouseWX = worldX(mouseX);
                mouseWZ = worldZ(mouseY);
                // The hover cell is looked up in the result's own grid. Outside that grid only the
                // coordinates are shown.
                int i = (int) Math.floor((mouseWX - ox) / rcell);
                int j = (int) Math.floor((mouseWZ - oz) / rcell);
                String text = (int) Math.round(mouseWX) + ", " + (int) Math.round(mouseWZ);
                net.minecraft.network.chat.Component line = Component.literal(text);
                if (i >= 0 && j >= 0 && i < r.res() && j < r.res()) {
                    int idx = j * r.res() + i;
                    line = Component.literal(text + "   ").append(Component.translatable(
                            "archipelago.settings.hover", r.heights()[idx],
                            Component.translatable("biome." + r.biomes()[idx].replace(':', '.'))));
                }
                g.drawString(this.font, line, mapX, ty, 0xFFFFFF);
            }
            ty += 12;
            for (FormattedCharSequence line : this.font.split(
                    Component.translatable(isTuneMode() ? "archipelago.paint.tune_help" : "archipelago.paint.help"),
                    this.width - 20)) {
                g.drawString(this.font, line, mapX, ty, 0x909090);
                ty += 10;
            }
        } else {
            g.drawCenteredString(this.font, Component.translatable("archipelago.settings.loading"),
                    mapX + mapSize / 2, mapY + mapSize / 2 - 4, 0xFFFFFF);
        }
    }

    // ---- brush preview: the stamp's weight mask under the cursor ----

    private float[] mask;
    private int maskN;
    private String maskKey = "";

    private void drawBrush(GuiGraphics g, int mx, int my) {
        var l = layout;
        if (l == null) return;
        Paint.Stroke st = makeStroke(new int[]{0, 0});
        // Blob brushes reach about 1.45 times the size, so the mask covers the wider footprint.
        double big = size * ("blob".equals(st.sh()) ? 1.45 : 1.0); // footprint envelope
        double rr = big / span * mapSize;
        // The mask has 8..40 cells per side, about 3 px each at the current zoom.
        int n = (int) Math.max(8, Math.min(40, Math.round(rr * 2 / 3))); // ~3px cells
        // The mask is recomputed only when the stroke settings or the cell count change, not on
        // every mouse move.
        String key = st.t() + st.r() + st.h() + st.s() + st.n() + st.a() + st.sh() + n;
        if (!key.equals(maskKey)) {
            float[] m = new float[n * n];
            double step = 2.0 * big / n;
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // the layout's brush weight at this offset from the centre
                    m[j * n + i] = (float) l.brushWeight(st, 0, 0, -big + (i + 0.5) * step, -big + (j + 0.5) * step);
                }
            }
            mask = m;
            maskN = n;
            maskKey = key;
        }
        if (mask == null) return;
        for (int j = 0; j < maskN; j++) {
            for (int i = 0; i < maskN; i++) {
                float w = mask[j * maskN + i];
                if (w < 0.01f) continue;
                // Full weight draws black and weak weight light gray. Cells under 0.01 are
                // skipped. Alpha 0x4D is about 30 percent.
                int gray = Math.round(255 * (1 - Math.min(1f, w)));
                int c = 0x4D000000 | (gray << 16) | (gray << 8) | gray;
                int x0 = (int) Math.round(mx - rr + i * 2 * rr / maskN);
                int x1 = (int) Math.round(mx - rr + (i + 1) * 2 * rr / maskN);
                int y0 = (int) Math.round(my - rr + j * 2 * rr / maskN);
                int y1 = (int) Math.round(my - rr + (j + 1) * 2 * rr / maskN);
                // every cell at least 1px so no gaps open on fractional sizes
                g.fill(x0, y0, Math.max(x1, x0 + 1), Math.max(y1, y0 + 1), c);
            }
        }
    }

    // ---- the slider: label + live value in fixed steps ----

    private static final class Slider extends AbstractSliderButton {
        private final Component label;
        private final int min, max, step;
        private final IntConsumer onChange;
        private int current;

        Slider(int x, int y, int w, int h, Component label, int min, int max, int step,
               int initial, IntConsumer onChange) {
            super(x, y, w, h, Component.empty(), 0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.onChange = onChange;
            this.current = snap(initial);
            // Starts the handle where the snapped value sits in 0..1.
            this.value = (current - min) / (double) (max - min);
            updateMessage();
        }

        private int snap(int v) {
            // Rounds to the nearest step from min, then clamps. For example, min 8, step 4 and 81
            // give 8 + round(18.25) * 4 = 80.
            int s = min + Math.round((float) (v - min) / step) * step;
            return Math.max(min, Math.min(max, s));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.empty().append(label).append(": " + current));
        }

        @Override
        protected void applyValue() {
            // The callback runs only when the snapped value changes, so sliding within one step
            // triggers no rebuild.
            int v = snap((int) Math.round(min + value * (max - min)));
            if (v != current) {
                current = v;
                onChange.accept(v);
            }
        }
    }
}
