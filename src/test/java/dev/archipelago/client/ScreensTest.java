/*
 * Builds the create-world screen with the mod's preset editor the way the client start does. It
 * then works the editor, the paint screen and the village-type screen through clicks and drags at
 * the widgets' real positions. Results are read from the generator the parent create-world screen
 * holds after Done, and pixels are checked by rendering the open screen into an image. The preview
 * map is drawn from background work, so waitUntil ticks and renders until it shows enough colours,
 * giving up after a minute. Each test gets a fresh host and folder; afterwards the screen closes,
 * the clipboard clears and an empty rules file is loaded.
 */
package dev.archipelago.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.BiomeRules;
import dev.archipelago.world.Paint;
import dev.archipelago.world.WorldCfg;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import example.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 11-14: the preset editor and its screens, opened as the client start opens them (the mod
 * loaded, RegisterPresetEditorsEvent posted on the mod bus, the editor over a create-world screen)
 * and used with mouse and keys at the real widgets' positions.
 */
class ScreensTest {
    /**
     * One seed feeds the host, the world options and the tests' own previews, so they all see the
     * same layout.
     */
    private static final long SEED = 42;
    /**
     * The window size passed to mc.resize; widget positions and the fixed map offsets used below
     * depend on it.
     */
    private static final int W = 640, H = 360;

    @TempDir Path dir;
    private final Minecraft mc = Minecraft.getInstance();
    private Host host;
    private CreateWorldScreen parent;
    /**
     * The generator before any editing; tests compare it with the one handed back after Done.
     */
    private ArchipelagoChunkGenerator original;

