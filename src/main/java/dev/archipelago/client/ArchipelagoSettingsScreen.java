/*
 * Edits an archipelago world configuration and shows a live preview of it. The settings live in
 * fourteen int fields plus the string-keyed `extra` map and a list of paint stroke lines, and
 * current() packs them into a WorldCfg. Each tab is a list of Row entries, a widget plus a
 * visibility test. relayout() places the visible rows of the open tab under the scroll offset and
 * turns every other row off. Handlers change a field or an `extra` key and then call changed(),
 * which lays out again and calls requestPreview() for a new IslandPreview result (and a 3D view
 * update while that view is on). The mouse handlers read the latest result to drag village and
 * spawn markers, move or place structures, zoom and pan, and they store positions back into
 * `extra`.
 */
package dev.archipelago.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.ModBiomes;
import dev.archipelago.world.Paint;
import dev.archipelago.world.Profiles;
import dev.archipelago.world.StructureTuning;
import dev.archipelago.world.WorldCfg;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

// Archipelago world settings: tabbed slider pages next to a live island preview map.
public class ArchipelagoSettingsScreen extends Screen {
    /**
     * Side of the square preview in pixels. Per-pixel result arrays such as biomes() and heights()
     * are indexed as py * MAP + px, and drags are clamped to 0..MAP-1.
     */
    private static final int MAP = 160;
    /**
     * Vertical pitch of one list row. relayout() uses it for row positions and maxScroll, and each
     * mouse wheel notch over the list scrolls by one ROW.
     */
    private static final int ROW = 22;
    private static final int BTN_H = 20;
    /**
     * Indexed by the `shape` field, by WorldCfg.autoShape and by the split-part shape codes.
     * partShapeLabel clamps part codes to 0..3, so split parts only use the first four names.
     */
    private static final String[] SHAPES = {"natural", "elongated", "horseshoe", "donut", "defrag"};
    /**
     * A tab's position here is its index in `rows` and `tab`, and the source of its label and hint
     * keys. STRUCT_TAB (4) and EXCLUDE_TAB (6) must keep matching these positions.
     */
    private static final String[] TABS = {"islands", "shape", "terrain", "biomes", "structures", "modbiomes", "exclude"};

    // Simple mode hides the advanced-only rows and the exclusion tab.
    private static final int STRUCT_TAB = 4;
    /**
     * Static, so the mode chosen survives closing and reopening the screen. Only row visibility
     * and the exclusion tab depend on it. Hidden rows still keep and save their values.
     */
    private static boolean advancedMode;
    /**
     * add() hides a row in simple mode when its key is in this set or starts with "n_" (the biome
     * count rows).
     */
    private static final Set<String> ADVANCED_KEYS = Set.of("spacing",
            "small_min", "small_max", "beach_width", "relief_mode", "peak", "hill_scale",
            "coast_wiggle", "seabed", "ravines", "cave_biomes", "ocean_caves", "ocean_mix",
            "ocean_coast", "dev_mode", "lake_size", "peaks", "river_width", "river_wiggle",
            "river_mode", "biome_style", "biome_patch", "border_blur", "arch_variety", "sky_height");
    private static final int EXCLUDE_TAB = 6;
    private static final int IC_W = 22; // structure icon box left of the structure sliders

    /**
     * In simple mode only the exclusion tab is hidden. init() counts visible tabs with this to
     * size the tab strip, and relayout() hides the matching buttons.
     */
    private static boolean tabVisible(int i) {
        if (!advancedMode && i == EXCLUDE_TAB) return false;
        return true;
    }

    /**
     * `scalable` sets the slider maximum (300% or 100%). `set` is checked by fixedSet(). `biomes`
     * limits where placeValid() accepts a drop, and null means any dry land.
     */
    public record StructInfo(String id, boolean scalable, StructureSet set, Set<String> biomes, Freq freq) {}
    public record AddInfo(String id, Set<String> biomes) {}
    public record Freq(StructurePlacement.FrequencyReductionMethod method, float frequency, int salt) {}
    /**
     * `show` is tested again on every relayout(), so a row can appear or vanish after any change
     * that the test reads.
     */
    private record Row(AbstractWidget widget, BooleanSupplier show) {}
    /**
     * Links a movable structure to its slider, so its icon box is drawn at the slider's y and
     * shares its visibility.
     */
    private record IconSlot(StructInfo info, AbstractWidget slider) {}
    private final List<IconSlot> iconSlots = new ArrayList<>();
    /**
     * Rebuilt from `structures` at the start of each init(). placeValid() and fixedSetId() look up
     * set ids here.
     */
    private final Map<String, StructInfo> infoById = new HashMap<>();

    // Preview zoom: the map re-renders a world view per zoom level.
    private double zoom = 1.0;
    /**
     * World-space center of the zoomed view. It is only used while zoom > 1 and is kept inside the
     * unzoomed frame by clampView().
     */
    private double viewCx;
    private double viewCz;
    /**
     * Center and half-width of the unzoomed map in blocks, taken from the latest default-view
     * result in render().
     */
    private double baseCx;
    private double baseCz;
    private double baseHalf;
    /**
     * Stays false until the first default-view result arrives. Until then zoomAt() does nothing
     * and requestPreview() makes unzoomed requests.
     */
    private boolean baseKnown;
    private boolean panning;
    /**
     * Time of the last preview request made while panning, used to send at most one request every
     * 90 ms.
     */
    private long lastPanRequest;
    private final List<Button> zoomButtons = new ArrayList<>();

    // Structure grid piece being dragged on the map.
    private int dragGrid = -1;
    /**
     * Current pixel of the grid piece being dragged. The start pixel lets release tell a click
     * (under 4 px of travel) from a move.
     */
    private int dragGx;
    private int dragGy;
    private int dragStartX;
    private int dragStartY;
    // Placed set piece being dragged on the map.
    private String dragPlKey;
    /**
     * Pixel of the placed piece being dragged. placedPx/placedPy return it in place of the stored
     * chunk while dragPlKey matches.
     */
    private int dragPlPx;
    private int dragPlPy;
    /**
     * Rebuilt each frame by drawPlaced and drawIconBoxes. drawStructTooltip reads them to choose
     * which structure the delayed tooltip names.
     */
    private String placedHover;
    private String iconHover;
    /**
     * The id the tooltip timer is running for, and when hovering over it began. Any change of
     * hovered id restarts the 900 ms delay.
     */
    private String tipKey;
    private long tipSince;

    /**
     * Screen that done() and onClose() return to.
     */
    private final Screen parent;
    private final List<StructInfo> structures;
    private final List<AddInfo> addables;
    /**
     * Namespaced biome ids for the mod biome page and the exclusion page. Each gets its own rows.
     */
    private final List<String> modBiomes;
    private final List<String> exclBiomes;
    /**
     * 0 lists existing structure sets with percentage sliders, 1 lists added structures with count
     * sliders. filterTo() switches it to match a clicked id.
     */
    private int structMode;
    private Button modeButton;
    /**
     * Id of the grid piece nearest the cursor during the last render. mouseClicked reads it, so
     * clicks act on what was drawn last.
     */
    private String hoverId;
    /**
     * Kept lower-case and trimmed by the search responder. Empty means no filtering.
     */
    private String filter = "";
    private EditBox search;
    private final Consumer<WorldCfg> onDone;
    /**
     * Read and write the seed field of the world creation screen that opened this one.
     */
    private final Supplier<String> seedText;
    private final Consumer<String> seedSetter;
    private final IslandPreview preview = new IslandPreview();
    private final Preview3D p3 = new Preview3D();

    // Biome count rows: only biomes with a weight in the current climate are shown.
    private static final int LOW_COUNT = ArchipelagoLayout.LOW_KEYS.length;
    /**
     * Biome count sliders keyed by lowland index. render() refreshes them every frame so their
     * suffix follows the preview's cell counts.
     */
    private final Map<Integer, IntSlider> countSliders = new HashMap<>();
    private IntSlider villageSlider;
    /**
     * Cached visibility of each count row. It is recomputed after climate changes, rerolls and
     * mouse releases, not on every weight change.
     */
    private boolean[] countShown = new boolean[LOW_COUNT];

    // Manual position override keys inside extra: the two villages and the spawn.
    private static final String[] PLACE_KEYS = {"v1_x", "v1_z", "v2_x", "v2_z", "spawn_x", "spawn_z"};
    /**
     * Index of the marker triple being dragged, or -1. dragX/dragY hold its clamped pixel while
     * dragging.
     */
    private int dragMarker = -1;
    private int dragX;
    private int dragY;
    // Position the drag started at: a click opens the village type, a drag moves the point.
    private int dragMarkerStartX;
    private int dragMarkerStartY;

    /**
     * A field, so the same random preview seed survives rebuildWidgets() until the reroll button
     * replaces it.
     */
    private long previewSeed = new Random().nextLong();
    // The seed the preview shows: the typed seed if one parses, otherwise the local random one.
    private long shownSeed;
    /**
     * True when the seed text gives no seed. Then done() writes shownSeed into the seed field, so
     * the world matches the preview.
     */
    private boolean randomSeed;

    /**
     * Working copies of the WorldCfg core values. They are filled by the constructor or pasteJson
     * and read back by current().
     */
    private int mainSize;
    private int spacing;
    private int smallMin;
    private int smallMax;
    private int startIslands;
    private int farIslands;
    private int villages;
    private int shape;
    private int rivers;
    private int riverWidth;
    private int mountains;
    private int plains;
    private int birch;
    private int dark;
    /**
     * Every setting beyond the core fields, as int values. Prefixes used here include st:, add:,
     * mv:, pl:, mb:, ex:, n_ and w_, plus the position keys in PLACE_KEYS.
     */
    private final Map<String, Integer> extra = new HashMap<>();
    /**
     * Paint strokes as formatted lines. The PaintScreen callback or pasteJson replaces the list
     * wholesale.
     */
    private List<String> paint;
    /**
     * Result line of the last copy or paste, drawn under the map until the next one.
     */
    private Component jsonMessage;

    private int tab;
    /**
     * Pixel offset of the open tab's list, kept in 0..maxScroll by relayout().
     */
    private int scroll;
    private int maxScroll;
    /**
     * One row list per entry of TABS. It is cleared and refilled by each init(), so rebuilding
     * does not duplicate rows.
     */
    private final List<List<Row>> rows = new ArrayList<>();
    private final List<Button> tabButtons = new ArrayList<>();
    // Layout, set in init.
    private int mapX;
    /**
     * mapX/mapY are the map's top-left corner and colX/colW the control column. viewTop and
     * viewBottom bound the scrolling list vertically.
     */
    private int mapY;
    private int colX;
    private int colW;
    private int viewTop;
    private int viewBottom;
    private boolean reroll;
    private Button shapeButton;
    private Button climateButton;
    private Button farProfileButton;
    private Button farShapeButton;

    /**
     * Takes the initial settings and the lists of structures, addable structures and biomes, plus
     * seed accessors and the callback that receives the result when Done is pressed.
     */
    public ArchipelagoSettingsScreen(Screen parent, WorldCfg initial,
                                     List<StructInfo> structures, List<AddInfo> addables,
                                     List<String> modBiomes, List<String> exclBiomes,
                                     Supplier<String> seedText, Consumer<String> seedSetter,
                                     Consumer<WorldCfg> onDone) {
        super(Component.translatable("archipelago.settings.title"));
        this.parent = parent;
        this.structures = structures;
        this.addables = addables;
        this.modBiomes = modBiomes;
        this.exclBiomes = exclBiomes;
        this.onDone = onDone;
        this.seedText = seedText;
        this.seedSetter = seedSetter;
        this.mainSize = initial.mainSize();
        this.spacing = initial.spacing();
        this.smallMin = initial.smallMin();
        this.smallMax = initial.smallMax();
        this.startIslands = initial.startIslands();
        this.farIslands = initial.farIslands();
        this.villages = initial.villages();
        this.shape = initial.shape();
        this.rivers = initial.rivers();
        this.riverWidth = initial.riverWidth();
        this.mountains = initial.mountains();
        this.plains = initial.plains();
        this.birch = initial.birch();
        this.dark = initial.dark();
        // Saved extras go in first, so the putIfAbsent defaults below only fill keys the initial
        // config lacks. Any other key falls back to ArchipelagoLayout.DEFAULTS through ex().
        this.extra.putAll(initial.extra());
        this.extra.putIfAbsent("river_wiggle", 100);
        this.extra.putIfAbsent("climate", 1); // auto: the seed picks the climate
        this.extra.putIfAbsent("shape_auto", 1); // the seed picks the shape
        this.extra.putIfAbsent("landmarks", 50);
        this.extra.putIfAbsent("deep_ocean", 1);
        this.extra.putIfAbsent("modbiome_share", 50);
        this.extra.putIfAbsent("far_new", 1);
        this.extra.putIfAbsent("ocean_caves", 1);
        this.extra.putIfAbsent("ocean_mix", 1);
        this.extra.putIfAbsent("veg_small", 2);
        this.extra.putIfAbsent("arch_variety", 60);
        this.extra.putIfAbsent("overhangs", 100);
        this.extra.putIfAbsent("lake_count", 2);
        this.extra.putIfAbsent("relief_mode", 1);
        this.extra.putIfAbsent("compass_spread", 1);
        this.extra.putIfAbsent("river_mode", 2);
        this.extra.putIfAbsent("biome_style", 1);
        // Kept as given. The paint button and pasteJson later replace it with List.copyOf.
        this.paint = initial.paint();
    }

    /**
     * Every key read here must be in extra, or in DEFAULTS as an Integer. Otherwise the unboxing
     * throws.
     */
    private int ex(String key) {
        // The map value wins over DEFAULTS. For a key in neither, the null unboxes on return.
        Integer v = extra.get(key);
        return v != null ? v : ArchipelagoLayout.DEFAULTS.get(key);
    }

