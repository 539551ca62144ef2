/*
 * Registers the /archipelago command tree with Brigadier and answers each subcommand from the
 * overworld's chunk generator and its layout. Most handlers first call gen and stop with a failure
 * message when the overworld has no Archipelago layout. They then query Finder around the command
 * source's x and z and print each hit through line. The settings commands write through Overrides,
 * and info compares those saved values with the layout's current ones. Every message text comes
 * from translation keys under "archipelago.cmd." built by tr, and permission checks sit in the
 * requires predicates.
 */
package dev.archipelago;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.ChestRefill;
import dev.archipelago.world.Finder;
import dev.archipelago.world.ModBiomes;
import dev.archipelago.world.Overrides;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * The /archipelago command tree: help, find, where, list, info, compass,
 * refill, modbiomes and set.
 *
 * help and info are open to everyone. find, where and list need op level 2
 * unless ArchipelagoConfig.COMMANDS_FOR_EVERYONE is on. compass, refill,
 * modbiomes and set always need op level 2.
 */
public final class ArchipelagoCommands {
    /**
     * Search radius in blocks passed to Finder by find, list, compass and the volcano lookup in
     * where. findBiome uses 20000 and the landmark lookup in where uses 15000 instead.
     */
    private static final double MAX_RADIUS = 40000.0;

    private ArchipelagoCommands() {}

    /**
     * Builds a translatable component keyed under "archipelago.cmd."; for example tr("nothing",
     * what) looks up "archipelago.cmd.nothing" with what as its argument.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("archipelago.cmd." + key, args);
    }

    /**
     * Creates a new component on every call, so callers can append to it without changing any
     * other message.
     */
    private static MutableComponent prefix() {
        return Component.literal("[Archipelago] ").withStyle(ChatFormatting.GOLD);
    }

    /** Whether the read-only commands (find/where/list) are open to everyone. */
    private static boolean open() {
        // This is called from the requires predicates, so the setting is read again on every
        // permission check rather than once at registration.
        try {
            return ArchipelagoConfig.COMMANDS_FOR_EVERYONE.get();
        } catch (IllegalStateException not_loaded_yet) {
            return true; // config not loaded yet: be lenient
        }
    }