    @BeforeEach
    void openEditor() throws Exception {
        host = new Host("client", "--dir", dir.toString(), "--seed", Long.toString(SEED));
        host.loadMod();
        // The client class is registered on the mod bus before the event is posted, so the
        // returned editor map can hold the mod's entry.
        host.modBus.register(ArchipelagoClient.class);
        Map<ResourceKey<WorldPreset>, PresetEditor> editors = host.modBus.post(new RegisterPresetEditorsEvent()).getEditors();
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET,
                ResourceLocation.fromNamespaceAndPath(Host.MOD_ID, "archipelago"));
        WorldPreset preset = host.registries.registryOrThrow(Registries.WORLD_PRESET).get(key.location());
        ChunkGenerator generator = host.generator();
        original = assertInstanceOf(ArchipelagoChunkGenerator.class, generator);
        // The preset's dimensions with the overworld generator swapped for the host's, so the
        // create-world state holds the generator being edited.
        WorldDimensions dims = new WorldDimensions(preset.dimensions()).replaceOverworldGenerator(host.registries, generator);
        // The seed text is parsed the same way the create-world screen parses it.
        WorldOptions options = new WorldOptions(0L, true, false).withSeed(WorldOptions.parseSeed(Long.toString(SEED)));
        WorldCreationUiState ui = new WorldCreationUiState(new WorldCreationContext(options, dims, host.registries),
                Optional.of(key), Long.toString(SEED));
        mc.resize(W, H);
        PresetEditor editor = editors.get(key);
        assertNotNull(editor, "the mod registers an editor for its preset");
        parent = new CreateWorldScreen(null, ui, editor);
        // The parent is shown first, so the editor opens over it and Done or Cancel have a screen
        // to return to.
        mc.setScreen(parent);
        mc.setScreen(editor.createEditScreen(parent, ui.getSettings()));
        assertInstanceOf(ArchipelagoSettingsScreen.class, mc.screen);
    }

    @AfterEach
    void closeAndShippedRules() throws Exception {
        mc.setScreen(null);
        mc.keyboardHandler.setClipboard("");
        Path empty = dir.resolve("empty.txt");
        Files.writeString(empty, "");
        BiomeRules.loadOverrides(empty);
    }

    // ---- (a) + (b): sliders, Done, Cancel, paste ----

    @Test
    void doneHandsTheSliderValueAndBadPasteKeepsTheSettings() {
        Screen editor = mc.screen;
        // widget() matches by prefix, so this finds the slider whatever value its label currently
        // shows.
        AbstractWidget size = widget("Main island size");
        // a click at three quarters of the slider
        click(size.getX() + size.getWidth() * 3 / 4, size.getY() + 10);
        // Only a value other than the default 1000 is asserted, since the exact number depends on
        // the slider's range.
        int chosen = number(size);
        assertNotEquals(1000, chosen);

        // bad JSON on the clipboard: the message shows, the slider keeps its value
        mc.keyboardHandler.setClipboard("{bad");
        click(widget("Paste Settings"));
        assertSame(editor, mc.screen);
        // showsText matches the message's pixels exactly in 0xA0E0A0, so a different colour or
        // untranslated text fails this check.
        assertTrue(showsText(render(), Component.translatable("archipelago.settings.json_bad"), 0xA0E0A0),
                "the bad-JSON message is drawn");
        assertEquals(chosen, number(widget("Main island size")), "the settings are kept");

        click(widget("Done"));
        assertSame(parent, mc.screen);
        // Done hands back a new generator that carries the chosen size but keeps the very same
        // biome source instance.
        ArchipelagoChunkGenerator done = generator();
        assertNotSame(original, done);
        assertEquals(chosen, done.cfg().mainSize());
        assertSame(original.getBiomeSource(), done.getBiomeSource());

        // the editor opened again starts from the new cfg; Cancel hands nothing back
        click(widget("Customize"));
        assertEquals(chosen, number(widget("Main island size")));
        AbstractWidget villages = widget("Villages");
        // A click two pixels in from the slider's left edge drives Villages to its lowest value,
        // 0.
        click(villages.getX() + 2, villages.getY() + 10);
        assertEquals(0, number(widget("Villages")));
        click(widget("Cancel"));
        assertSame(parent, mc.screen);
        assertSame(done, generator(), "Cancel keeps the generator");
    }

    // ---- (c): paint stroke ----

    @Test
    void paintStrokeSavedWithDoneIsInThePaintLinesAndChangesTheLayout() {
        waitForMap();
        click(widget("Paint Landscape"));
        Screen paint = assertInstanceOf(PaintScreen.class, mc.screen);
        click(widget("Sea"));
        // the map is the square left of the tool buttons
        int mapX = 10, mapY = 22, size = widget("Land").getX() - 20;
        // More than 20 distinct colours in the map square means the terrain has been drawn, not a
        // blank or loading text.
        waitUntil(() -> colours(render(), mapX, mapY, size, size) > 20, "the paint map renders");
        // The drag runs from 35 %, 40 % to 65 %, 55 % of the map; with size 300 that is from (115,
        // 142) to (205, 187).
        int x1 = mapX + size * 35 / 100, y1 = mapY + size * 40 / 100;
        drag(x1, y1, mapX + size * 65 / 100, mapY + size * 55 / 100);
        // The paint screen's Done returns to a new editor screen, and that editor's Done then
        // hands the cfg to the parent.
        click(widget("Done"));
        assertInstanceOf(ArchipelagoSettingsScreen.class, mc.screen);
        assertNotSame(paint, mc.screen);
        click(widget("Done"));
        assertSame(parent, mc.screen);

        WorldCfg before = original.cfg(), after = generator().cfg();
        assertTrue(before.paint().isEmpty());
        assertEquals(1, after.paint().size(), after.paint().toString());
        // p holds x, z pairs, so at least 4 values means the drag produced at least two points.
        Paint.Stroke stroke = Paint.Stroke.parse(after.paint().get(0));
        assertEquals("sea", stroke.t());
        assertTrue(stroke.p().length >= 4, "the drag laid a path");
        ArchipelagoLayout was = new ArchipelagoLayout(before.toSettings(SEED));
        ArchipelagoLayout now = new ArchipelagoLayout(after.toSettings(SEED));
        // Each stroke point counts when the painted layout is lower there than the unpainted one
        // built from the same seed.
        int lowered = 0;
        for (int i = 0; i < stroke.p().length; i += 2) {
            int x = stroke.p()[i], z = stroke.p()[i + 1];
            if (now.sample(x, z).height() < was.sample(x, z).height()) lowered++;
        }
        // lowered is compared with a quarter of p.length, which is half the point count: with 10
        // values (5 points) at least 3 lowered points are needed.
        assertTrue(lowered > stroke.p().length / 4, "the sea stroke lowers the layout along its path: " + lowered);
    }

    @Test
    void undoAfterClearBringsThePaintBackBesideTheTuneStrokes() {
        // The pasted river stroke comes before the sea stroke drawn below, which fixes the
        // expected order as river, then sea.
        mc.keyboardHandler.setClipboard("{\"paint\":[{\"t\":\"river\",\"p\":[-200,0,0,50,200,100],\"r\":12}]}");
        click(widget("Paste Settings"));
        waitForMap();
        click(widget("Paint Landscape"));
        assertInstanceOf(PaintScreen.class, mc.screen);
        click(widget("Sea"));
        int mapX = 10, mapY = 22, size = widget("Land").getX() - 20;
        waitUntil(() -> colours(render(), mapX, mapY, size, size) > 20, "the paint map renders");
        drag(mapX + size / 3, mapY + size * 3 / 4, mapX + size * 2 / 3, mapY + size * 3 / 4);
        // Clear removes both strokes and Undo brings them back; only both surviving into the cfg,
        // in order, passes.
        click(widget("Clear"));
        click(widget("Undo"));
        click(widget("Done"));
        click(widget("Done"));
        List<String> tools = generator().cfg().paint().stream().map(l -> Paint.Stroke.parse(l).t()).toList();
        assertEquals(List.of("river", "sea"), tools, "the cleared sea stroke is back and the river kept");
    }

    // ---- (d): village type ----

    @Test
    void villageTypeScreenSetsTheVillageType() {
        WorldCfg cfg = shownCfg();
        // A separate preview of the same cfg and seed gives the marker positions in map pixels;
        // markers are read in groups of three, x and y first, with the spawn last.
        IslandPreview own = new IslandPreview();
        own.request(cfg, SEED, List.of(), List.of());
        waitUntil(() -> own.result() != null, "a preview of the same cfg");
        int[] mk = own.result().markers();
        assertTrue(mk.length >= 6, "two villages and the spawn");
        AbstractWidget islands = widget("Islands");
        // The editor's map sits 26 pixels below the top of the Islands widget.
        int mapX = islands.getX(), mapY = islands.getY() + 26;
        // clicked until the editor's map is there and the village marker opens its type screen
        waitUntil(() -> {
            // A click before the map is ready hits nothing, so it is repeated on every poll until
            // the type screen opens.
            click(mapX + mk[0], mapY + mk[1]);
            return mc.screen instanceof VillageTypeScreen;
        }, "the village marker opens the type screen");
        click(widget("Desert"));
        assertInstanceOf(ArchipelagoSettingsScreen.class, mc.screen);
        // the spawn (last marker) has no type: a click leaves the editor open
        click(mapX + mk[mk.length - 3], mapY + mk[mk.length - 2]);
        assertInstanceOf(ArchipelagoSettingsScreen.class, mc.screen);
        click(widget("Done"));
        // Only the first village got a type, saved in cfg.extra as v1_type = 2; v2_type stays
        // absent.
        Map<String, Integer> extra = generator().cfg().extra();
        assertEquals(2, extra.get("v1_type"), "Desert is type 2");
        assertFalse(extra.containsKey("v2_type"));
    }

    // ---- (e): biome_rules colours ----

    @Test
    void previewColoursFollowBiomeRules() throws Exception {
        Path rules = dir.resolve("rules.txt");
        // The rule colours forest pure red, FF0000.
        Files.writeString(rules, "[color]\n=minecraft:forest FF0000\n");
        BiomeRules.loadOverrides(rules);
        // the editor opened again renders with the user's rule
        WorldCfg cfg = shownCfg();
        IslandPreview own = new IslandPreview();
        own.request(cfg, SEED, List.of(), List.of());
        waitUntil(() -> own.result() != null, "a preview of the same cfg");
        String[] biomes = own.result().biomes();
        int[] heights = own.result().heights();
        AbstractWidget islands = widget("Islands");
        int mapX = islands.getX(), mapY = islands.getY() + 26;
        waitForMap();
        BufferedImage img = render();
        int forest = 0, red = 0, ocean = 0, oceanRed = 0;
        // the lower half of the map, away from the 3D and home buttons
        for (int j = 80; j < 160; j++) {
            for (int i = 0; i < 160; i++) {
                int c = img.getRGB(mapX + i, mapY + j) & 0xFFFFFF;
                // The green and blue bytes are zero and red is not, so any shade of red counts.
                boolean pureRed = (c & 0xFFFF) == 0 && c != 0;
                String b = biomes[j * 160 + i];
                // Only forest at height 63 or more is counted, so these are land pixels.
                if (b.equals("minecraft:forest") && heights[j * 160 + i] >= 63) { forest++; if (pureRed) red++; }
                if (b.contains("ocean")) { ocean++; if (pureRed) oceanRed++; }
            }
        }
        assertTrue(forest > 100, "forest on the map: " + forest);
        assertTrue(red > forest * 9 / 10, red + " of " + forest + " forest pixels are shades of the rule's red");
        assertTrue(ocean > 100, "ocean on the map: " + ocean);
        assertEquals(0, oceanRed, "ocean keeps its own colour");
        int oceanColour = BiomeRules.color("minecraft:ocean");
        // A nonzero blue byte and a colour other than the rule's red confirm ocean keeps its own
        // colour.
        assertTrue(oceanColour != 0xFF0000 && (oceanColour & 0xFF) > 0, "ocean's rule colour is blue");
    }

    /** The cfg the editor shows: Done without changes hands it over, and Customize opens the editor on it again. */
    private WorldCfg shownCfg() {
        click(widget("Done"));
        WorldCfg cfg = generator().cfg();
        click(widget("Customize"));
        assertInstanceOf(ArchipelagoSettingsScreen.class, mc.screen);
        return cfg;
    }

    // ---- the host's input, as ClientHost plays it ----

    private void click(int x, int y) {
        // A click can replace or close the screen; the release goes to whatever is open afterwards
        // and is skipped when nothing is.
        mc.screen.mouseClicked(x, y, 0);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
        tick();
    }

    private void click(AbstractWidget w) {
        // Only widgets a user could press are clicked, so a hidden or disabled button fails the
        // test instead of being clicked at its centre.
        assertTrue(w.visible && w.active, "clickable: " + w.getMessage().getString());
        click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
    }

    private void drag(int x1, int y1, int x2, int y2) {
        mc.screen.mouseClicked(x1, y1, 0);
        double px = x1, py = y1;
        // Eight steps, each giving the delta since the previous position, with a tick after each;
        // a 90-pixel drag moves 11.25 pixels per step.
        for (int i = 1; i <= 8; i++) {
            double x = x1 + (x2 - x1) * i / 8.0, y = y1 + (y2 - y1) * i / 8.0;
            mc.screen.mouseDragged(x, y, 0, x - px, y - py);
            px = x;
            py = y;
            tick();
        }
        mc.screen.mouseReleased(x2, y2, 0);
        tick();
    }

    private void tick() {
        // Ticks and renders the open screen each time, and does nothing when no screen is open.
        if (mc.screen != null) {
            mc.screen.tick();
            render();
        }
    }

    private BufferedImage render() {
        // Renders at the GUI size with the mouse at 0,0 and returns the drawn image.
        GuiGraphics g = new GuiGraphics(mc.guiWidth(), mc.guiHeight());
        mc.screen.renderWithTooltip(g, 0, 0, 0f);
        return g.getImage();
    }

    /** The open screen's visible widget whose text starts with the given words. */
    private AbstractWidget widget(String text) {
        // The "> " marker is stripped before matching, so a selected button still matches its
        // plain words; the first match in children order wins.
        return mc.screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.visible
                        && w.getMessage().getString().replace("> ", "").startsWith(text))
                .map(c -> (AbstractWidget) c).findFirst()
                .orElseThrow(() -> new AssertionError("no widget \"" + text + "\" on " + mc.screen.getTitle().getString()));
    }

    private static int number(AbstractWidget slider) {
        String m = slider.getMessage().getString();
        // Takes the text after the last colon and drops every non-digit, so "Main island size:
        // 1,200" gives 1200.
        return Integer.parseInt(m.substring(m.lastIndexOf(':') + 1).replaceAll("[^0-9]", ""));
    }

    private ArchipelagoChunkGenerator generator() {
        // The generator the parent's ui state holds now; Done replaces it and Cancel leaves it.
        return assertInstanceOf(ArchipelagoChunkGenerator.class,
                parent.getUiState().getSettings().selectedDimensions().overworld());
    }

    /** The editor's map has been rendered by the background preview (many colours, no loading text). */
    private void waitForMap() {
        AbstractWidget islands = widget("Islands");
        int mapX = islands.getX(), mapY = islands.getY() + 26;
        // Only the lower half of the 160-pixel map is checked, starting at its row 80.
        waitUntil(() -> colours(render(), mapX, mapY + 80, 160, 80) > 20, "the editor's map renders");
    }

    private static int colours(BufferedImage img, int x0, int y0, int w, int h) {
        Set<Integer> seen = new HashSet<>();
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) seen.add(img.getRGB(x, y));
        return seen.size();
    }

    private void waitUntil(BooleanSupplier done, String what) {
        // The deadline is one minute from now; each poll sleeps 50 ms.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each poll ticks and renders, so the screen can show the preview's result once it is
            // ready.
            tick();
        }
    }

    /** Whether the first line of the text, drawn in that colour with the screen's font, appears in the image. */
    private boolean showsText(BufferedImage img, Component text, int colour) {
        String s = text.getString();
        // An untranslated key comes back as the key itself, which starts with archipelago.
        assertFalse(s.startsWith("archipelago."), "translated: " + s);
        // The text is wrapped at 160 pixels and only its first line is used as the template.
        FormattedCharSequence line = mc.font.split(text, 160).get(0);
        GuiGraphics t = new GuiGraphics(mc.font.width(line) + 2, 12);
        t.drawString(mc.font, line, 0, 0, colour);
        BufferedImage tpl = t.getImage();
        // Ink must match the colour exactly with full alpha; anti-aliased or tinted pixels do not
        // count.
        int want = 0xFF000000 | colour;
        List<int[]> ink = new java.util.ArrayList<>();
        for (int y = 0; y < tpl.getHeight(); y++) for (int x = 0; x < tpl.getWidth(); x++)
            if (tpl.getRGB(x, y) == want) ink.add(new int[]{x, y});
        // Requiring more than 10 ink pixels keeps a nearly empty template from matching almost
        // anywhere.
        assertTrue(ink.size() > 10, "the text has ink");
        // The template slides over every position where it fits; a position matches when every ink
        // pixel has the wanted colour.
        for (int y = 0; y + tpl.getHeight() <= img.getHeight(); y++) {
            search:
            for (int x = 0; x + tpl.getWidth() <= img.getWidth(); x++) {
                // The labelled continue skips to the next x as soon as one ink pixel differs.
                for (int[] p : ink) if (img.getRGB(x + p[0], y + p[1]) != want) continue search;
                return true;
            }
        }
        return false;
    }
}