    /**
     * Builds every widget and row again. It runs on open, on resize and on each rebuildWidgets()
     * call, so rows, icon slots and the id lookup are cleared first.
     */
    @Override
    protected void init() {
        rows.clear();
        iconSlots.clear();
        infoById.clear();
        for (StructInfo si : structures) infoById.put(si.id(), si);
        tabButtons.clear();
        // One row list per tab, so rows.get(t) is valid for every tab index.
        for (int i = 0; i < TABS.length; i++) rows.add(new ArrayList<>());

        // Map plus the controls column; the Structures tab adds a filter box above its list.
        colW = 170;
        // The map and the column are centred as one block. For example, with width 480, total is
        // 340, mapX is 240 - 170 = 70 and colX is 70 + 160 + 10 = 240.
        int gap = 10;
        int total = MAP + gap + colW;
        mapX = width / 2 - total / 2;
        colX = mapX + MAP + gap;
        mapY = 50;
        viewTop = mapY;
        // Leaves room under the list for the tab hint and the footer buttons at height - 28.
        viewBottom = height - 56;

        // A tab hidden after a mode switch falls back to the first tab.
        if (!tabVisible(tab)) tab = 0;
        // The tab strip spans the map plus the controls column.
        int shownTabs = 0;
        for (int i = 0; i < TABS.length; i++) if (tabVisible(i)) shownTabs++;
        // The strip is divided among visible tabs only. For a total of 340 that is 56 px per tab
        // in simple mode (6 tabs) and 48 px in advanced mode (7 tabs).
        int tabW = total / shownTabs;
        int slot = 0;
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            // Switching tabs resets the scroll because each tab's list has its own length.
            Button b = Button.builder(Component.translatable("archipelago.settings.tab." + TABS[i]), btn -> {
                        tab = index;
                        scroll = 0;
                        relayout();
                    })
                    .bounds(mapX + slot * tabW, 24, tabW - 2, BTN_H).build();
            // The slot only advances for visible tabs, so visible buttons sit side by side. A
            // hidden tab's button is turned off by relayout().
            if (tabVisible(i)) slot++;
            tabButtons.add(b);
            addRenderableWidget(b);
        }

        // Visibility test for rows that are shown whenever their tab is open, apart from the
        // advanced-mode filter add() applies.
        BooleanSupplier always = () -> true;
        // Changing the size clears the dragged village and spawn positions, since they were placed
        // against the old island. Setting the same value keeps them.
        core(0, "main_size", 300, 4000, 100, "", () -> mainSize, v -> {
            // Manually placed start points belong to the old size: drop them on resize.
            if (v != mainSize) for (String k : PLACE_KEYS) extra.remove(k);
            mainSize = v;
        }, always);
        core(0, "spacing", 1500, 12000, 250, "", () -> spacing, v -> spacing = v, always);
        core(0, "small_min", 20, 200, 5, "", () -> smallMin, v -> smallMin = v, always);
        core(0, "small_max", 30, 300, 5, "", () -> smallMax, v -> smallMax = v, always);
        core(0, "start_islands", 4, 30, 1, "", () -> startIslands, v -> startIslands = v, always);
        named(0, "veg_small", 0, 2, 1, "", always);
        core(0, "far_islands", 3, 20, 1, "", () -> farIslands, v -> farIslands = v, always);
        // Kept in a field so render() can refresh its cap suffix every frame as mainSize changes.
        villageSlider = add(0, "villages", 0, 2, 1, "", villages, v -> { villages = v; changed(); }, always);
        // The main island size caps the village count: say so on the slider.
        villageSlider.suffixOverride = () -> {
            // Example: when the cap for the current size is 1 and 2 villages are chosen, the label
            // gains the translated cap note after the value.
            int cap = ArchipelagoLayout.villageCap(mainSize);
            return villages > cap ? " (" + Component.translatable("archipelago.settings.villages_cap", cap).getString() + ")" : "";
        };

        // Paint screen: its strokes and chosen places replace the old ones.
        Button paintButton = Button.builder(Component.translatable("archipelago.settings.paint_open"),
                        btn -> minecraft.setScreen(new PaintScreen(this, current(), shownSeed, paint, (lines, places) -> {
                            paint = List.copyOf(lines);
                            // Positions, village types and bay/channel tweaks came from the
                            // previous geography: drop them.
                            for (String k : PLACE_KEYS) extra.remove(k);
                            extra.remove("v1_type"); extra.remove("v2_type");
                            // Bay and junction/channel keys are matched by exact name or prefix,
                            // so every per-feature variant goes.
                            extra.keySet().removeIf(k -> k.equals("bay_dx") || k.equals("bay_dz")
                                    || k.equals("bay_dr") || k.equals("bay_el") || k.equals("bay_rot")
                                    || k.startsWith("jct_d") || k.startsWith("chan_"));
                            // Added after the removals, so places chosen in the paint screen are
                            // kept.
                            extra.putAll(places);
                            requestPreview();
                        })))
                .bounds(colX, 0, colW, BTN_H).build();
        paintButton.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.paint_tooltip")));
        addRenderableWidget(paintButton);
        // No tab-specific visibility: the paint button shows whenever tab 0 is open.
        rows.get(0).add(new Row(paintButton, always));

        // Start points are moved by dragging on the map; this drops those overrides.
        Button resetPlaces = Button.builder(Component.translatable("archipelago.settings.places_reset"),
                        btn -> {
                            // Removes all six position keys. The markers then return to their
                            // generated spots in the next preview.
                            for (String k : PLACE_KEYS) extra.remove(k);
                            requestPreview();
                        })
                .bounds(colX, 0, colW, BTN_H).build();
        resetPlaces.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.places_tooltip")));
        addRenderableWidget(resetPlaces);
        // Shown only while at least one village or spawn override is stored. The test is checked
        // on each relayout().
        rows.get(0).add(new Row(resetPlaces, () -> {
            for (String k : PLACE_KEYS) if (extra.containsKey(k)) return true;
            return false;
        }));

        Button copyJson = Button.builder(Component.translatable("archipelago.settings.copy_json"),
                        btn -> copyJson())
                .bounds(colX, 0, colW, BTN_H).build();
        addRenderableWidget(copyJson);
        rows.get(0).add(new Row(copyJson, always));
        // And back: restore settings from the clipboard.
        Button pasteJson = Button.builder(Component.translatable("archipelago.settings.paste_json"),
                        btn -> pasteJson())
                .bounds(colX, 0, colW, BTN_H).build();
        pasteJson.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.paste_tooltip")));
        addRenderableWidget(pasteJson);
        rows.get(0).add(new Row(pasteJson, always));

        // Character presets: each rewrites mountains, rivers, lakes and peaks.
        for (int[] ch : CHARACTERS) {
            // ch[0] picks the label id in CHARACTER_IDS. The rest of the array is applied by
            // applyCharacter().
            Button b = Button.builder(Component.translatable("archipelago.settings.char_" + CHARACTER_IDS[ch[0]]),
                            btn -> applyCharacter(ch))
                    .bounds(colX, 0, colW, BTN_H).build();
            b.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.char_tooltip")));
            addRenderableWidget(b);
            rows.get(1).add(new Row(b, always));
        }

        // Shape cycles through the shapes plus auto (the seed decides);
        // each shape's own parameters show only while it is picked.
        shapeButton = Button.builder(shapeLabel(), btn -> {
            // Cycle order: auto, then shapes 0 to 4, then back to auto. Leaving auto always starts
            // at shape 0, and reaching the last shape turns auto on instead of wrapping.
            if (ex("shape_auto") > 0) { extra.put("shape_auto", 0); shape = 0; }
            else if (shape + 1 >= SHAPES.length) extra.put("shape_auto", 1);
            else shape++;
            btn.setMessage(shapeLabel());
            // changed() both lays out again (shape-specific rows) and requests a preview.
            changed();
        }).bounds(colX, 0, colW, BTN_H).build();
        shapeButton.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.shape_tooltip")));
        addRenderableWidget(shapeButton);
        rows.get(1).add(new Row(shapeButton, always));
        // Shape-specific rows follow the effective shape, so they also appear when auto mode has
        // the seed pick shape 2 or 4.
        named(1, "bay_depth", 10, 100, 5, "%", () -> effShape() == 2);
        named(1, "split_count", 2, 5, 1, "", () -> effShape() == 4);
        named(1, "strait", 4, 300, 2, "", () -> effShape() == 4);
        named(1, "split_angle", 0, 355, 5, "\u00b0", () -> effShape() == 4);
        // Per-part size, shape and rotation for the split shape; rotation only for
        // part shapes 1 and 2.
        for (int i = 1; i <= 5; i++) {
            // Copied into a final local so each lambda captures its own part number.
            int index = i;
            // Part rows appear only for the split shape and only for parts up to the current
            // split_count. For example, a count of 3 hides parts 4 and 5.
            BooleanSupplier showPart = () -> effShape() == 4 && index <= ex("split_count");
            named(1, "size_" + i, 20, 150, 5, "%", showPart);
            Button partShape = Button.builder(partShapeLabel(index), btn -> {
                        // Part shapes cycle 0, 1, 2, 3 and back to 0, matching the range
                        // partShapeLabel clamps to.
                        extra.put("pshape_" + index, (ex("pshape_" + index) + 1) % 4);
                        btn.setMessage(partShapeLabel(index));
                        changed();
                    }).bounds(colX, 0, colW, BTN_H).build();
            addRenderableWidget(partShape);
            rows.get(1).add(new Row(partShape, showPart));
            // The rotation row needs both the part row visible and a part shape of 1 or 2.
            named(1, "rot_" + i, 0, 355, 5, "\u00b0",
                    () -> showPart.getAsBoolean() && (ex("pshape_" + index) == 1
                            || ex("pshape_" + index) == 2));
        }
        named(1, "beach_width", 0, 60, 2, "", always);
        named(1, "coast_slope", 0, 100, 5, "%", always);
        named(1, "relief_mode", 0, 1, 1, "", always);

        // The terrain page.
        named(2, "rough", 0, 250, 10, "%", always);
        // The terrain rows store their values in `extra` under their own keys through named().
        named(2, "peak", 30, 200, 10, "%", always);
        named(2, "hill_scale", 50, 250, 10, "%", always);
        named(2, "coast_wiggle", 0, 250, 10, "%", always);
        named(2, "seabed", 0, 200, 10, "%", always);
        named(2, "ocean_depth", 50, 200, 10, "%", always);
        named(2, "arch_variety", 0, 100, 10, "%", always);
        named(2, "relief_height", 100, 300, 10, "%", always);
        named(2, "cliff_coast", 0, 1, 1, "", always);
        named(2, "overhangs", 0, 200, 10, "%", always);
        // Sea stacks are offered only while the sky world is off.
        named(2, "sea_stacks", 0, 2, 1, "", () -> ex("sky_world") == 0);

        named(2, "caves", 0, 200, 10, "%", always);
        named(2, "ravines", 0, 200, 10, "%", always);
        named(2, "cave_biomes", 0, 200, 10, "%", always);
        named(2, "ocean_caves", 0, 1, 1, "", always);
        named(2, "ocean_mix", 0, 1, 1, "", always);
        // The ocean coast row appears only while ocean mixing is on.
        named(2, "ocean_coast", 200, 500, 25, "", () -> ex("ocean_mix") > 0);
        named(2, "dev_mode", 0, 1, 1, "", always);
        // Built with add() rather than named() so the returned slider can get a cap suffix.
        IntSlider lakeSlider = add(2, "lake_count", 0, 12, 1, "", ex("lake_count"),
                v -> { extra.put("lake_count", v); changed(); }, always);
        // The main island size caps the lake count: say so on the slider.
        lakeSlider.suffixOverride = () -> {
            // Reuses the villages_cap text with the lake cap for the current size.
            int cap = ArchipelagoLayout.lakeCap(mainSize);
            return ex("lake_count") > cap ? " (" + Component.translatable("archipelago.settings.villages_cap", cap).getString() + ")" : "";
        };
        lakeSlider.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.lake_count_tooltip")));
        // Lake size is hidden when no lakes are requested.
        named(2, "lake_size", 50, 200, 10, "%", () -> ex("lake_count") > 0);
        named(2, "peaks", 0, 6, 1, "", always);
        named(2, "landmarks", 0, 100, 10, "%", always);
        // Rivers are capped by the main island size like the villages.
        IntSlider riverSlider = add(2, "rivers", 0, 6, 1, "", rivers,
                v -> { rivers = v; changed(); }, always);
        riverSlider.suffixOverride = () -> {
            // Same cap note as the villages, using the river cap for the current size.
            int cap = ArchipelagoLayout.riverCap(mainSize);
            return rivers > cap ? " (" + Component.translatable("archipelago.settings.villages_cap", cap).getString() + ")" : "";
        };
        core(2, "river_width", 4, 24, 1, "", () -> riverWidth, v -> riverWidth = v, always);
        // River width above is a core field. Wiggle and mode are extras.
        named(2, "river_wiggle", 0, 200, 10, "%", always);
        named(2, "river_mode", 0, 2, 1, "", always);

        // The biomes page. Climate cycles custom, auto (the seed decides) and each fixed climate.
        climateButton = Button.builder(climateLabel(), btn -> {
            // Values: 0 custom, 1 auto, and 2 up to 1 + CLIMATES.length for each fixed climate.
            // Stepping past the last fixed climate returns to custom.
            int c = ex("climate");
            if (c == 0) c = 1;
            else if (c >= 2 + WorldCfg.CLIMATES.length - 1) c = 0;
            else c++;
            extra.put("climate", c);
            btn.setMessage(climateLabel());
            // Only biomes with a weight in the chosen climate get a count row.
            for (int i = 0; i < LOW_COUNT; i++) countShown[i] = lowWeight(i) > 0;
            changed();
        }).bounds(colX, 0, colW, BTN_H).build();
        climateButton.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.climate_tooltip")));
        addRenderableWidget(climateButton);
        rows.get(3).add(new Row(climateButton, always));

        core(3, "mountains", 0, 200, 5, "%", () -> mountains, v -> mountains = v, always);

        Button skyIslands = Button.builder(skyIslandsLabel(), btn -> {
                    // Sky islands cycle through four states, 0 to 3, matching the clamp in
                    // skyIslandsLabel().
                    extra.put("sky_islands", (ex("sky_islands") + 1) % 4);
                    btn.setMessage(skyIslandsLabel());
                    changed();
                }).bounds(colX, 0, colW, BTN_H).build();
        skyIslands.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.sky_islands_tooltip")));
        addRenderableWidget(skyIslands);
        rows.get(3).add(new Row(skyIslands, () -> ex("sky_world") == 0));

        Button skyWorld = Button.builder(skyWorldLabel(), btn -> {
                    // Toggles between 0 and 1.
                    int on = ex("sky_world") == 0 ? 1 : 0;
                    extra.put("sky_world", on);
                    // turning the sky world on caps the spacing at 1500
                    if (on == 1 && spacing > 1500) spacing = 1500;
                    changed();
                    // Rebuilds the widgets so sliders built from the old spacing value show the
                    // capped one, and sky-dependent rows update.
                    rebuildWidgets();
                }).bounds(colX, 0, colW, BTN_H).build();
        skyWorld.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.sky_world_tooltip")));
        addRenderableWidget(skyWorld);
        rows.get(3).add(new Row(skyWorld, always));
        // Sky height only matters, and only shows, while the sky world is on.
        named(3, "sky_height", 100, 240, 10, "", () -> ex("sky_world") > 0);