    /**
     * The suggestion providers are lambdas, so their word lists are rebuilt on each tab completion
     * and can reflect biomes registered after startup.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Every word you can ask for.
        SuggestionProvider<CommandSourceStack> WORDS = (ctx, b) ->
                SharedSuggestionProvider.suggest(Finder.words(), b);
        // find also takes biomes — offer whatever is registered right now,
        // by full id and, for vanilla ones, by bare path.
        SuggestionProvider<CommandSourceStack> FIND_WORDS = (ctx, b) -> {
            // Copied into a new list so biome ids can be appended without changing whatever
            // Finder.words() returns.
            java.util.List<String> words = new java.util.ArrayList<>(Finder.words());
            try {
                // Each biome is offered by its full id, and vanilla ones also by their bare path:
                // "minecraft:plains" adds both "minecraft:plains" and "plains", while a mod biome
                // adds only its full id. If the registry lookup throws, only Finder's words are
                // offered.
                for (var id : ctx.getSource().getServer().registryAccess()
                        .registryOrThrow(net.minecraft.core.registries.Registries.BIOME).keySet()) {
                    words.add(id.toString());
                    if (id.getNamespace().equals("minecraft")) words.add(id.getPath());
                }
            } catch (RuntimeException ignored) {}
            return SharedSuggestionProvider.suggest(words, b);
        };
        // Setting names, offered by tab.
        SuggestionProvider<CommandSourceStack> KEYS = (ctx, b) ->
                SharedSuggestionProvider.suggest(Overrides.ALLOWED.keySet(), b);

        // The bare /archipelago runs help. find takes a greedy string, so a multi-word name such
        // as "cherry grove" arrives whole. The parser already limits the refill radius to 50..3000
        // (600 when omitted) and the set value to 0..100. modbiomes passes where-codes far=2,
        // all=3 and off=0.
        d.register(literal("archipelago")
                .executes(ArchipelagoCommands::help)
                .then(literal("help").executes(ArchipelagoCommands::help))
                .then(literal("find")
                        .requires(s -> open() || s.hasPermission(2))
                        .then(argument("what", greedyString()).suggests(FIND_WORDS)
                                .executes(c -> find(c, getString(c, "what")))))
                .then(literal("where")
                        .requires(s -> open() || s.hasPermission(2))
                        .executes(ArchipelagoCommands::where))
                .then(literal("list")
                        .requires(s -> open() || s.hasPermission(2))
                        .executes(ArchipelagoCommands::list))
                .then(literal("info").executes(ArchipelagoCommands::info))
                // Op-only commands.
                .then(literal("compass")
                        .requires(s -> s.hasPermission(2))
                        .then(argument("what", word()).suggests(WORDS)
                                .executes(c -> compass(c, getString(c, "what")))))
                .then(literal("refill")
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> refill(c, 600))
                        .then(argument("radius", integer(50, 3000))
                                .executes(c -> refill(c, getInteger(c, "radius")))))
                .then(literal("modbiomes")
                        .requires(s -> s.hasPermission(2))
                        .then(literal("far").executes(c -> modBiomes(c, 2)))
                        .then(literal("all").executes(c -> modBiomes(c, 3)))
                        .then(literal("off").executes(c -> modBiomes(c, 0))))
                .then(literal("set")
                        .requires(s -> s.hasPermission(2))
                        .then(argument("key", word()).suggests(KEYS)
                                .then(argument("value", integer(0, 100))
                                        .executes(c -> set(c, getString(c, "key"),
                                                getInteger(c, "value")))))));
    }

    /**
     * Always inspects the overworld, whatever dimension the source is in, and returns the
     * generator only when it is an ArchipelagoChunkGenerator with a non-null layout. Otherwise it
     * returns null, and callers answer through notArchipelago.
     */
    private static ArchipelagoChunkGenerator gen(CommandContext<CommandSourceStack> c) {
        var over = c.getSource().getServer().overworld();
        return (over.getChunkSource().getGenerator() instanceof ArchipelagoChunkGenerator g
                && g.layout() != null) ? g : null;
    }

    /**
     * Returns 0 so the command reports a zero result alongside the failure message.
     */
    private static int notArchipelago(CommandContext<CommandSourceStack> c) {
        c.getSource().sendFailure(tr("not_archipelago"));
        return 0;
    }

    /** Display name for the kind of a hit. */
    private static MutableComponent kindName(Finder.Hit h) {
        // An island with a known biome reads as "island of <biome>". A biome-kind hit is named
        // from the first of its tags under "kind.isl.", so such a hit must carry at least one tag.
        // Any other kind maps directly, e.g. kind "volcano" gives "archipelago.cmd.kind.volcano".
        if (h.kind().equals("island") && !h.biome().isEmpty()) {
            return tr("kind.island_of", tr("biome." + h.biome()));
        }
        if (h.kind().equals("biome")) return tr("kind.isl." + h.tags().iterator().next());
        return tr("kind." + h.kind());
    }

    private static MutableComponent dir(Finder.Hit h, double fx, double fz) {
        // The bearing index from the hit, relative to the viewer's position, selects a
        // "dir.<index>" translation key.
        return tr("dir." + h.bearingIndex(fx, fz));
    }

    /** A teleport height for a hit: three blocks above the ground, or above
     *  sea level where the ground is lower. */
    private static int groundY(ArchipelagoLayout layout, Finder.Hit h) {
        // Samples the layout at the hit's truncated coordinates. Ground at height 80 gives a
        // teleport height of 83, and ground below ArchipelagoLayout.SEA gives SEA + 3, so the
        // player lands above water rather than at the seabed.
        return Math.max(layout.sample((int) h.x(), (int) h.z()).height(), ArchipelagoLayout.SEA) + 3;
    }