        // Dev-mode overrides for the far islands' profile and shape (0 = random).
        farProfileButton = Button.builder(farLabel("far_profile", Profiles.everything().size()), btn -> {
                    // 0 means random. Values 1..n pick Profiles.everything() entry v - 1, so the
                    // cycle has n + 1 steps.
                    int n = Profiles.everything().size();
                    extra.put("dev_far_profile", (ex("dev_far_profile") + 1) % (n + 1));
                    btn.setMessage(farLabel("far_profile", n));
                    changed();
                }).bounds(colX, 0, colW, BTN_H).build();
        farProfileButton.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.far_tooltip")));
        addRenderableWidget(farProfileButton);
        // The far-island override buttons show only with dev mode on.
        rows.get(3).add(new Row(farProfileButton, () -> ex("dev_mode") > 0));

        farShapeButton = Button.builder(farLabel("far_shape", FAR_SHAPES.length), btn -> {
                    // Same scheme as the profile button: 0 random, then 1..FAR_SHAPES.length.
                    extra.put("dev_far_shape", (ex("dev_far_shape") + 1) % (FAR_SHAPES.length + 1));
                    btn.setMessage(farLabel("far_shape", FAR_SHAPES.length));
                    changed();
                }).bounds(colX, 0, colW, BTN_H).build();
        farShapeButton.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.far_tooltip")));
        addRenderableWidget(farShapeButton);
        rows.get(3).add(new Row(farShapeButton, () -> ex("dev_mode") > 0));
        // Biome count rows, each followed by the custom-climate weight row of the same biome.
        countSliders.clear();
        // A fresh array, sized by the lowland key count, filled from the current weights before
        // the count rows are built.
        countShown = new boolean[LOW_COUNT];
        for (int i = 0; i < LOW_COUNT; i++) countShown[i] = lowWeight(i) > 0;
        // Lowland indices 0 to 3 are forest, birch, plains and dark forest. The first is an extra
        // and the other three are core fields, in the same order as lowWeight() and lowlandSum().
        countRow(0); lowland("w_forest", () -> ex("w_forest"), v -> extra.put("w_forest", v));
        countRow(1); lowland("birch", () -> birch, v -> birch = v);
        countRow(2); lowland("plains", () -> plains, v -> plains = v);
        countRow(3); lowland("dark", () -> dark, v -> dark = v);
        String[] lowKeys = {"w_flower", "w_taiga", "w_cherry", "w_swamp", "w_savanna",
                "w_jungle", "w_desert", "w_badlands"};
        // Indices 4..11 must line up with lowWeight's default branch and with LOW_IDS_UI.
        int[] lowIdx = {4, 5, 6, 7, 8, 9, 10, 11};
        for (int n = 0; n < lowKeys.length; n++) {
            // Copied into a final local so each lambda reads and writes its own weight key.
            String key = lowKeys[n];
            countRow(lowIdx[n]);
            lowland(key, () -> ex(key), v -> extra.put(key, v));
        }
        named(3, "biome_style", 0, 3, 1, "", always);
        named(3, "biome_patch", 40, 300, 10, "%", always);
        named(3, "border_blur", 0, 250, 10, "%", always);

        // The mod biomes page.
        named(5, "modbiome_share", 0, 100, 5, "%", always);
        // Terralith preset modes, only when Terralith biomes are present.
        if (modBiomes.stream().anyMatch(modId -> modId.startsWith("terralith:"))) {
            // Applies the next preset mode in the cycle from nextTerralithMode().
            Button mode = Button.builder(mbModeLabel(), btn -> applyTerralithMode(nextTerralithMode()))
                    .bounds(colX, 0, colW, BTN_H).build();
            mode.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.mb_mode_tooltip")));
            addRenderableWidget(mode);
            // The preset button appears only when a mod biome from the namespace tested above is
            // present.
            rows.get(5).add(new Row(mode, always));
        }

        if (modBiomes.isEmpty()) {
            // An inactive placeholder, so the page is not blank when no mod biomes exist.
            Button none = Button.builder(Component.translatable("archipelago.settings.mb_none"), btn -> {})
                    .bounds(colX, 0, colW, BTN_H).build();
            none.active = false;
            addRenderableWidget(none);
            rows.get(5).add(new Row(none, always));
        }
        for (String id : modBiomes) modBiomeRow(id);

        // Biome exclusions.
        Button reset = Button.builder(Component.translatable("archipelago.settings.ex_reset"), btn -> {
                    // Clears every exclusion key. refreshExclusions() then updates the labels of
                    // the existing buttons, which keep their own state only in `extra`.
                    extra.keySet().removeIf(k -> k.startsWith("ex:"));
                    refreshExclusions();
                    changed();
                }).bounds(colX, 0, colW, BTN_H).build();
        reset.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.ex_tooltip")));
        addRenderableWidget(reset);
        rows.get(EXCLUDE_TAB).add(new Row(reset, always));
        for (String id : exclBiomes) exclRow(id);

        // Structures tab: filter box and a toggle between existing and added structures.
        search = new EditBox(font, colX, viewTop, colW - 68, BTN_H,
                Component.translatable("archipelago.settings.search"));
        // The box is given the current filter so the typed text survives rebuildWidgets().
        search.setHint(Component.translatable("archipelago.settings.search"));
        search.setValue(filter);
        search.setResponder(text -> {
            // Every keystroke refilters and returns the list to the top.
            filter = text.toLowerCase(Locale.ROOT).trim();
            scroll = 0;
            relayout();
        });
        addRenderableWidget(search);
        modeButton = Button.builder(modeLabel(), btn -> {
                    // Flips between 0 and 1.
                    structMode = 1 - structMode;
                    scroll = 0;
                    btn.setMessage(modeLabel());
                    relayout();
                }).bounds(colX + colW - 66, viewTop, 66, BTN_H).build();
        addRenderableWidget(modeButton);

        for (StructInfo info : structures) {
            // An absent key means the default of 100%.
            String key = "st:" + info.id();
            Integer saved = extra.get(key);
            // Non-scalable sets are marked with a star and capped at 100%.
            String star = info.scalable() ? "" : " *";
            // Room left for the name after the icon box, padding and the widest value text. A name
            // that does not fit is cut again to leave space for "..".
            int room = colW - IC_W - 12 - font.width(": 300%" + star);
            String shown = structName(info.id()).getString();
            String name = font.plainSubstrByWidth(shown, room);
            if (name.length() < shown.length()) {
                name = font.plainSubstrByWidth(shown, room - font.width("..")) + "..";
            }
            IntSlider s = new IntSlider(colX + IC_W, 0, colW - IC_W, BTN_H,
                    Component.literal(name + star), 0, info.scalable() ? 300 : 100, 10,
                    saved == null ? 100 : saved, "%", v -> {
                        // 100% is the default, so it is stored as no key at all, which keeps
                        // `extra` and the JSON export small.
                        if (v == 100) extra.remove(key); else extra.put(key, v);
                        requestPreview();
                    });
            s.setTooltip(Tooltip.create(Component.literal(info.id())));
            addRenderableWidget(s);
            // Non-fixed sets get an icon box that drops a placed copy on the map (see mouseClicked).
            if (!fixedSet(info)) iconSlots.add(new IconSlot(info, s));
            // Existing structures show in mode 0 and match the filter by id or translated name.
            rows.get(STRUCT_TAB).add(new Row(s, () -> structMode == 0 && matches(info.id())));
        }
        for (AddInfo info : addables) {
            // Stored as a count. 0 means not added and removes the key.
            String key = "add:" + info.id();
            Integer saved = extra.get(key);
            int room = colW - 12 - font.width(": 64");
            String name = font.plainSubstrByWidth(info.id(), room);
            if (name.length() < info.id().length()) {
                name = font.plainSubstrByWidth(info.id(), room - font.width("..")) + "..";
            }
            // The slider needs itself in its handler, so hand it in a holder.
            IntSlider[] self = new IntSlider[1];
            // The handler needs to correct its own slider, and the slider does not exist yet while
            // its constructor arguments are evaluated.
            self[0] = new IntSlider(colX, 0, colW, BTN_H,
                    Component.literal(name), 0, 64, 1, saved == null ? 0 : saved, "", v -> {
                        // counts 1-3 snap up to 4
                        if (v > 0 && v < 4) { v = 4; self[0].force(v); }
                        // Example: dragging to 2 snaps the value to 4, the slider is forced to
                        // show 4, and 4 is stored.
                        if (v == 0) extra.remove(key); else extra.put(key, v);
                        requestPreview();
                    });
            self[0].setTooltip(Tooltip.create(Component.translatable("archipelago.settings.add_tooltip", info.id())));
            addRenderableWidget(self[0]);
            // Added structures show in mode 1 and are matched by raw id only, not by a translated
            // name.
            rows.get(STRUCT_TAB).add(new Row(self[0], () -> structMode == 1 && (filter.isEmpty() || info.id().contains(filter))));
        }

        // Zoom buttons are cleared with the other widget lists on rebuild.
        zoomButtons.clear();
        // A typed seed is shown as is; otherwise the local random preview seed.
        OptionalLong parsed = WorldOptions.parseSeed(seedText.get());
        // parseSeed gives no value when the text yields no seed. The local random seed is then
        // shown, and the reroll button and the seed handover in done() apply.
        randomSeed = parsed.isEmpty();
        shownSeed = parsed.orElse(previewSeed);
        // The auto shape and auto climate labels name what the shown seed picks, so they are
        // refreshed once shownSeed is set.
        if (shapeButton != null) shapeButton.setMessage(shapeLabel());
        if (climateButton != null) climateButton.setMessage(climateLabel());
        if (randomSeed) {
            addRenderableWidget(Button.builder(Component.translatable("archipelago.settings.reroll"),
                            btn -> {
                                // A new seed can change the auto climate and auto shape, so labels
                                // and count rows are refreshed before the preview request.
                                previewSeed = new Random().nextLong();
                                shownSeed = previewSeed;
                                if (shapeButton != null) shapeButton.setMessage(shapeLabel());
                                if (climateButton != null) climateButton.setMessage(climateLabel());
                                for (int i = 0; i < LOW_COUNT; i++) countShown[i] = lowWeight(i) > 0;
                                relayout();
                                // Moved structures belong to the old seed.
                                extra.keySet().removeIf(k -> k.startsWith("mv:"));
                                requestPreview();
                            })
                    .bounds(mapX, mapY + MAP + 4, MAP, BTN_H).build());
        }