    /** One answer line: kind, coordinates (click to fill the tp command),
     *  distance rounded to 10 and direction, size if known. */
    private static MutableComponent line(ArchipelagoLayout layout, Finder.Hit h, double fx, double fz) {
        // The shown coordinates are rounded, while groundY samples at truncated ones. For x =
        // -10.6 the line shows -11, but the height is taken at -10.
        int x = (int) Math.round(h.x()), z = (int) Math.round(h.z());
        // The click uses SUGGEST_COMMAND, so this text is only placed in the chat box and the
        // player must send it.
        String tp = "/tp @s " + x + " " + groundY(layout, h) + " " + z;
        var coords = Component.literal("X " + x + "  Z " + z).withStyle(s -> s
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, tp))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, tr("click_tp"))));
        // The distance is rounded to the nearest 10 blocks: 1234 gives 123.4, which rounds to 123
        // and shows as 1230; 1235 gives 123.5, which rounds to 124 and shows as 1240.
        var out = Component.literal("  ").append(kindName(h).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  ")).append(coords)
                .append(Component.literal("  (" + (Math.round(h.dist() / 10.0) * 10) + " ")
                        .withStyle(ChatFormatting.GRAY))
                .append(tr("blocks").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(", ").withStyle(ChatFormatting.GRAY))
                .append(dir(h, fx, fz).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
        // The size suffix is added only for positive sizes, so hits with size 0 show none.
        if (h.size() > 0) out.append(Component.literal("  ~" + h.size()).withStyle(ChatFormatting.DARK_GRAY));
        return out;
    }

    /**
     * Help messages pass false to sendSuccess, so they go only to the sender and are not broadcast
     * to operators; help always returns 1.
     */
    private static int help(CommandContext<CommandSourceStack> c) {
        c.getSource().sendSuccess(() -> prefix().append(tr("help.title")), false);

        // (command shown, key of the one-liner). Clicking the command pastes its
        // first word into the chat box.
        String[][] lines = {
                {"find <what>", "help.find"},
                {"where", "help.where"},
                {"list", "help.list"},
                {"info", "help.info"},
                {"compass <what>", "help.compass"},
                {"refill [radius]", "help.refill"},
                {"set <setting> <value>", "help.set"},
                {"modbiomes <far|all|off>", "help.modbiomes"},
        };
        for (String[] line : lines) {
            // cmd and paste are fresh locals on each pass, which lets the supplier lambda capture
            // them as effectively final values.
            String cmd = "/archipelago " + line[0];
            // Keeps only the first word plus a trailing space: "refill [radius]" becomes
            // "/archipelago refill ", leaving the cursor ready for arguments.
            String paste = "/archipelago " + line[0].split(" ")[0] + " ";
            c.getSource().sendSuccess(() -> Component
                    .literal(" " + cmd).withStyle(s -> s
                            .withColor(ChatFormatting.YELLOW)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, paste))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    tr("help.click"))))
                    .append(Component.literal("\n    ").append(tr(line[1]))
                            .withStyle(ChatFormatting.GRAY)), false);
        }
        c.getSource().sendSuccess(() -> tr("help.words")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        // The setting names follow the iteration order of Overrides.ALLOWED's key set, the same
        // order that info and set's error message use.
        c.getSource().sendSuccess(() -> tr("help.keys", String.join(", ", Overrides.ALLOWED.keySet())).withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * Returns the number of hits, so the command result is 0 to 3 on success and 0 when nothing is
     * found.
     */
    private static int find(CommandContext<CommandSourceStack> c, String what) {
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);

        String tag = Finder.tagFor(what);
        // Text that Finder does not recognise as a kind is treated as a biome name; it is trimmed
        // first because the greedy argument keeps trailing spaces.
        if (tag == null) return findBiome(c, g, what.trim());

        // Uses the source position, which for a command block or an execute-positioned call need
        // not be a player's position.
        double px = c.getSource().getPosition().x, pz = c.getSource().getPosition().z;
        // Asks for at most 3 hits of the tag within MAX_RADIUS.
        List<Finder.Hit> hits = Finder.find(g.layout(), px, pz, tag, 3, MAX_RADIUS);
        if (hits.isEmpty()) {
            // The hints are added only after an empty result, explaining it when the world was
            // generated without volcanoes or with the landmark setting at 0 or below.
            c.getSource().sendSuccess(() -> prefix().append(tr("nothing", what)), false);
            // a hint when the world has none of what was asked for
            if (tag.equals("volcano") && !g.layout().hasVolcanoes())
                c.getSource().sendSuccess(() -> tr("no_volcanoes").withStyle(ChatFormatting.GRAY), false);
            if (tag.equals("landmark") && g.layout().settings().x("landmarks") <= 0)
                c.getSource().sendSuccess(() -> tr("no_landmarks").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        c.getSource().sendSuccess(() -> prefix().append(tr("found", what)), false);
        // Each hit goes out as its own chat line, and each lambda captures its own h.
        for (Finder.Hit h : hits) c.getSource().sendSuccess(() -> line(g.layout(), h, px, pz), false);
        // The landmark hint is printed once, however many landmark hits there are.
        if (hits.stream().anyMatch(h -> h.kind().equals("landmark")))
            c.getSource().sendSuccess(() -> tr("landmark_hint").withStyle(ChatFormatting.DARK_GRAY), false);
        return hits.size();
    }

    /** A word that is no known kind: search for it as a biome name. */
    private static int findBiome(CommandContext<CommandSourceStack> c,
                                 ArchipelagoChunkGenerator g, String what) {
        // Lowercased with Locale.ROOT so the match does not change with the server's locale, for
        // example the Turkish dotless i.
        String w = what.toLowerCase(java.util.Locale.ROOT);
        // refuse anything that matches no registered biome
        boolean known = false;
        // The scan stops at the first registered biome that Finder.biomeMatches accepts. When the
        // registry cannot be read, the search goes ahead instead of rejecting the word.
        try {
            for (var id : c.getSource().getServer().registryAccess()
                    .registryOrThrow(net.minecraft.core.registries.Registries.BIOME).keySet())
                if (Finder.biomeMatches(id.toString(), w)) { known = true; break; }
        } catch (RuntimeException ignored) { known = true; } // registry not reachable: don't block
        if (!known) {
            c.getSource().sendFailure(tr("unknown_what", what));
            return 0;
        }
        double px = c.getSource().getPosition().x, pz = c.getSource().getPosition().z;
        // Biome searches use a fixed radius of 20000, half of MAX_RADIUS.
        List<Finder.Hit> hits = Finder.findBiome(g.layout(), px, pz, w, 3, 20000);
        if (hits.isEmpty()) {
            c.getSource().sendSuccess(() -> prefix().append(tr("nothing", what)), false);
            return 0;
        }
        // The heading names the first hit's biome. Replacing ':' with '.' turns "minecraft:plains"
        // into the translation key "biome.minecraft.plains".
        var name = Component.translatable("biome." + hits.get(0).biome().replace(':', '.'));
        c.getSource().sendSuccess(() -> prefix().append(tr("found_biome", name)), false);
        for (Finder.Hit h : hits) c.getSource().sendSuccess(() -> line(g.layout(), h, px, pz), false);
        return hits.size();
    }

    /**
     * Reports the island or sea under the source, its biome, and the nearest volcano and landmark;
     * it always returns 1 once a layout exists.
     */
    private static int where(CommandContext<CommandSourceStack> c) {
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);
        ArchipelagoLayout layout = g.layout();
        double px = c.getSource().getPosition().x, pz = c.getSource().getPosition().z;
        // Floors the coordinates so negative positions map to the block that contains them: -0.5
        // gives -1, where a plain cast would give 0.
        ArchipelagoLayout.Sample s = layout.sample((int) Math.floor(px), (int) Math.floor(pz));
        var island = s.island();
        c.getSource().sendSuccess(() -> {
            var m = prefix();
            // A sample counts as on an island only when its height reaches sea level; a point that
            // belongs to an island but lies under water reports as sea.
            if (island != null && s.height() >= ArchipelagoLayout.SEA) {
                // MAIN maps to "main", FAR_BIG to "big", and every other kind to "small".
                String k = island.kind == ArchipelagoLayout.Kind.MAIN ? "main"
                        : island.kind == ArchipelagoLayout.Kind.FAR_BIG ? "big" : "small";
                // Shows the diameter rounded to 10: a radius of 137 gives 274, then 27.4, which
                // rounds to 27 and shows as 270.
                m.append(tr("where_island", tr("kind." + k),
                        Math.round(island.radius * 2.0 / 10) * 10));
            } else {
                m.append(tr("where_sea"));
            }
            return m;
        }, false);
        c.getSource().sendSuccess(() -> Component.literal("  ")
                .append(tr("where_biome", Component.translatable("biome." + s.biome().replace(':', '.'))))
                .withStyle(ChatFormatting.GRAY), false);
        // the closest notable things, as one-liners
        var volc = Finder.find(layout, px, pz, "volcano", 1, MAX_RADIUS);
        var lm = Finder.find(layout, px, pz, "landmark", 1, 15000);
        // Each one-liner appears only when its search found something; the two searches use
        // different radii.
        if (!volc.isEmpty())
            c.getSource().sendSuccess(() -> tr("where_volcano").append(line(layout, volc.get(0), px, pz)), false);
        if (!lm.isEmpty())
            c.getSource().sendSuccess(() -> tr("where_landmark").append(line(layout, lm.get(0), px, pz)), false);
        return 1;
    }

    /**
     * Lists up to 10 islands, numbered from 1. The title is sent even when none are found, and the
     * result is the number listed.
     */
    private static int list(CommandContext<CommandSourceStack> c) {
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);
        double px = c.getSource().getPosition().x, pz = c.getSource().getPosition().z;
        List<Finder.Hit> hits = Finder.find(g.layout(), px, pz, "island", 10, MAX_RADIUS);
        c.getSource().sendSuccess(() -> prefix().append(tr("list_title")), false);
        int n = 0;
        for (Finder.Hit h : hits) {
            n++;
            // n keeps changing in the loop, so its current value is copied into an effectively
            // final local that the lambda can capture.
            int num = n;
            c.getSource().sendSuccess(() -> Component.literal(num + ".")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(line(g.layout(), h, px, pz)), false);
        }
        return n;
    }

    private static int info(CommandContext<CommandSourceStack> c) {
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);
        ArchipelagoLayout layout = g.layout();
        // Settings saved through Overrides, which the loop below compares with the values the
        // current layout was built with.
        Map<String, Integer> saved = Overrides.load();
        c.getSource().sendSuccess(() -> prefix().append(tr("info_title")), false);
        c.getSource().sendSuccess(() -> Component.literal(
                "  seed: " + layout.settings().seed()
                + "   main: " + layout.settings().mainSize()
                + "   spacing: " + layout.settings().spacing())
                .withStyle(ChatFormatting.GRAY), false);
        // For each allowed key the current layout value is shown, followed by "-> saved" only when
        // a saved value exists and differs. Because now is an int, after is unboxed and compared
        // by value; the null check comes first, so an unsaved key never reaches the unboxing.
        for (String k : Overrides.ALLOWED.keySet()) {
            int now = layout.settings().x(k);
            Integer after = saved.get(k);
            c.getSource().sendSuccess(() -> {
                var m = Component.literal("  " + k + ": ").withStyle(ChatFormatting.WHITE)
                        .append(Component.literal(Integer.toString(now)).withStyle(ChatFormatting.YELLOW));
                if (after != null && after != now)
                    m.append(Component.literal("  -> " + after).withStyle(ChatFormatting.GREEN))
                            .append(tr("after_rejoin").withStyle(ChatFormatting.GRAY));
                return m;
            }, false);
        }
        // settings fixed at world creation, shown read-only
        for (String k : new String[]{"relief_mode", "river_mode"}) {
            int now = layout.settings().x(k);
            c.getSource().sendSuccess(() -> Component.literal("  " + k + ": " + now + "  (world creation)")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Gives the player a lodestone compass pointing at the nearest match. */
    private static int compass(CommandContext<CommandSourceStack> c, String what) {
        // Unlike find, there is no biome fallback: a word that is not a known kind fails at once.
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);
        String tag = Finder.tagFor(what);
        if (tag == null) {
            c.getSource().sendFailure(tr("unknown_what", what));
            return 0;
        }
        net.minecraft.server.level.ServerPlayer player;
        try {
            // Throws when the source is not a player, such as the console or a command block, and
            // that case is reported as players only.
            player = c.getSource().getPlayerOrException();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            c.getSource().sendFailure(tr("players_only"));
            return 0;
        }
        // Searches around the player's own position, not the source position that find uses.
        List<Finder.Hit> hits = Finder.find(g.layout(), player.getX(), player.getZ(), tag, 1, MAX_RADIUS);
        if (hits.isEmpty()) {
            c.getSource().sendFailure(tr("nothing", what));
            return 0;
        }
        Finder.Hit h = hits.get(0);
        var stack = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COMPASS);
        // The target's height comes from groundY, so it sits three blocks above the ground or
        // above sea level.
        var dest = new net.minecraft.core.BlockPos((int) Math.round(h.x()),
                groundY(g.layout(), h), (int) Math.round(h.z()));
        // The lodestone tracker is created with tracked set to false, so the compass points at the
        // overworld target without needing a lodestone block there.
        stack.set(net.minecraft.core.component.DataComponents.LODESTONE_TRACKER,
                new net.minecraft.world.item.component.LodestoneTracker(
                        java.util.Optional.of(net.minecraft.core.GlobalPos
                                .of(net.minecraft.world.level.Level.OVERWORLD, dest)), false));
        // Italic is turned off because custom item names otherwise render in italics.
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                kindName(h).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        // When the inventory cannot take the compass, it is dropped at the player's feet instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        c.getSource().sendSuccess(() -> prefix().append(tr("compass_given", kindName(h))), false);
        return 1;
    }

    /** Refills the containers within the radius around the source (600 blocks
     *  by default) and reports how many were refilled, touched or not loaded. */
    private static int refill(CommandContext<CommandSourceStack> c, int radius) {
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);
        var level = c.getSource().getServer().overworld();
        double px = c.getSource().getPosition().x, pz = c.getSource().getPosition().z;
        // ChestRefill.run returns three counts (refilled, touched and not loaded); only refilled
        // becomes the command result.
        var result = ChestRefill.run(level, g.layout(), px, pz, radius);
        // true lets this message be broadcast to other operators and the server log, unlike the
        // detail lines that follow.
        c.getSource().sendSuccess(
                () -> prefix().append(tr("refill_done", result.refilled(), radius))
                        .withStyle(ChatFormatting.GREEN), true);
        if (result.touched() > 0)
            c.getSource().sendSuccess(() -> tr("refill_touched", result.touched())
                    .withStyle(ChatFormatting.GRAY), false);
        if (result.notLoaded() > 0)
            c.getSource().sendSuccess(() -> tr("refill_unloaded", result.notLoaded())
                    .withStyle(ChatFormatting.GRAY), false);
        return result.refilled();
    }

    // ---- /modbiomes ----

    /** Every biome from a mod or datapack registered in this world. Minecraft's
     *  own, Archipelago's, technical ones and non-overworld ones never appear. */
    private static java.util.Set<String> installedModBiomes(net.minecraft.server.MinecraftServer server) {
        // The TreeSet keeps the ids sorted and free of duplicates, which fixes the order in which
        // they are filed.
        java.util.Set<String> out = new java.util.TreeSet<>();
        for (var key : server.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.BIOME).keySet()) {
            String ns = key.getNamespace(), p = key.getPath();
            // Vanilla and Archipelago's own namespaces are skipped, as are ids that ModBiomes
            // reports as technical.
            if (ns.equals("minecraft") || ns.equals("archipelago_world")) continue;
            if (ModBiomes.isTechnical(key.toString())) continue;
            // skip biomes whose names mark them as underwater, void, nether, end, abyss or sky ones
            if (p.contains("underwater") || p.contains("void") || p.contains("nether")
                    || p.startsWith("end_") || p.contains("abyss") || p.contains("skylands")) continue;
            out.add(key.toString());
        }
        return out;
    }

    /**
     * Files the installed mod biomes into the overrides: "far" (2) or "all" (3)
     * sets where they may appear, "off" (0) takes back every mod biome that was
     * placed anywhere.
     *
     * Terralith's biomes are filed from its preset, the others by a guessed
     * type. Types 10 and up from the preset always go everywhere; type 13 is
     * always kept to the far rings. The mod biome share is turned on if it is
     * off.
     */
    private static int modBiomes(CommandContext<CommandSourceStack> c, int where) {
        ArchipelagoChunkGenerator g = gen(c);
        if (g == null) return notArchipelago(c);
        // The layout's extra settings, including the "mb:" entries that off clears.
        var now = g.layout().settings().extra();

        // "off" writes 0 for every "mb:" entry whose where-part, as read by ModBiomes.whereOf, is
        // above 0. It fails with "none on" when there are no such entries and with "set failed"
        // when the save fails.
        if (where == 0) {
            java.util.Map<String, Integer> off = new java.util.TreeMap<>();
            for (var e : now.entrySet())
                if (e.getKey().startsWith("mb:") && ModBiomes.whereOf(e.getValue()) > 0)
                    off.put(e.getKey(), 0);
            if (off.isEmpty() || !Overrides.saveAll(off)) {
                c.getSource().sendFailure(tr(off.isEmpty() ? "modbiomes_none_on" : "set_failed"));
                return 0;
            }
            c.getSource().sendSuccess(() -> prefix().append(tr("modbiomes_off", off.size())), true);
            c.getSource().sendSuccess(() -> tr("set_note").withStyle(ChatFormatting.GRAY), false);
            return off.size();
        }

        var ids = installedModBiomes(c.getSource().getServer());
        if (ids.isEmpty()) {
            c.getSource().sendFailure(tr("modbiomes_none"));
            return 0;
        }

        // When any installed id is in this namespace, those biomes are filed from ModBiomes'
        // preset instead of by guessed type.
        boolean terralith = ids.stream().anyMatch(id -> id.startsWith("terralith:"));

        java.util.Map<String, Integer> filed = new java.util.TreeMap<>();
        if (terralith)
            for (var e : ModBiomes.terralithPreset(3, ids).entrySet()) {
                int type = ModBiomes.typeOf(e.getValue());
                int tWhere = type >= 10 ? 3 : where;
                if (type == 13) tWhere = 2;
                filed.put(e.getKey(), ModBiomes.code(type, tWhere));
            }

        // Biomes in the preset's namespace were already filed above. Every other biome gets a
        // guessed type and the requested where-code, except type 13, which is always kept at 2.
        for (String id : ids) {
            if (terralith && id.startsWith("terralith:")) continue;
            int type = ModBiomes.guessType(id);
            filed.put("mb:" + id, ModBiomes.code(type, type == 13 ? 2 : where));
        }

        // turn the mod biome share on if it is off
        if (g.layout().settings().x("modbiome_share") <= 0)
            filed.put("modbiome_share", terralith ? 60 : 50);

        // All entries are saved in one Overrides.saveAll call, and any failure stops the command
        // before success is reported.
        if (!Overrides.saveAll(filed)) {
            c.getSource().sendFailure(tr("set_failed"));
            return 0;
        }
        // Counts only the "mb:" keys, so an added modbiome_share entry is not counted as a biome.
        int biomes = (int) filed.keySet().stream().filter(k -> k.startsWith("mb:")).count();
        c.getSource().sendSuccess(() -> prefix().append(tr("modbiomes_ok", biomes,
                tr(where == 3 ? "modbiomes_where_all" : "modbiomes_where_far"))), true);
        c.getSource().sendSuccess(() -> tr("set_note").withStyle(ChatFormatting.GRAY), false);
        return biomes;
    }

    /**
     * Unlike the other handlers, this one does not need an Archipelago world, because it only
     * writes an override.
     */
    private static int set(CommandContext<CommandSourceStack> c, String key, int value) {
        // A null max marks an unknown key. The parser already keeps the value within 0..100, and
        // this adds the per-key upper limit: with a max of 50, a value of 60 is rejected.
        Integer max = Overrides.maxOf(key);
        if (max == null) {
            c.getSource().sendFailure(tr("set_unknown", key, String.join(", ", Overrides.ALLOWED.keySet())));
            return 0;
        }
        if (value > max) {
            c.getSource().sendFailure(tr("set_range", key, max));
            return 0;
        }
        if (!Overrides.save(key, value)) {
            c.getSource().sendFailure(tr("set_failed"));
            return 0;
        }
        c.getSource().sendSuccess(() -> prefix().append(tr("set_ok", key, value)), true);
        c.getSource().sendSuccess(() -> tr("set_note").withStyle(ChatFormatting.GRAY), false);
        // The extra red note appears only when far_new is set above 0; setting it to 0 prints just
        // the usual note.
        if (key.equals("far_new") && value > 0) {
            c.getSource().sendSuccess(() -> tr("set_far_new").withStyle(ChatFormatting.RED), false);
        }
        return 1;
    }
}