        int by = height - 28;
        // Switches between simple and advanced mode; advanced-only rows hide in simple mode.
        Button advanced = Button.builder(Component.translatable(advancedMode
                        ? "archipelago.settings.mode_advanced" : "archipelago.settings.mode_simple"), btn -> {
                    // Simple mode can hide the open tab, so the tab is checked again before
                    // rebuilding.
                    advancedMode = !advancedMode;
                    if (!tabVisible(tab)) tab = 0;
                    scroll = 0;
                    rebuildWidgets();
                }).bounds(width / 2 - 181, by, 130, BTN_H).build();
        advanced.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.mode_tooltip")));
        addRenderableWidget(advanced);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> done())
                .bounds(width / 2 - 47, by, 110, BTN_H).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, btn -> onClose())
                .bounds(width / 2 + 71, by, 110, BTN_H).build());

        // Lays out before the first preview, so row visibility is settled.
        relayout();
        requestPreview();
    }

    /**
     * Shape codes outside 0..3 are clamped, so a bad stored value still gives a valid label.
     */
    private Component partShapeLabel(int index) {
        return Component.translatable("archipelago.settings.part_shape", index,
                Component.translatable("archipelago.settings.shape."
                        + SHAPES[Math.max(0, Math.min(3, ex("pshape_" + index)))]));
    }

    private Component skyIslandsLabel() {
        // Sky island states outside 0..3 are clamped to the nearest end.
        return Component.translatable("archipelago.settings.sky_islands",
                Component.translatable("archipelago.settings.sky_islands."
                        + Math.max(0, Math.min(3, ex("sky_islands")))));
    }

    private Component skyWorldLabel() {
        // Only on or off is shown. Any positive value counts as on.
        return Component.translatable("archipelago.settings.sky_world",
                ex("sky_world") > 0 ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    /**
     * Names for the dev far-shape override. Value v picks FAR_SHAPES[v - 1].
     */
    private static final String[] FAR_SHAPES = {"round", "elongated", "horseshoe", "donut", "split", "crescent", "chain", "volcano", "atoll"};

    private Component farLabel(String what, int count) {
        // Example: dev_far_shape = 3 gives FAR_SHAPES[2], "horseshoe". Values above the count are
        // capped at the last entry.
        int v = ex(what.equals("far_profile") ? "dev_far_profile" : "dev_far_shape");
        if (v <= 0) return Component.translatable("archipelago.settings." + what + "_random");
        String id = what.equals("far_profile")
                ? Profiles.everything().get(Math.min(count, v) - 1).id()
                : FAR_SHAPES[Math.min(count, v) - 1];
        return Component.translatable("archipelago.settings." + what,
                Component.translatable("archipelago.settings." + what + "." + id));
    }

    // The shape in effect: the seed's auto shape or the picked one.
    private int effShape() {
        // Shape rows and current() go by this, not by `shape`, so auto mode uses the seed's shape.
        return ex("shape_auto") > 0 ? WorldCfg.autoShape(shownSeed) : shape;
    }

    private Component shapeLabel() {
        // In auto mode the label also names the shape the shown seed picks.
        if (ex("shape_auto") > 0)
            return Component.translatable("archipelago.settings.shape_auto",
                    Component.translatable("archipelago.settings.shape." + SHAPES[WorldCfg.autoShape(shownSeed)]));
        return Component.translatable("archipelago.settings.shape",
                Component.translatable("archipelago.settings.shape." + SHAPES[shape]));
    }

    /** What the climate button shows: custom, auto (with the seed's climate) or a fixed climate. */
    private Component climateLabel() {
        // Fixed climates are stored as index + 2 and clamped when read, so an out-of-range value
        // shows the nearest climate.
        int c = ex("climate");
        if (c == 0)
            return Component.translatable("archipelago.settings.climate_custom");
        if (c == 1)
            return Component.translatable("archipelago.settings.climate_auto",
                    Component.translatable("archipelago.settings.climate." + WorldCfg.CLIMATES[WorldCfg.autoClimate(shownSeed)]));
        return Component.translatable("archipelago.settings.climate_fixed",
                Component.translatable("archipelago.settings.climate."
                        + WorldCfg.CLIMATES[Math.max(0, Math.min(WorldCfg.CLIMATES.length - 1, c - 2))]));
    }

    /** Terralith mode detected from the current extra map. */
    private int terralithMode() {
        // The mode comes from the stored mod biome entries, so it follows manual edits on the page
        // as well.
        return ModBiomes.detectMode(extra, modBiomes);
    }

    private Component mbModeLabel() {
        return Component.translatable("archipelago.settings.mb_mode",
                Component.translatable("archipelago.settings.mb_mode." + terralithMode()));
    }

    private int nextTerralithMode() {
        // Cycle 1, 2, 3, 4 and back to 1. Any other detected value starts at 1.
        int m = terralithMode();
        return switch (m) { case 1 -> 2; case 2 -> 3; case 3 -> 4; default -> 1; };
    }

    /** Replaces the Terralith entries with the mode's preset and its share. */
    private void applyTerralithMode(int mode) {
        // Only modes 1 to 3 write a preset and a share. Mode 4 leaves those entries cleared and
        // the share unchanged.
        extra.keySet().removeIf(k -> k.startsWith("mb:terralith:"));
        if (mode >= 1 && mode <= 3) {
            extra.putAll(ModBiomes.terralithPreset(mode, modBiomes));
            extra.put("modbiome_share", ModBiomes.MODE_SHARE[mode]);
        }
        changed();
        // Rebuilds so every mod biome row shows its new state.
        rebuildWidgets();
    }

    /**
     * Indexed by ModBiomes.whereOf() of a biome's code, one colour per placement state.
     */
    private static final ChatFormatting[] MB_COLORS = {
            ChatFormatting.DARK_GRAY, ChatFormatting.GREEN,
            ChatFormatting.AQUA, ChatFormatting.GOLD};

    /**
     * 0 means the biome has no entry.
     */
    private int mbCode(String id) { return extra.getOrDefault("mb:" + id, 0); }

    /** Location row: the biome path plus its colour-coded placement state. */
    private Component mbWhereLabel(String id) {
        int w = ModBiomes.whereOf(mbCode(id));
        // Shows the path after the colon, cut to fit beside the state text.
        String path = id.substring(id.indexOf(':') + 1);
        var name = Component.literal(font.plainSubstrByWidth(path, colW - 58) + "  ")
                .append(Component.translatable("archipelago.settings.mb_state." + w));
        return name.withStyle(MB_COLORS[w]);
    }

    /** Type row label of a mod biome. */
    private Component mbTypeLabel(String id) {
        // A type index outside ModBiomes.TYPES is clamped into range for display.
        return Component.translatable("archipelago.settings.mb_type",
                Component.translatable("archipelago.settings.mb_type." + ModBiomes.TYPES[
                        Math.max(0, Math.min(ModBiomes.TYPES.length - 1, ModBiomes.typeOf(mbCode(id))))]));
    }

    // Exclusion row: biome name plus its exclusion state.
    private static final ChatFormatting[] EX_COLORS = {
            ChatFormatting.GRAY, ChatFormatting.RED,
            ChatFormatting.RED, ChatFormatting.DARK_RED};
    /**
     * Exclusion buttons by biome id, used by refreshExclusions() after a reset.
     */
    private final Map<String, Button> exclButtons = new HashMap<>();

    private Component exLabel(String id) {
        // Masked to 0..3 so it always indexes EX_COLORS.
        int w = extra.getOrDefault("ex:" + id, 0) & 3;
        int k = id.indexOf(':');
        // Builds the vanilla translation key biome.<namespace>.<path> from the id.
        MutableComponent name = Component.translatable("biome." + id.substring(0, k) + "." + id.substring(k + 1));
        return Component.empty().append(name)
                .append(Component.literal("  "))
                .append(Component.translatable("archipelago.settings.ex_state." + w))
                .withStyle(EX_COLORS[w]);
    }

    private void exclRow(String id) {
        String key = "ex:" + id;
        Button b = Button.builder(exLabel(id), btn -> {
                    // States cycle 1, 2, 3 and back to 0. State 0 removes the key.
                    int w = (extra.getOrDefault(key, 0) + 1) % 4;
                    if (w == 0) extra.remove(key); else extra.put(key, w);
                    btn.setMessage(exLabel(id));
                    changed();
                }).bounds(colX, 0, colW, BTN_H).build();
        b.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.ex_tooltip")));
        addRenderableWidget(b);
        exclButtons.put(id, b);
        rows.get(EXCLUDE_TAB).add(new Row(b, () -> true));
    }

    private void refreshExclusions() {
        // Labels are re-read from `extra`, which is the only place the state is kept.
        for (Map.Entry<String, Button> e : exclButtons.entrySet()) e.getValue().setMessage(exLabel(e.getKey()));
    }

    // Location row (full width) and type row (indented, shown while the biome is placed).
    private void modBiomeRow(String id) {
        // Stores type and placement in one code through ModBiomes.code(type, where).
        String key = "mb:" + id;
        Button where = Button.builder(mbWhereLabel(id), btn -> {
                    int code = mbCode(id);
                    // The first placement of a new biome takes its type from
                    // ModBiomes.guessType(). Later steps keep the stored type.
                    int w = (ModBiomes.whereOf(code) + 1) % 4;
                    int type = code == 0 ? ModBiomes.guessType(id) : ModBiomes.typeOf(code);
                    if (w == 0) extra.remove(key); else extra.put(key, ModBiomes.code(type, w));
                    btn.setMessage(mbWhereLabel(id));
                    changed();
                }).bounds(colX, 0, colW, BTN_H).build();
        where.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.mb_where_tooltip", id)));
        addRenderableWidget(where);
        rows.get(5).add(new Row(where, () -> true));
        Button type = Button.builder(mbTypeLabel(id), btn -> {
                    int code = mbCode(id);
                    // Does nothing while the biome is not placed. The row is also hidden then.
                    if (ModBiomes.whereOf(code) == 0) return;
                    // Steps to the next type and wraps after the last, keeping the placement.
                    extra.put(key, ModBiomes.code((ModBiomes.typeOf(code) + 1) % ModBiomes.TYPES.length,
                            ModBiomes.whereOf(code)));
                    btn.setMessage(mbTypeLabel(id));
                    changed();
                }).bounds(colX + 14, 0, colW - 14, BTN_H).build();
        type.setTooltip(Tooltip.create(Component.translatable("archipelago.settings.mb_type_tooltip")));
        addRenderableWidget(type);
        rows.get(5).add(new Row(type, () -> ModBiomes.whereOf(mbCode(id)) > 0));
    }

    /** Plain numeric slider row, returned so callers can add overrides and tooltips. */
    private IntSlider add(int tabIndex, String key, int min, int max, int step, String suffix,
                          int value, IntConsumer onChange, BooleanSupplier show) {
        // Every row slider spans the control column. Its y is set later by relayout().
        IntSlider s = new IntSlider(colX, 0, colW, BTN_H, Component.translatable("archipelago.settings." + key),
                min, max, step, value, suffix, onChange);
        addRenderableWidget(s);
        // Advanced rows hide themselves in simple mode; their values still apply.
        boolean advancedOnly = ADVANCED_KEYS.contains(key) || key.startsWith("n_"); // + the biome counts
        // Advanced-only rows need advanced mode and their own test, so both must hold.
        rows.get(tabIndex).add(new Row(s, advancedOnly ? (() -> advancedMode && show.getAsBoolean()) : show));
        return s;
    }

    /** A row bound to a WorldCfg field. */
    private void core(int tabIndex, String key, int min, int max, int step, String suffix,
                      IntSupplier get, IntConsumer set, BooleanSupplier show) {
        // Writes to the field through `set`, then runs changed() so the list and preview update.
        add(tabIndex, key, min, max, step, suffix, get.getAsInt(), v -> { set.accept(v); changed(); }, show);
    }

    /** A row saved to the extra map. */
    private void named(int tabIndex, String key, int min, int max, int step, String suffix,
                       BooleanSupplier show) {
        // The initial value comes from ex(), so the key must be in `extra` or in DEFAULTS.
        IntSlider sl = add(tabIndex, key, min, max, step, suffix, ex(key),
                v -> { extra.put(key, v); changed(); }, show);
        // Descriptions on hover for settings whose name alone does not explain them.
        if (key.equals("biome_style") || key.equals("ocean_caves") || key.equals("ocean_mix")
                || key.equals("ocean_coast") || key.equals("dev_mode")
                || key.equals("lake_count") || key.equals("relief_mode") || key.equals("river_mode")
                || key.equals("peaks") || key.equals("landmarks") || key.equals("ocean_depth")
                || key.equals("veg_small") || key.equals("arch_variety")
                || key.equals("relief_height") || key.equals("cliff_coast")
                || key.equals("overhangs") || key.equals("sea_stacks") || key.equals("sky_height"))
            sl.setTooltip(Tooltip.create(Component.translatable("archipelago.settings." + key + "_tooltip")));
    }

    /** Weight of a lowland biome slot: the climate's weights when a climate is set, the
     *  custom weights otherwise. */
    private int lowWeight(int i) {
        // Example: climate 3 uses fixed climate index 1. Climate 1 uses the climate the shown seed
        // picks. Climate 0 falls through to the custom weights.
        int c = ex("climate");
        if (c != 0) {
            int idx = c == 1 ? WorldCfg.autoClimate(shownSeed)
                    : Math.max(0, Math.min(WorldCfg.CLIMATES.length - 1, c - 2));
            return WorldCfg.climateWeights(idx)[i];
        }
        // Custom weights: slots 0 to 3 come from w_forest and the three core fields, and slots 4
        // to 11 from the named extras in LOW_IDS_UI order.
        return switch (i) {
            case 0 -> ex("w_forest");
            case 1 -> birch;
            case 2 -> plains;
            case 3 -> dark;
            default -> ex(new String[]{"w_flower", "w_taiga", "w_cherry", "w_swamp",
                    "w_savanna", "w_jungle", "w_desert", "w_badlands"}[i - 4]);
        };
    }

    /** A biome count row, visible while the biome has a weight. */
    private void countRow(int i) {
        // The count key is "n_" plus the layout key, which also makes the row advanced-only
        // through add().
        String key = "n_" + ArchipelagoLayout.LOW_KEYS[i];
        String id = LOW_IDS_UI[i];
        IntSlider sl = add(3, key, 0, 200, 10, "%", ex(key),
                v -> { extra.put(key, v); changed(); },
                () -> countShown[i]);
        // The label names the biome; the suffix shows the preview's cell count for it.
        sl.labelOverride = () -> Component.translatable("archipelago.settings.count",
                Component.translatable("biome." + id.replace(':', '.'))).getString();
        sl.suffixOverride = () -> {
            // Before the first preview, or when it has no counts, the suffix is empty.
            IslandPreview.Result r = preview.result();
            return r != null && r.cellCounts() != null ? " (" + r.cellCounts()[i] + ")" : "";
        };
        countSliders.put(i, sl);
    }

    /**
     * Vanilla biome ids in lowland slot order. countRow() uses them for the row labels.
     */
    private static final String[] LOW_IDS_UI = {"minecraft:forest", "minecraft:birch_forest",
            "minecraft:plains", "minecraft:dark_forest", "minecraft:flower_forest",
            "minecraft:taiga", "minecraft:cherry_grove", "minecraft:swamp",
            "minecraft:savanna", "minecraft:jungle", "minecraft:desert", "minecraft:badlands"};

    /** A custom-climate lowland weight row. If all weights would be zero, this one is
     *  kept at 5%. */
    private void lowland(String key, IntSupplier get, IntConsumer set) {
        // The slider is reached through a holder so its handler can force it back to 5.
        IntSlider[] self = new IntSlider[1];
        self[0] = add(3, key, 0, 200, 5, "%", get.getAsInt(), v -> {
            set.accept(v);
            // Example: with every other weight at 0, dragging this one to 0 stores 5 and moves the
            // slider to 5, so the custom climate always keeps some lowland weight.
            if (v == 0 && lowlandSum() == 0) { set.accept(5); self[0].force(5); }
            changed();
        }, () -> ex("climate") == 0); // only shown for the custom climate
    }

    /**
     * Sum of all twelve custom lowland weights, in the same slots as lowWeight().
     */
    private int lowlandSum() {
        return ex("w_forest") + birch + plains + dark + ex("w_flower") + ex("w_taiga")
                + ex("w_cherry") + ex("w_swamp") + ex("w_savanna") + ex("w_jungle")
                + ex("w_desert") + ex("w_badlands");
    }

    /** Positions the current tab's visible rows under the scroll offset and hides the rest. */
    private void relayout() {
        // Example: 12 visible rows need 264 px. With height 240 the view is 240 - 56 - 50 = 134
        // px, so maxScroll is 130.
        int top = listTop();
        int viewH = viewBottom - top;
        int count = 0;
        for (Row r : rows.get(tab)) if (r.show().getAsBoolean()) count++;
        maxScroll = Math.max(0, count * ROW - viewH);
        // Clamped every time, since a shrinking list can leave the old scroll past the end.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Walks every tab, not just the open one, so rows of other tabs are always hidden and
        // inactive.
        for (int t = 0; t < rows.size(); t++) {
            int k = 0;
            for (Row r : rows.get(t)) {
                AbstractWidget w = r.widget();
                if (t == tab && r.show().getAsBoolean()) {
                    // k counts only visible rows, so hidden rows leave no gap.
                    int y = top + k * ROW - scroll;
                    k++;
                    w.setY(y);
                    // rows outside the viewport are turned off
                    boolean inView = y >= top && y + BTN_H <= viewBottom;
                    // Rows only partly inside the list area are hidden and inactive too, so they
                    // cannot be clicked over the map area or footer.
                    w.visible = inView;
                    w.active = inView;
                } else {
                    w.visible = false;
                    w.active = false;
                }
            }
        }
        for (int i = 0; i < tabButtons.size(); i++) {
            boolean shown = tabVisible(i);
            tabButtons.get(i).visible = shown;
            // The open tab's button is shown but inactive, which marks it as selected.
            tabButtons.get(i).active = shown && i != tab;
        }
        // The filter box and mode toggle exist only after init() has built them, and show only on
        // the structures tab.
        if (search != null) {
            search.visible = tab == STRUCT_TAB;
            search.active = tab == STRUCT_TAB;
            modeButton.visible = tab == STRUCT_TAB;
            modeButton.active = tab == STRUCT_TAB;
        }
    }

    private Component modeLabel() {
        // The label names the mode a click switches to, not the current one.
        return Component.translatable(structMode == 0 ? "archipelago.settings.mode_add" : "archipelago.settings.mode_existing");
    }

    private int listTop() {
        // The structures list starts 24 px lower to leave room for the filter row.
        return viewTop + (tab == STRUCT_TAB ? 24 : 0); // room for the filter box and mode toggle
    }

    /**
     * Click handling in priority order: the 3D and home buttons, then the 3D view, icon boxes,
     * placed pieces, grid pieces, village and spawn markers, filter by hovered structure, ordinary
     * widgets, and finally starting a pan. The first branch that handles the click returns true.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        var pr = preview.result();
        if (button == 0 && over3d(mouseX, mouseY)) {
            // The 3D view is given the world settings built from current() and the shown seed.
            p3.toggle(current().toSettings(shownSeed));
            return true;
        }
        if (button == 0 && overHome(mouseX, mouseY)) {
            // Home resets the 3D camera while that view is on, otherwise the 2D zoom.
            if (p3.on()) p3.home(); else zoomReset();
            return true;
        }
        // clicks on the map belong to the 3D view while it is on
        if (p3.on() && mouseX >= mapX && mouseX < mapX + MAP && mouseY >= mapY && mouseY < mapY + MAP)
            return p3.click(font, mapX, mapY, MAP, mouseX, mouseY, button);
        // Icon box next to a structure slider: left click adds a placed copy to the map.
        if (button == 0 && tab == STRUCT_TAB && structMode == 0 && mouseX >= colX && mouseX < colX + IC_W) {
            // The box is found by the slider's row y. Only boxes whose slider is visible are hit.
            for (IconSlot sl : iconSlots) {
                int ry = sl.slider().getY();
                if (sl.slider().visible && mouseY >= ry && mouseY < ry + BTN_H) {
                    addPlaced(sl.info());
                    return true;
                }
            }
        }
        // Structure editing on the map works only on the structures tab and once a preview result
        // exists.
        if (pr != null && tab == STRUCT_TAB
                && mouseX >= mapX && mouseX < mapX + MAP && mouseY >= mapY && mouseY < mapY + MAP) {
            // Placed set pieces: left drag moves one, right click removes it.
            String hit = placedAt(pr, mouseX - mapX, mouseY - mapY);
            // Placed pieces are checked before grid pieces, so a placed piece over a grid piece
            // takes the click.
            if (hit != null && button == 0) {
                dragPlKey = hit;
                dragPlPx = (int) (mouseX - mapX);
                dragPlPy = (int) (mouseY - mapY);
                return true;
            }
            if (hit != null && button == 1) {
                // Removing the key deletes that placed copy entirely.
                extra.remove(hit);
                return true;
            }
            // Moves are only possible for pieces with a move key: not added structures and not
            // sets listed as fixed.
            int gi = gridAt(pr, mouseX - mapX, mouseY - mapY);
            // fixed sets and added structures cannot be moved
            if (gi >= 0 && gridKey(pr, gi) != null && !fixedSetId(pr.structIds()[gi])) {
                if (button == 1) {
                    // Only returns when a move existed. Otherwise the right click falls through to
                    // the marker checks below.
                    if (extra.remove(gridKey(pr, gi)) != null) return true; // right click undoes the move
                } else if (button == 0) {
                    dragGrid = gi;
                    // Start and current pixel both begin at the press point, for the click test on
                    // release.
                    dragGx = dragStartX = (int) (mouseX - mapX);
                    dragGy = dragStartY = (int) (mouseY - mapY);
                    return true;
                }
            }
        }
        // Village and spawn markers
        if (pr != null && mouseX >= mapX && mouseX < mapX + MAP
                && mouseY >= mapY && mouseY < mapY + MAP) {
            // Markers come in triples with x and y first. The last triple is the spawn.
            int[] mk = pr.markers();
            int best = -1;
            // Squared radius: 100 means within 10 px. The loop shrinks it to keep the nearest
            // marker.
            int bd = 100; // 10 px grab radius
            // Stops before a trailing partial triple.
            for (int i = 0; i * 3 + 2 < mk.length; i++) {
                int dx = (int) mouseX - (mapX + mk[i * 3]);
                int dy = (int) mouseY - (mapY + mk[i * 3 + 1]);
                if (dx * dx + dy * dy <= bd) {
                    bd = dx * dx + dy * dy;
                    best = i;
                }
            }
            if (best >= 0 && button == 0) {
                dragMarker = best;
                // A left press starts a drag. The release decides between a click (village type)
                // and a drop.
                dragX = dragMarkerStartX = (int) mouseX - mapX;
                dragY = dragMarkerStartY = (int) mouseY - mapY;
                return true;
            }
            if (best >= 0 && button == 1) {
                // right click drops the manual position
                String key = markerKey(best, mk.length / 3);
                // The key names which marker the override belongs to, for example v2 or spawn.
                extra.remove(key + "_x");
                extra.remove(key + "_z");
                requestPreview();
                return true;
            }
        }
        // A click on a map structure filters the Structures tab to it
        if (button == 0 && tab == STRUCT_TAB && hoverId != null
                && mouseX >= mapX && mouseX < mapX + MAP && mouseY >= mapY && mouseY < mapY + MAP) {
            // Uses the hover from the last frame to fill the filter box with that structure's id.
            filterTo(hoverId);
            return true;
        }
        // Ordinary widgets get the click only after all map handling above.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Pan the zoomed map with the right or middle button.
        if ((button == 1 || button == 2) && zoom > 1.0 && mouseX >= mapX && mouseX < mapX + MAP
                && mouseY >= mapY && mouseY < mapY + MAP) {
            // Panning starts only when zoomed in, on a click no widget took.
            panning = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // The 3D view takes drags first while it is on.
        if (p3.on() && p3.drag(dx, dy)) return true;
        if (panning) {
            var r = preview.result();
            // Preview scale is world blocks per pixel. For example, at scale 25 a 4 px drag moves
            // the view center 100 blocks the other way, so the map follows the cursor.
            double sc = r == null ? 1.0 : r.scale();
            viewCx -= dx * sc; // drag moves the map itself
            viewCz -= dy * sc;
            clampView();
            long now = System.currentTimeMillis();
            // At most one request every 90 ms during a pan. The release sends a final one.
            if (now - lastPanRequest > 90) {
                lastPanRequest = now;
                requestPreview(); // throttled preview updates while panning
            }
            return true;
        }
        if (dragGrid >= 0) {
            // Dragged pieces are clamped onto the map so their pixel can index the result arrays
            // on release.
            dragGx = (int) Math.max(0, Math.min(MAP - 1, mouseX - mapX));
            dragGy = (int) Math.max(0, Math.min(MAP - 1, mouseY - mapY));
            return true;
        }
        if (dragPlKey != null) {
            dragPlPx = (int) Math.max(0, Math.min(MAP - 1, mouseX - mapX));
            dragPlPy = (int) Math.max(0, Math.min(MAP - 1, mouseY - mapY));
            return true;
        }
        if (dragMarker >= 0) {
            dragX = (int) Math.max(0, Math.min(MAP - 1, mouseX - mapX));
            dragY = (int) Math.max(0, Math.min(MAP - 1, mouseY - mapY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release the 3D view consumes ends handling at once.
        if (p3.release()) return true;
        // Drags are ended first. The count rows are then checked, since weight sliders may have
        // changed during the drag.
        boolean ret = releasedMarkerOrOther(mouseX, mouseY, button);
        // Biome count row visibility is re-evaluated on mouse-up rather than per change.
        boolean changedShown = false;
        // Rows are shown or hidden here, on mouse-up, so the list does not jump while a slider is
        // still being dragged.
        for (int i = 0; i < LOW_COUNT; i++) {
            boolean now = lowWeight(i) > 0;
            if (now != countShown[i]) { countShown[i] = now; changedShown = true; }
        }
        if (changedShown) relayout();
        return ret;
    }

    /** Ends panning and the marker, grid and placed-piece drags. */
    private boolean releasedMarkerOrOther(double mouseX, double mouseY, int button) {
        // Ends the pan and sends a full preview request for the final view.
        if (panning && (button == 1 || button == 2)) { panning = false; requestPreview(); return true; }
        if (dragGrid >= 0 && button == 0) {
            int gi = dragGrid;
            dragGrid = -1;
            var pr = preview.result();
            // The result may have changed during the drag, so the index is checked against the
            // current arrays.
            if (pr != null && gi < pr.structIds().length) {
                String sid = pr.structIds()[gi];
                // Under 4 px of Manhattan travel counts as a click and filters the list to that
                // structure. A move into an invalid spot is dropped and the piece stays put.
                if (Math.abs(dragGx - dragStartX) + Math.abs(dragGy - dragStartY) < 4) {
                    filterTo(sid); // a tiny drag counts as a click
                } else if (placeValid(pr, sid, dragGx, dragGy)) {
                    String key = gridKey(pr, gi);
                    // The drop pixel becomes a world chunk in the current view.
                    int nx = pxToChunk(pr.originX(), pr.scale(), dragGx);
                    int nz = pxToChunk(pr.originZ(), pr.scale(), dragGy);
                    int[] ch = pr.structChunks();
                    // Dropping a piece back on its own chunk removes the move key instead of
                    // storing a no-op move.
                    if (nx == ch[gi * 2] && nz == ch[gi * 2 + 1]) extra.remove(key); // back home
                    else extra.put(key, StructureTuning.pack(nx, nz));
                }
            }
            return true;
        }
        if (dragPlKey != null && button == 0) {
            String key = dragPlKey;
            dragPlKey = null;
            var pr = preview.result();
            if (pr != null) {
                // The placed key encodes which set it copies, which decides the allowed biomes.
                String sid = StructureTuning.placeSet(key);
                // An invalid drop stores nothing, so the piece returns to its stored chunk.
                if (placeValid(pr, sid, dragPlPx, dragPlPy))
                    extra.put(key, StructureTuning.pack(
                            pxToChunk(pr.originX(), pr.scale(), dragPlPx),
                            pxToChunk(pr.originZ(), pr.scale(), dragPlPy)));
            }
            return true;
        }
        if (dragMarker >= 0 && button == 0) {
            int idx = dragMarker;
            dragMarker = -1;
            var pr = preview.result();
            // A click (the cursor barely moved) opens the village type instead of moving it
            if (pr != null && Math.abs(dragX - dragMarkerStartX) + Math.abs(dragY - dragMarkerStartY) < 4) {
                // The marker count is passed along so markerKey() can tell villages from the
                // spawn.
                openVillageType(idx, pr.markers().length / 3);
                return true;
            }
            if (pr != null) dropMarker(pr, idx);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Translated structure name if a key exists, the id otherwise. */
    private static Component structName(String id) {
        // Structure names use a mod-specific translation key built from the id with ':' turned
        // into '.'.
        String key = "archipelago.struct." + id.replace(':', '.');
        return I18n.exists(key) ? Component.translatable(key) : Component.literal(id);
    }

    /** Display name of the mod owning an id. */
    private static String modName(String id) {
        // A leading "+" marks added structures and is stripped. The namespace before ':' is looked
        // up in the mod list, falling back to the bare namespace when no mod is found.
        String ns = id.startsWith("+") ? id.substring(1) : id;
        ns = ns.substring(0, Math.max(0, ns.indexOf(':')));
        if (ns.equals("minecraft")) return "Minecraft";
        Optional<? extends ModContainer> container = ModList.get().getModContainerById(ns);
        return container.isPresent() ? container.get().getModInfo().getDisplayName() : ns;
    }

    /** Stable colour per namespace from its hash. */
    private static int colorOf(String id) {
        // The low 16 bits of the namespace hash set the hue at 0.75 saturation and full
        // brightness. Every id from one namespace gets the same colour. The alpha byte is masked
        // off, and callers OR in an opaque one.
        String ns = id.substring(0, Math.max(0, id.indexOf(':')));
        return Color.HSBtoRGB((ns.hashCode() & 0xffff) / 65535.0F, 0.75F, 1.0F) & 0xffffff;
    }

    private boolean matches(String id) {
        // Matches the lower-case filter against the raw id or the translated name, lower-cased
        // with Locale.ROOT.
        return filter.isEmpty() || id.contains(filter)
                || structName(id).getString().toLowerCase(Locale.ROOT).contains(filter);
    }

    /** Whether a set contains a structure the chunk generator places itself. */
    private static boolean fixedSet(StructInfo info) {
        // A set counts as fixed if any one of its structures has a kind in
        // ArchipelagoChunkGenerator. Unbound entries give an empty id.
        for (StructureSet.StructureSelectionEntry e : info.set().structures()) {
            String sid = e.structure().unwrapKey().map(k -> k.location().toString()).orElse("");
            if (ArchipelagoChunkGenerator.kindOf(sid) != null) return true;
        }
        return false;
    }

    /** Chunk coordinate to preview map pixel (chunk center). */
    private static int chunkToPx(double origin, double scale, int chunk) {
        // Returns the pixel of the chunk's centre block. Example: chunk 10, origin 0, scale 8
        // gives (160 + 8) / 8 = 21.
        return (int) Math.round((chunk * 16 + 8 - origin) / scale);
    }

    /** Preview map pixel to world chunk index. */
    private static int pxToChunk(double origin, double scale, int px) {
        // Floor division keeps negative chunks right. Example: origin -1000, scale 12.5: pixel 80
        // gives block 0, chunk 0, and pixel 0 gives block -1000, chunk -63.
        return Math.floorDiv((int) Math.floor(origin + px * scale), 16);
    }

    /** A drop is legal in the set's own biomes, or on non-ocean, non-river land when the
     *  set lists none. */
    private boolean placeValid(IslandPreview.Result r, String setId, int px, int py) {
        // Pixels off the map or without a biome are never valid.
        if (px < 0 || py < 0 || px >= MAP || py >= MAP) return false;
        String biome = r.biomes()[py * MAP + px];
        if (biome == null) return false;
        StructInfo info = infoById.get(setId);
        // Sets with a biome list accept only those biomes. Sets without one, or ids not in the
        // lookup, accept any biome whose id lacks "ocean" and "river".
        if (info != null && info.biomes() != null) return info.biomes().contains(biome);
        return !biome.contains("ocean") && !biome.contains("river");
    }

    /** Position of one placed piece in preview pixels (the dragged one follows the cursor). */
    private int placedPx(IslandPreview.Result r, String key) {
        // The dragged key follows the cursor. Other keys are converted from their stored chunk.
        if (key.equals(dragPlKey)) return dragPlPx;
        return chunkToPx(r.originX(), r.scale(), StructureTuning.unpackX(extra.get(key)));
    }

    private int placedPy(IslandPreview.Result r, String key) {
        // Same rule as placedPx for the z axis.
        if (key.equals(dragPlKey)) return dragPlPy;
        return chunkToPx(r.originZ(), r.scale(), StructureTuning.unpackZ(extra.get(key)));
    }

    /** The placed piece under the cursor, if any. */
    private String placedAt(IslandPreview.Result r, double mx, double my) {
        // Nearest placed piece within 8 px (squared 64). Keys that do not parse as placed pieces
        // are skipped.
        String best = null;
        double bd = 8.0 * 8.0;
        for (String key : new ArrayList<>(extra.keySet())) {
            if (StructureTuning.placeSet(key) == null) continue;
            double dx = mx - placedPx(r, key);
            double dy = my - placedPy(r, key);
            if (dx * dx + dy * dy <= bd) { bd = dx * dx + dy * dy; best = key; }
        }
        return best;
    }

    /** Points the Structures tab at one set id. */
    private void filterTo(String sid) {
        // Added ids carry a "+" in the preview but are listed bare, so the prefix picks the mode
        // and is stripped for the filter.
        boolean added = sid.startsWith("+"); // added sets are listed bare
        structMode = added ? 1 : 0;
        modeButton.setMessage(modeLabel());
        // Setting the value fires the box's responder, which sets `filter` and resets the scroll.
        search.setValue(added ? sid.substring(1) : sid);
        scroll = 0;
        relayout();
    }

    /** Unknown or fixed sets cannot be moved. */
    private boolean fixedSetId(String sid) {
        // Ids missing from the lookup count as fixed, so pieces the screen knows nothing about
        // cannot be moved.
        StructInfo info = infoById.get(sid);
        return info == null || fixedSet(info);
    }

    /** Shown on the map under the same rules as its slider: mode and filter. */
    private boolean gridVisible(IslandPreview.Result r, int i) {
        // Added pieces show in both modes. Existing ones hide in mode 1, and the filter applies in
        // both.
        String sid = r.structIds()[i];
        boolean added = sid.startsWith("+");
        if (structMode == 1 && !added) return false;
        return matches(added ? sid.substring(1) : sid);
    }

    /** Settings key of a grid piece's move (added sets have none). */
    private String gridKey(IslandPreview.Result r, int i) {
        // The move key is built from the set id and its generated chunk, so each grid piece has
        // its own key.
        String sid = r.structIds()[i];
        if (sid.startsWith("+")) return null;
        return StructureTuning.moveKey(sid, r.structChunks()[i * 2], r.structChunks()[i * 2 + 1]);
    }

    /** Whether the piece was moved or is being dragged. */
    private boolean gridMoved(IslandPreview.Result r, int i) {
        // Added pieces, with no key, never count as moved.
        String key = gridKey(r, i);
        return key != null && (extra.containsKey(key) || i == dragGrid);
    }

    private int gridPx(IslandPreview.Result r, int i) {
        // The dragged piece follows the cursor. A moved piece is drawn at its stored chunk, and
        // any other at the preview's own marker pixel.
        if (i == dragGrid) return dragGx;
        String key = gridKey(r, i);
        Integer mv = key == null ? null : extra.get(key);
        if (mv == null) return r.structMarkers()[i * 3];
        return chunkToPx(r.originX(), r.scale(), StructureTuning.unpackX(mv));
    }

    private int gridPy(IslandPreview.Result r, int i) {
        // Same rule as gridPx for the z axis.
        if (i == dragGrid) return dragGy;
        String key = gridKey(r, i);
        Integer mv = key == null ? null : extra.get(key);
        if (mv == null) return r.structMarkers()[i * 3 + 1];
        return chunkToPx(r.originZ(), r.scale(), StructureTuning.unpackZ(mv));
    }

    /** Closest visible grid piece within 8 px of the cursor, or -1. */
    private int gridAt(IslandPreview.Result r, double mx, double my) {
        // Squared limit 64 means 8 px. Only pieces that gridVisible() allows can be picked.
        int best = -1;
        double bd = 8.0 * 8.0;
        for (int i = 0; i * 3 + 2 < r.structMarkers().length; i++) {
            if (!gridVisible(r, i)) continue;
            double dx = mx - gridPx(r, i);
            double dy = my - gridPy(r, i);
            if (dx * dx + dy * dy <= bd) { bd = dx * dx + dy * dy; best = i; }
        }
        return best;
    }

    /** Adds one more placed copy of a set at the map center. */
    private void addPlaced(StructInfo info) {
        // Needs a preview to turn the map centre into chunks.
        var pr = preview.result();
        if (pr == null) return;
        // Finds the first free copy index, so each copy has its own key.
        int n = 0;
        while (extra.containsKey(StructureTuning.placeKey(info.id(), n))) n++;
        // Pixel 80 is the middle of the 160 px map. The spot is not checked here, and drawPlaced
        // frames it red when it is invalid.
        extra.put(StructureTuning.placeKey(info.id(), n),
                StructureTuning.pack(
                        pxToChunk(pr.originX(), pr.scale(), 80), pxToChunk(pr.originZ(), pr.scale(), 80)));
    }

    /** Placed pieces on the map: white frame where the spot is valid, red where it is not. */
    private void drawPlaced(GuiGraphics g, IslandPreview.Result r, int mouseX, int mouseY) {
        // Hover is tracked within 8 px (squared 64), and the nearest piece wins.
        int mx = mouseX - mapX;
        int my = mouseY - mapY;
        placedHover = null;
        double bd = 64.0;
        // Iterates over a copy of the key set.
        for (String key : new ArrayList<>(extra.keySet())) {
            String setId = StructureTuning.placeSet(key);
            if (setId == null) continue;
            int px = placedPx(r, key), py = placedPy(r, key);
            // Pieces whose chunk lies outside the current view are skipped.
            if (px < 0 || py < 0 || px >= MAP || py >= MAP) continue;
            int x = mapX + px, y = mapY + py;
            boolean ok = placeValid(r, setId, px, py);
            // The frame is white on a valid spot and red on an invalid one.
            int frame = ok ? 0xFFFFFFFF : 0xFFE03232;
            g.fill(x - 7, y - 7, x + 8, y + 8, frame);
            g.fill(x - 5, y - 5, x + 6, y + 6, 0xFF202028);
            String kind = StructIcons.kindOf(setId);
            // Sets without a known icon get a square in their namespace colour.
            if (StructIcons.has(kind)) {
                StructIcons.draw(g, kind, x, y, false);
            } else {
                g.fill(x - 3, y - 3, x + 4, y + 4, 0xFF000000 | colorOf(setId));
            }
            double dx = mx - px, dy = my - py;
            if (dx * dx + dy * dy <= bd) { bd = dx * dx + dy * dy; placedHover = setId; }
        }
    }

    /** Icon boxes left of the movable structure sliders. */
    private void drawIconBoxes(GuiGraphics g, int mouseX, int mouseY) {
        iconHover = null;
        // Icon boxes exist only for existing structures on the structures tab.
        if (tab != STRUCT_TAB || structMode != 0) return;
        for (IconSlot sl : iconSlots) {
            if (!sl.slider().visible) continue; // mirror the slider's visibility
            int bx = colX;
            int by = sl.slider().getY();
            // The hover area is the box minus its 2 px right margin, matching the drawn box.
            boolean over = mouseX >= bx && mouseX < bx + IC_W - 2 && mouseY >= by && mouseY < by + BTN_H;
            g.fill(bx, by, bx + IC_W - 2, by + BTN_H, 0xFF000000);
            g.fill(bx + 1, by + 1, bx + IC_W - 3, by + BTN_H - 1, over ? 0xFF5A5A66 : 0xFF3A3A44);
            String kind = StructIcons.kindOf(sl.info().id());
            if (StructIcons.has(kind)) {
                // The icon is drawn at twice its normal size, centred in the box.
                StructIcons.draw(g, kind, bx + 10, by + 10, false, 2);
            } else {
                g.fill(bx + 5, by + 5, bx + IC_W - 7, by + BTN_H - 5, 0xFF000000 | colorOf(sl.info().id()));
            }
            if (over) iconHover = sl.info().id();
        }
    }

    // Delayed structure tooltip (name, mod, id): placed piece, then map structure, then icon box.
    private void drawStructTooltip(GuiGraphics g, int mouseX, int mouseY, String hoverStruct) {
        String now = null;
        // No tooltip during any drag. Placed pieces come before grid pieces, and grid pieces
        // before icon boxes.
        if (dragPlKey == null && dragGrid < 0 && dragMarker < 0) {
            if (placedHover != null) now = placedHover;
            else if (hoverStruct != null) now = hoverStruct.startsWith("+") ? hoverStruct.substring(1) : hoverStruct;
            else if (iconHover != null) now = iconHover;
        }
        long t = System.currentTimeMillis();
        // A changed target, including a change to none, restarts the timer, so the tooltip waits
        // 900 ms of steady hover.
        if (now == null ? tipKey != null : !now.equals(tipKey)) { tipKey = now; tipSince = t; }
        if (now != null && t - tipSince >= 900L) {
            List<Component> lines = new ArrayList<>();
            lines.add(structName(now));
            lines.add(Component.literal(modName(now))
                    .withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC));
            // The raw id is added only when a translation replaced it.
            if (!structName(now).getString().equals(now))
                lines.add(Component.literal(now).withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /** Click on a village marker: pick that village's type (the spawn has none). */
    private void openVillageType(int idx, int count) {
        String key = markerKey(idx, count);
        // The spawn marker has no type, so a click on it does nothing.
        if (key.equals("spawn")) return;
        Integer now = extra.get(key + "_type");
        // A chosen type of 0 removes the key, and then the layout picks the type.
        minecraft.setScreen(new VillageTypeScreen(this, now == null ? 0 : now, v -> {
            if (v == 0) extra.remove(key + "_type");
            else extra.put(key + "_type", v);
            requestPreview();
        }));
    }

    /** The last marker is the spawn, the others are villages v1, v2, ... */
    private static String markerKey(int idx, int count) {
        // Example with three markers: index 0 is v1, index 1 is v2 and index 2 is the spawn.
        return idx == count - 1 ? "spawn" : "v" + (idx + 1);
    }

    /** Drops a marker where it was released, snapping to the nearest high enough ground. */
    private void dropMarker(IslandPreview.Result pr, int idx) {
        // The spawn needs one block above ArchipelagoLayout.SEA and villages need two. A drop on
        // lower ground moves to the nearest pixel high enough, found by checking all MAP * MAP
        // pixels.
        int count = pr.markers().length / 3;
        boolean spawn = idx == count - 1;
        int need = ArchipelagoLayout.SEA + (spawn ? 1 : 2);
        int px = Math.max(0, Math.min(MAP - 1, dragX));
        int pz = Math.max(0, Math.min(MAP - 1, dragY));
        int[] h = pr.heights();
        if (h[pz * MAP + px] < need) {
            int bx = -1, bz = -1, bd = Integer.MAX_VALUE;
            for (int j = 0; j < MAP; j++) for (int i = 0; i < MAP; i++) {
                if (h[j * MAP + i] < need) continue;
                int d = (i - px) * (i - px) + (j - pz) * (j - pz);
                if (d < bd) { bd = d; bx = i; bz = j; }
            }
            // With no high enough pixel in the view, the marker keeps its old position.
            if (bx < 0) return; // no ground on the whole map
            px = bx;
            pz = bz;
        }
        String key = markerKey(idx, count);
        // Stores world blocks at the pixel's centre, so the value stays right when the view later
        // changes scale or origin.
        extra.put(key + "_x", (int) Math.round(pr.originX() + (px + 0.5) * pr.scale()));
        extra.put(key + "_z", (int) Math.round(pr.originZ() + (pz + 0.5) * pr.scale()));
        requestPreview();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= mapX && mouseX < mapX + MAP && mouseY >= mapY && mouseY < mapY + MAP && scrollY != 0.0) {
            if (p3.on()) {
                p3.zoom(scrollY > 0.0 ? 0.85 : 1.1764705882352942);
                return true;
            }
            zoomAt(scrollY > 0.0 ? 1.25 : 0.8, mouseX, mouseY);
            return true;
        }
        // Elsewhere from just left of the column, the wheel scrolls the list by one ROW per notch.
        // Scrolling up lowers the offset.
        if (mouseX >= colX - 4 && maxScroll > 0) {
            scroll -= (int) Math.round(scrollY * ROW);
            relayout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** The settings as a WorldCfg; spacing is raised so the main island fits. */
    private WorldCfg current() {
        // Elongated (1) and the split shape (4) need 4x the main size, the others 2.5x, rounded up
        // to a multiple of 50. Example: size 1000, elongated, gives 4000, so a spacing of 3000
        // becomes 4000.
        double factor = effShape() != 1 && effShape() != 4 ? 2.5 : 4.0;
        int space = Math.max(spacing, (int) Math.ceil(mainSize * factor / 50.0) * 50);
        // smallMax is raised to smallMin when lower. `extra` is copied with Map.copyOf.
        return new WorldCfg(mainSize, space, smallMin, Math.max(smallMin, smallMax), startIslands, farIslands, villages,
                shape, rivers, riverWidth, mountains, plains, birch, dark, Map.copyOf(extra), paint);
    }

    /**
     * JSON names of the core values. The order must match the array in copyJson, and pasteJson
     * reads the same names.
     */
    private static final String[] CORE_KEYS = {"main_size", "archipelago_spacing", "small_island_min",
            "small_island_max", "start_small_islands", "far_small_islands", "villages", "shape", "rivers",
            "river_width", "mountains", "plains", "birch", "dark_forest"};

    /** Copies the settings, extras and paint strokes to the clipboard as JSON. */
    private void copyJson() {
        // The seed is left out only when it is random and zero.
        WorldCfg c = current();
        JsonObject o = new JsonObject();
        if (!randomSeed || shownSeed != 0L) o.addProperty("seed", Long.toString(shownSeed));
        int[] v = {c.mainSize(), c.spacing(), c.smallMin(), c.smallMax(), c.startIslands(), c.farIslands(),
                c.villages(), c.shape(), c.rivers(), c.riverWidth(), c.mountains(), c.plains(), c.birch(), c.dark()};
        for (int i = 0; i < CORE_KEYS.length; i++) o.addProperty(CORE_KEYS[i], v[i]);
        JsonObject ex = new JsonObject();
        // Written in sorted key order through a TreeMap.
        for (Map.Entry<String, Integer> e : new TreeMap<>(c.extra()).entrySet()) ex.addProperty(e.getKey(), e.getValue());
        o.add("extra", ex);
        // Strokes that fail to parse are skipped. Optional fields are written only when they
        // differ from the default that pasteJson assumes.
        if (!c.paint().isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String line : c.paint()) {
                Paint.Stroke st = Paint.Stroke.parse(line);
                if (st == null) continue;
                JsonObject so = new JsonObject();
                so.addProperty("t", st.t());
                so.addProperty("r", st.r());
                so.addProperty("h", st.h());
                so.addProperty("s", st.s());
                if (st.n() > 0) so.addProperty("n", st.n());
                if (st.a() != 0) so.addProperty("a", st.a());
                if (st.sh() != null && !st.sh().equals("round")) so.addProperty("sh", st.sh());
                if (st.b() != null) so.addProperty("b", st.b());
                if (st.e() > 0) so.addProperty("e", st.e());
                if (st.g() > 0) so.addProperty("g", st.g());
                if (st.hd() != null) {
                    JsonArray hda = new JsonArray();
                    for (int[] hv : st.hd()) {
                        // Per-node entries keep their place. Entries that are not four numbers are
                        // written as JSON null.
                        if (hv != null && hv.length == 4) {
                            JsonArray one = new JsonArray();
                            for (int hx : hv) one.add(hx);
                            hda.add(one);
                        } else {
                            hda.add(JsonNull.INSTANCE);
                        }
                    }
                    so.add("hd", hda);
                }
                JsonArray pts = new JsonArray();
                for (int p : st.p()) pts.add(p);
                so.add("p", pts);
                arr.add(so);
            }
            o.add("paint", arr);
        }
        // Pretty-printed JSON goes to the system clipboard.
        minecraft.keyboardHandler.setClipboard(new GsonBuilder().setPrettyPrinting().create().toJson(o));
        jsonMessage = Component.translatable("archipelago.settings.json_copied");
    }

    /** Per-node entries of a stroke's "hd" array (four numbers each), or null if none. */
    private static int[][] readHd(JsonObject so, int nodes) {
        // Only the first `nodes` entries are read. Entries that are not four numbers stay null,
        // and an array with no valid entry gives null.
        if (!so.has("hd") || !so.get("hd").isJsonArray()) return null;
        JsonArray a = so.getAsJsonArray("hd");
        int[][] out = new int[Math.min(a.size(), nodes)][];
        boolean any = false;
        for (int j = 0; j < out.length; j++) {
            if (a.get(j).isJsonArray() && a.get(j).getAsJsonArray().size() == 4) {
                JsonArray v = a.get(j).getAsJsonArray();
                out[j] = new int[4];
                try {
                    for (int k = 0; k < 4; k++) out[j][k] = (int) Math.round(v.get(k).getAsDouble());
                    any = true;
                } catch (RuntimeException notNumber) { out[j] = null; }
            }
        }
        return any ? out : null;
    }

    /**
     * Non-numeric or missing values give the default. Numbers are rounded to int.
     */
    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return (int) Math.round(e.getAsDouble());
        return def;
    }

    /**
     * Same as num() without rounding.
     */
    private static double dnum(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        return def;
    }

    /** Reads settings from clipboard JSON; structure and mod biome entries already set are kept. */
    private void pasteJson() {
        // Parse errors, or a clipboard that is not a JSON object, end in the json_bad message.
        // Core values are clamped to the same ranges as their sliders.
        try {
            JsonObject o = JsonParser.parseString(minecraft.keyboardHandler.getClipboard()).getAsJsonObject();
            mainSize = Math.max(300, Math.min(4000, num(o, "main_size", mainSize)));
            spacing = Math.max(1500, Math.min(12000, num(o, "archipelago_spacing", spacing)));
            smallMin = Math.max(20, Math.min(200, num(o, "small_island_min", smallMin)));
            smallMax = Math.max(30, Math.min(300, num(o, "small_island_max", smallMax)));
            startIslands = Math.max(4, Math.min(30, num(o, "start_small_islands", startIslands)));
            farIslands = Math.max(3, Math.min(20, num(o, "far_small_islands", farIslands)));
            villages = Math.max(0, Math.min(2, num(o, "villages", villages)));
            shape = Math.max(0, Math.min(SHAPES.length - 1, num(o, "shape", shape)));
            rivers = Math.max(0, Math.min(6, num(o, "rivers", rivers)));
            riverWidth = Math.max(4, Math.min(24, num(o, "river_width", riverWidth)));
            mountains = Math.max(0, Math.min(200, num(o, "mountains", mountains)));
            plains = Math.max(0, Math.min(300, num(o, "plains", plains)));
            birch = Math.max(0, Math.min(300, num(o, "birch", birch)));
            dark = Math.max(0, Math.min(300, num(o, "dark_forest", dark)));
            // Structure, added, placed, moved and mod biome entries survive a paste. Pasted
            // entries with the same keys replace them.
            Map<String, Integer> keepStructures = new HashMap<>();
            for (Map.Entry<String, Integer> e : extra.entrySet()) {
                if (!e.getKey().startsWith("st:") && !e.getKey().startsWith("add:") && !e.getKey().startsWith("pl:")
                        && !e.getKey().startsWith("mv:") && !e.getKey().startsWith("mb:")) continue;
                keepStructures.put(e.getKey(), e.getValue());
            }
            extra.clear();
            extra.putAll(keepStructures);
            if (o.has("extra") && o.get("extra").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("extra").entrySet()) {
                    JsonElement v = e.getValue();
                    // Only numeric extras are taken. paint_polish is always skipped.
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && !e.getKey().equals("paint_polish"))
                        extra.put(e.getKey(), (int) Math.round(v.getAsDouble()));
                }
            }
            List<String> lines = new ArrayList<>();
            if (o.has("paint") && o.get("paint").isJsonArray()) {
                for (JsonElement el : o.getAsJsonArray("paint")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject so = el.getAsJsonObject();
                    // Strokes with an unknown tool or without a point array are skipped.
                    String tool = so.has("t") && so.get("t").isJsonPrimitive() ? so.get("t").getAsString() : "";
                    if (!Paint.TOOLS.contains(tool) || !so.has("p") || !so.get("p").isJsonArray()) continue;
                    JsonArray pa = so.getAsJsonArray("p");
                    // Points are x/z pairs of numbers, so a stroke needs an even count of at least
                    // 2; any other stroke is skipped.
                    if (pa.size() < 2 || pa.size() % 2 != 0) continue;
                    int[] pts = new int[pa.size()];
                    try {
                        // A non-numeric point drops the whole stroke.
                        for (int i = 0; i < pts.length; i++) pts[i] = (int) Math.round(pa.get(i).getAsDouble());
                    } catch (RuntimeException notNumber) { continue; }
                    String sh = so.has("sh") && so.get("sh").isJsonPrimitive() ? so.get("sh").getAsString() : "round";
                    String biome = so.has("b") && so.get("b").isJsonPrimitive() ? so.get("b").getAsString() : null;
                    // A biome id with characters outside the allowed set is dropped and the stroke
                    // keeps no biome. An unknown shape falls back to "round".
                    if (biome != null && !biome.matches("[a-z0-9_.:/-]+")) biome = null;
                    if (!sh.matches("round|blob|spray|ridge")) sh = "round";
                    // Example: r = 2000 is stored as 1000 and h = 1.2 as 0.95. The angle is
                    // reduced modulo 360, which keeps its sign.
                    lines.add(new Paint.Stroke(tool, Math.max(8, Math.min(1000, num(so, "r", 80))),
                            Math.max(0.0, Math.min(0.95, dnum(so, "h", 0.0))),
                            Math.max(0.02, Math.min(1.0, dnum(so, "s", 1.0))),
                            Math.max(0, Math.min(500, num(so, "n", 0))), num(so, "a", 0) % 360, sh, biome, pts,
                            Math.max(0, Math.min(300, num(so, "e", 0))), Math.max(0, num(so, "g", 0)),
                            readHd(so, pts.length / 2)).format());
                }
            }
            paint = List.copyOf(lines);
            // The seed field is only written when the pasted text parses as a seed.
            if (o.has("seed") && o.get("seed").isJsonPrimitive()) {
                String seed = o.get("seed").getAsString();
                if (WorldOptions.parseSeed(seed).isPresent()) seedSetter.accept(seed);
            }
            jsonMessage = Component.translatable("archipelago.settings.json_ok", paint.size());
            // Rebuilds so every slider and label shows the pasted values.
            rebuildWidgets();
        } catch (RuntimeException e) {
            jsonMessage = Component.translatable("archipelago.settings.json_bad");
        }
    }

    /**
     * Label ids of the character presets, indexed by the first number of each CHARACTERS row.
     */
    private static final String[] CHARACTER_IDS = {"mountain", "plain", "lakes", "rivers", "dry", "default"};
    // {character, mountains, rivers, lakes, peaks}
    private static final int[][] CHARACTERS = {{0, 160, 3, 1, 5}, {1, 0, 1, 6, 0}, {2, 50, 2, 12, 0}, {3, 100, 6, 1, 1},
            {4, 40, 0, 0, 0}, {5, 100, 3, 2, 0}};

    /**
     * River and lake counts are capped for the current main size. Mountains and peaks are taken as
     * given.
     */
    private void applyCharacter(int[] c) {
        mountains = c[1];
        rivers = Math.min(c[2], ArchipelagoLayout.riverCap(mainSize));
        extra.put("lake_count", Math.min(c[3], ArchipelagoLayout.lakeCap(mainSize)));
        extra.put("peaks", c[4]);
        changed();
        // Rebuilds so the changed sliders show their new values.
        rebuildWidgets();
    }

    /**
     * The common ending of most handlers: list visibility first, then a preview of the new
     * settings.
     */
    private void changed() {
        relayout();
        requestPreview();
    }

    /** Updates the 3D view if on and requests a new preview, zoomed if zoomed in. */
    private void requestPreview() {
        // Sends the 3D view new settings only while it is on.
        if (p3.on()) p3.update(current().toSettings(shownSeed));
        // Once zoomed with a known base frame, requests a window of half-width baseHalf / zoom
        // around the view center. Example: baseHalf 2000 at zoom 4 gives a 500 block half-width.
        if (zoom > 1.0 && baseKnown) {
            preview.request(current(), shownSeed, structures, addables, viewCx, viewCz, baseHalf / zoom);
        } else {
            preview.request(current(), shownSeed, structures, addables);
        }
    }

    /** Zooms by a factor while keeping the world point under the cursor in place. */
    private void zoomAt(double factor, double mx, double my) {
        // Example: scale 25, origin 0, cursor at pixel 120 gives fx 0.25 and world x 3000. Zooming
        // to 1.25 makes newHalf 1600 and center 2200, so pixel 120 still shows x 3000.
        IslandPreview.Result r = preview.result();
        if (r == null || !baseKnown) return;
        // Zoom stays within 1x and 8x, and a step that changes nothing is ignored.
        double nz = Math.max(1.0, Math.min(8.0, zoom * factor));
        if (Math.abs(nz - zoom) < 1e-06) return;
        double fx = (mx - mapX) / MAP - 0.5;
        double fy = (my - mapY) / MAP - 0.5;
        double curHalf = r.scale() * MAP / 2.0;
        double wx = r.originX() + curHalf + fx * 2.0 * curHalf;
        double wz = r.originZ() + curHalf + fy * 2.0 * curHalf;
        double newHalf = baseHalf / nz;
        viewCx = wx - fx * 2.0 * newHalf;
        viewCz = wz - fy * 2.0 * newHalf;
        // Values under 1.05 snap to exactly 1, so the map returns to the default view instead of a
        // near-1 zoom.
        zoom = nz < 1.05 ? 1.0 : nz;
        clampView();
        requestPreview();
    }

    private void zoomReset() {
        // The next request is unzoomed, and the render then resets the view center to the base
        // frame.
        zoom = 1.0;
        panning = false;
        requestPreview();
    }

    /** Keeps the view center inside the unzoomed map. */
    private void clampView() {
        // The center may reach the edge of the base frame, but no further.
        viewCx = Math.max(baseCx - baseHalf, Math.min(baseCx + baseHalf, viewCx));
        viewCz = Math.max(baseCz - baseHalf, Math.min(baseCz + baseHalf, viewCz));
    }

    /** Zoom readout in the map corner. */
    private void drawZoomInfo(GuiGraphics g) {
        // Shows the zoom factor and the visible width in blocks. Example: baseHalf 2000 at 4x
        // shows 1000.
        if (zoom <= 1.0 || !baseKnown) return;
        String t = Component.translatable("archipelago.settings.zoom_label",
                String.format(Locale.ROOT, "%.1f", zoom),
                (int) Math.round(baseHalf * 2 / zoom)).getString();
        g.fill(mapX, mapY + MAP - 12, mapX + font.width(t) + 6, mapY + MAP, 0xA0000000);
        g.drawString(font, t, mapX + 3, mapY + MAP - 10, 0xFFFFFF, false);
    }

    // Home button in the map corner, drawn from fills.
    private static final int HOME_SIZE = 16;

    /**
     * Hit box of the home button, 4 px inside the map's top-right corner.
     */
    private boolean overHome(double mx, double my) {
        int x = mapX + MAP - HOME_SIZE - 4, y = mapY + 4;
        return mx >= x && mx < x + HOME_SIZE && my >= y && my < y + HOME_SIZE;
    }

    private void drawHomeIcon(GuiGraphics g, int mouseX, int mouseY) {
        int x = mapX + MAP - HOME_SIZE - 4, y = mapY + 4, n = HOME_SIZE;
        boolean hot = overHome(mouseX, mouseY);
        // black ring, base face, light top/left, dark bottom/right
        g.fill(x - 1, y - 1, x + n + 1, y + n + 1, 0xFF000000);
        g.fill(x, y, x + n, y + n, hot ? 0xFF7C7CA8 : 0xFF6F6F6F);
        g.fill(x, y, x + n - 1, y + 1, 0xFFFFFFFF);
        g.fill(x, y, x + 1, y + n - 1, 0xFFFFFFFF);
        g.fill(x + 1, y + n - 1, x + n, y + n, 0xFF3A3A3A);
        g.fill(x + n - 1, y + 1, x + n, y + n, 0xFF3A3A3A);
        // four L-shaped corners, a shadow pass under a light pass
        int m = 3, arm = 4, t = 2;
        // Each corner is drawn twice: a shadow 1 px inward, then the light pass on top.
        int light = 0xFFFFFFFF, shade = 0xFF2A2A2A;
        for (int pass = 0; pass < 2; pass++) {
            int o = pass == 0 ? 1 : 0, c = pass == 0 ? shade : light;
            int x0 = x + m + o, y0 = y + m + o, x1 = x + n - m - o, y1 = y + n - m - o;
            // top-left
            g.fill(x0, y0, x0 + arm, y0 + t, c); g.fill(x0, y0, x0 + t, y0 + arm, c);
            // top-right
            g.fill(x1 - arm, y0, x1, y0 + t, c); g.fill(x1 - t, y0, x1, y0 + arm, c);
            // bottom-left
            g.fill(x0, y1 - t, x0 + arm, y1, c); g.fill(x0, y1 - arm, x0 + t, y1, c);
            // bottom-right
            g.fill(x1 - arm, y1 - t, x1, y1, c); g.fill(x1 - t, y1 - arm, x1, y1, c);
        }
        if (hot) g.renderTooltip(font, Component.translatable("archipelago.paint.home"), mouseX, mouseY);
    }

    /**
     * The 3D button sits one button width plus 4 px left of the home button.
     */
    private boolean over3d(double mx, double my) {
        int x = mapX + MAP - HOME_SIZE * 2 - 8, y = mapY + 4;
        return mx >= x && mx < x + HOME_SIZE && my >= y && my < y + HOME_SIZE;
    }

    /**
     * Same bevel as the home button, inverted and darker while the 3D view is on.
     */
    private void draw3dIcon(GuiGraphics g, int mouseX, int mouseY) {
        int x = mapX + MAP - HOME_SIZE * 2 - 8, y = mapY + 4, n = HOME_SIZE;
        boolean hot = over3d(mouseX, mouseY), on = p3.on();
        g.fill(x - 1, y - 1, x + n + 1, y + n + 1, 0xFF000000);
        g.fill(x, y, x + n, y + n, on ? 0xFF3B3B3B : (hot ? 0xFF7C7CA8 : 0xFF6F6F6F));
        g.fill(x, y, x + n - 1, y + 1, on ? 0xFF2A2A2A : 0xFFFFFFFF); // bevel inverts while on
        g.fill(x, y, x + 1, y + n - 1, on ? 0xFF2A2A2A : 0xFFFFFFFF);
        g.fill(x + 1, y + n - 1, x + n, y + n, on ? 0xFF8A8A8A : 0xFF3A3A3A);
        g.fill(x + n - 1, y + 1, x + n, y + n, on ? 0xFF8A8A8A : 0xFF3A3A3A);
        g.drawCenteredString(font, "3D", x + n / 2, y + 4, on ? 0xFFFF55 : 0xFFFFFF);
        if (hot) g.renderTooltip(font, Component.translatable("archipelago.view3d.tooltip"), mouseX, mouseY);
    }

    /**
     * The world gets current(), not the raw fields, so the spacing raise and smallMax rule apply.
     */
    private void done() {
        // A random preview seed becomes the world's seed.
        if (randomSeed) seedSetter.accept(Long.toString(shownSeed));
        onDone.accept(current());
        minecraft.setScreen(parent);
    }

    /**
     * Draws widgets, the map or 3D view, markers, structure pieces and info text, in that order.
     * It also records the base frame and the hovered structure that the mouse handlers use.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refresh the live labels of the count and village sliders.
        for (IntSlider cs : countSliders.values()) cs.refresh();
        // Refreshed before widgets draw, so the cap and count suffixes follow values that change
        // elsewhere.
        if (villageSlider != null) villageSlider.refresh();
        super.render(graphics, mouseX, mouseY, partialTick);
        drawIconBoxes(graphics, mouseX, mouseY);

        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        graphics.fill(mapX - 1, mapY - 1, mapX + MAP + 1, mapY + MAP + 1, 0xFF000000);

        var r = preview.result();
        graphics.fill(mapX, mapY, mapX + MAP, mapY + MAP, 0xFF2B4C8C); // base water
        if (r != null && r.defaultView()) {
            // The unzoomed view defines the base frame that zooming and panning stay inside.
            baseCx = r.originX() + MAP * r.scale() / 2;
            // A default-view result sets the base frame. While not zoomed, the view center is
            // pinned to it.
            baseCz = r.originZ() + MAP * r.scale() / 2;
            baseHalf = MAP * r.scale() / 2;
            if (zoom <= 1.0) { viewCx = baseCx; viewCz = baseCz; }
            baseKnown = true;
        }
        if (p3.on()) {
            p3.draw(graphics, font, mapX, mapY, MAP, mouseX, mouseY);
        } else if (r == null) {
            graphics.drawCenteredString(font, Component.translatable("archipelago.settings.loading"),
                    mapX + MAP / 2, mapY + MAP / 2 - 4, 0xFFFFFF);
        } else {
            int[] runs = r.runs();
            // Each run fills one pixel row: x, y, length and RGB, with full alpha added.
            for (int i = 0; i + 3 < runs.length; i += 4) {
                // horizontal runs: x, y, length, colour
                graphics.fill(mapX + runs[i], mapY + runs[i + 1], mapX + runs[i] + runs[i + 2],
                        mapY + runs[i + 1] + 1, 0xFF000000 | runs[i + 3]);
            }
            int[] mk = r.markers(); // villages, then the spawn last
            for (int i = 0; i + 2 < mk.length; i += 3) {
                // Markers outside the view are skipped. The marker being dragged is drawn at the
                // cursor and enlarged.
                if (mk[i] < 0 || mk[i + 1] < 0 || mk[i] >= MAP || mk[i + 1] >= MAP) continue;
                int x = mapX + mk[i], y = mapY + mk[i + 1];
                int rad = 3;
                if (dragMarker == i / 3) { x = mapX + dragX; y = mapY + dragY; rad = 4; }
                else if ((mouseX - x) * (mouseX - x) + (mouseY - y) * (mouseY - y) <= 100) rad = 4;
                StructIcons.draw(graphics, i + 3 >= mk.length ? "spawn" : "village", x, y, rad > 3);
            }
        }
        // Filled with the nearest visible grid piece within 6 px (squared 36). hoverId takes it at
        // the end of the frame.
        String hoverStruct = null;
        if (r != null && tab == STRUCT_TAB && !p3.on()) {
            int[] sm = r.structMarkers();
            int bestD = 36;
            for (int i = 0; i * 3 + 2 < sm.length; i++) {
                if (!gridVisible(r, i)) continue;
                String sid = r.structIds()[i];
                int px = gridPx(r, i), py = gridPy(r, i);
                if (px < 0 || py < 0 || px >= MAP || py >= MAP) continue;
                int x = mapX + px, y = mapY + py;
                if (gridMoved(r, i)) {
                    // outline at the original position of a moved piece
                    int ox = mapX + sm[i * 3], oy = mapY + sm[i * 3 + 1];
                    // A faint square marks where a moved piece was generated.
                    graphics.fill(ox - 5, oy - 5, ox + 6, oy - 4, 0xA0FFFFFF);
                    graphics.fill(ox - 5, oy + 5, ox + 6, oy + 6, 0xA0FFFFFF);
                    graphics.fill(ox - 5, oy - 4, ox - 4, oy + 5, 0xA0FFFFFF);
                    graphics.fill(ox + 5, oy - 4, ox + 6, oy + 5, 0xA0FFFFFF);
                    // red frame where the current spot is not valid
                    int frame = placeValid(r, sid, px, py) ? 0xFFFFFFFF : 0xFFE03232;
                    // The moved piece gets the same valid/invalid frame as a placed piece.
                    graphics.fill(x - 7, y - 7, x + 8, y + 8, frame);
                    graphics.fill(x - 5, y - 5, x + 6, y + 6, 0xFF202028);
                }
                String kind = StructIcons.kindOf(sid);
                int d = (mouseX - x) * (mouseX - x) + (mouseY - y) * (mouseY - y);
                if (StructIcons.has(kind)) {
                    // Unmoved pieces are highlighted under the cursor. Pieces without an icon use
                    // the colour from the marker's third value.
                    StructIcons.draw(graphics, kind, x, y, d < 36 && !gridMoved(r, i));
                } else {
                    graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xFF000000);
                    graphics.fill(x - 1, y - 1, x + 2, y + 2, 0xFF000000 | sm[i * 3 + 2]);
                }
                if (d < bestD) { bestD = d; hoverStruct = sid; }
            }
        }
        // Placed set pieces render over the grid pieces
        if (r != null && tab == STRUCT_TAB && !p3.on()) drawPlaced(graphics, r, mouseX, mouseY);
        else placedHover = null;
        // The zoom readout belongs to the 2D map only. The home and 3D buttons draw in both views.
        if (!p3.on()) drawZoomInfo(graphics);
        drawHomeIcon(graphics, mouseX, mouseY);
        draw3dIcon(graphics, mouseX, mouseY);
        hoverId = hoverStruct;

        // Text under the map starts below the reroll button when that button exists.
        int ty = mapY + MAP + 4 + (randomSeed ? BTN_H + 4 : 0);
        var legend = r == null ? Component.translatable("archipelago.settings.legend")
                : Component.translatable("archipelago.settings.legend_height", r.maxHeight());
        ty = wrap(graphics, legend, ty, 0xA0A0A0);
        int mx = mouseX - mapX;
        int my = mouseY - mapY;
        if (hoverStruct != null) {
            boolean added = hoverStruct.startsWith("+");
            ty = wrap(graphics, Component.translatable(added ? "archipelago.settings.hover_struct_added"
                            : "archipelago.settings.hover_struct", added ? hoverStruct.substring(1) : hoverStruct),
                    ty + 2, 0xFFFFFF);
        } else if (r != null && mx >= 0 && my >= 0 && mx < MAP && my < MAP) {
            // Over the map with no structure hovered, shows the height and biome at that pixel.
            int k = my * MAP + mx;
            var name = Component.translatable("biome." + r.biomes()[k].replace(':', '.'));
            ty = wrap(graphics, Component.translatable("archipelago.settings.hover", r.heights()[k], name), ty + 2, 0xFFFFFF);
        } else {
            ty = wrap(graphics, Component.translatable("archipelago.settings.hover_hint"), ty + 2, 0x707070);
        }
        // A typed seed is shown. A random preview seed is not.
        if (!randomSeed) ty = wrap(graphics, Component.translatable("archipelago.settings.seed",
                Long.toString(shownSeed)), ty + 2, 0xA0A0A0);
        if (jsonMessage != null) wrap(graphics, jsonMessage, ty + 2, 0xA0E0A0);
        drawStructTooltip(graphics, mouseX, mouseY, hoverStruct);
        if (maxScroll > 0) {
            int barX = colX + colW + 3;
            int h = viewBottom - listTop();
            // Example: a 134 px list with maxScroll 130 gives a thumb of max(12, 134 * 134 / 264)
            // = 68 px.
            int thumb = Math.max(12, h * h / (h + maxScroll));
            int thumbY = listTop() + (int) ((long) (h - thumb) * scroll / maxScroll);
            graphics.fill(barX, listTop(), barX + 2, viewBottom, 0xFF303030);
            graphics.fill(barX, thumbY, barX + 2, thumbY + thumb, 0xFFA0A0A0);
        }
        // Per-tab hint above the footer buttons
        int hy = viewBottom + 3;
        // The hint for the open tab is wrapped to the screen width, just above the footer.
        for (FormattedCharSequence line : font.split(Component.translatable("archipelago.settings.hint." + TABS[tab]), width - 40)) {
            graphics.drawCenteredString(font, line, width / 2, hy, 0x808080);
            hy += 10;
        }
    }

    /**
     * Wraps text to the map width at the map's left edge and returns the y below the last line.
     */
    private int wrap(GuiGraphics graphics, Component text, int y, int color) {
        for (var line : font.split(text, MAP)) {
            graphics.drawString(font, line, mapX, y, color);
            y += 10;
        }
        return y;
    }

    @Override
    public void onClose() {
        // Cancel ends here without calling onDone, so the settings are discarded.
        minecraft.setScreen(parent);
    }

    /**
     * Integer slider over min..max in `step` increments. onChange fires only when a user drag
     * changes the snapped value, and force() sets a value silently.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final Component label;
        private final int min;
        private final int max;
        private final int step;
        private final String suffix;
        private final IntConsumer onChange;
        private int current;
        // Optional live label and suffix.
        java.util.function.Supplier<String> labelOverride;
        /**
         * Evaluated on every message update, so render() can refresh them each frame.
         */
        java.util.function.Supplier<String> suffixOverride;

        /**
         * Starts at fraction 0 and then force() sets the real initial value, so the first message
         * shows it without calling onChange.
         */
        IntSlider(int x, int y, int w, int h, Component label, int min, int max, int step,
                  int initial, String suffix, IntConsumer onChange) {
            super(x, y, w, h, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.suffix = suffix;
            this.onChange = onChange;
            force(initial);
        }

        /**
         * Rounds to the nearest step from min and clamps. Example: min 300, step 100: 349 gives
         * 300 and 351 gives 400.
         */
        private int snap(int v) {
            int s = min + Math.round((float) (v - min) / step) * step;
            return Math.max(min, Math.min(max, s));
        }

        /**
         * Moves the handle without calling onChange. Handlers use it to correct their own slider.
         */
        void force(int v) {
            current = snap(v);
            value = (double) (current - min) / (max - min);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows the label, the current value with its suffix, and any live suffix.
            var name = labelOverride != null ? Component.literal(labelOverride.get()) : label;
            setMessage(Component.empty().append(name).append(": " + current + suffix
                    + (suffixOverride != null ? suffixOverride.get() : "")));
        }

        /** Re-reads the label and suffix overrides. */
        void refresh() { updateMessage(); }

        @Override
        protected void applyValue() {
            // Turns the handle fraction into a snapped value and reports only real changes.
            // Example: lake slider 0..12 at fraction 0.5 gives 6.
            int v = snap((int) Math.round(min + value * (max - min)));
            if (v != current) {
                current = v;
                onChange.accept(v);
            }
        }
    }
}
