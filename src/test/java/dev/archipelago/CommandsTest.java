/*
 * Starts one server in a temporary folder, with seed 42 and radius 2, and all tests share it. Each
 * test drives /archipelago as the player or as the console. It reads back two things: the integer
 * the command returns and the chat lines it added, which say() cuts from the end of host.chat.
 * Because the server and its chat log are shared, every check notes the chat size before it runs
 * and looks only at lines after that. The refill test moves the player and then teleports back to
 * spawn, so no test depends on the order the tests run in.
 */
package dev.archipelago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayout;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import example.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: /archipelago as an operator player and the console type it (default config). */
class CommandsTest {
    /**
     * Static so the one server started in start() can use it; JUnit fills a static temp folder
     * before the BeforeAll method runs.
     */
    @TempDir static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host("server", "--dir", dir.toString(), "--seed", "42", "--radius", "2");
        host.startServer();
    }

    /** Runs a command as the player; returns its result and the chat lines it printed. */
    static List<String> say(String command, int[] result) {
        // Noting the size first means only the lines this command printed are returned, even
        // though host.chat keeps growing across tests.
        int from = host.chat.size();
        // The result code goes out through the one-element array because the method's own return
        // value is the list of chat lines.
        result[0] = host.run(command, host.playerSource());
        // Copied so the returned lines stay fixed while later commands keep appending to
        // host.chat; subList alone would only be a view of it.
        return new ArrayList<>(host.chat.subList(from, host.chat.size()));
    }

    @Test
    void findGivesVillagesWithCoordinatesAndRefusesAnUnknownWord() {
        int[] r = {0};
        List<String> out = say("archipelago find village", r);
        // A positive result means at least one hit; on failure the joined chat shows what was
        // printed.
        assertTrue(r[0] > 0, String.join("\n", out));
        assertTrue(out.get(0).contains("Nearest results for \"village\""), out.get(0));
        // The second line is one result row: the name, signed integer X and Z, then the start of a
        // clickable /tp @s text.
        assertTrue(out.get(1).matches("\\s+Village\\s+X -?\\d+\\s+Z -?\\d+ \\[/tp @s .*"), out.get(1));

        out = say("archipelago find nothing_here", r);
        // An unknown word makes the command return 0 and print exactly the one help line below.
        assertEquals(0, r[0]);
        assertEquals(List.of("Don't know what \"nothing_here\" is. See /archipelago help for the words you can use."), out);
    }

    @Test
    void whereListAndInfoAnswer() {
        int[] r = {0};
        List<String> where = say("archipelago where", r);
        assertEquals(1, r[0]);
        assertTrue(where.get(0).startsWith("[Archipelago] You are on the main island, about "), where.get(0));
        assertTrue(where.get(1).contains("Biome: "), where.get(1));

        List<String> list = say("archipelago list", r);
        // The list result is pinned at exactly 10 for this world, so any change in how many
        // islands are listed breaks this check.
        assertEquals(10, r[0]);
        assertEquals("[Archipelago] Nearest islands:", list.get(0));
        assertTrue(list.get(1).startsWith("1.") && list.get(1).contains(" island  X "), list.get(1));

        List<String> info = say("archipelago info", r);
        assertEquals(1, r[0]);
        // The second info line echoes seed 42 from the start arguments along with the default main
        // size and spacing.
        assertEquals("  seed: 42   main: 1000   spacing: 3000", info.get(1));
        // contains() lets the landmarks line sit anywhere in the output; 0 is its value under the
        // default config.
        assertTrue(info.contains("  landmarks: 0"), String.join("\n", info));
    }

    @Test
    void compassGivesTheOpANamedLodestoneCompassAndFailsForTheConsole() {
        int[] r = {0};
        assertEquals(List.of("[Archipelago] You got a compass pointing to the nearest: Village"),
            say("archipelago compass village", r));
        assertEquals(1, r[0]);
        // Reads the last slot of the player's main inventory list, where the given compass is
        // expected.
        ItemStack compass = host.player.getInventory().items.get(host.player.getInventory().items.size() - 1);
        assertEquals(Items.COMPASS, compass.getItem());
        assertEquals("Village", compass.get(DataComponents.CUSTOM_NAME).getString());
        // The lodestone tracker component is what makes a compass point at a fixed position
        // instead of at spawn.
        assertNotNull(compass.get(DataComponents.LODESTONE_TRACKER));

        // say() always uses the player source, so the console run slices the chat by hand; with no
        // player the command returns 0 and prints one refusal.
        int from = host.chat.size();
        assertEquals(0, host.run("archipelago compass village", host.consoleSource()));
        assertEquals(List.of("Only players can use this command."), host.chat.subList(from, host.chat.size()));
    }

    @Test
    void refillRefillsUntouchedChestsAndCountsATouchedOne() {
        // The layout comes from the running world's generator, so island positions match the
        // chunks this server generates.
        ArchipelagoLayout layout = ((ArchipelagoChunkGenerator) host.level.getChunkSource().getGenerator()).layout();
        // The start islands' chests around the first one, in generated chunks.
        ArchipelagoLayout.Island first = layout.smallsNear(0, 0, 3000).stream().filter(i -> !i.fortress).findFirst().orElseThrow();
        List<ChestBlockEntity> chests = new ArrayList<>();
        for (ArchipelagoLayout.Island is : layout.smallsNear(first.cx, first.cz, 600)) {
            // Island centres are doubles; flooring gives the block column where the chest is
            // looked up.
            int x = (int) Math.floor(is.cx), z = (int) Math.floor(is.cz);
            // This distance check keeps only islands within the 600 blocks that the refill reply
            // names, whatever smallsNear returns.
            if (is.fortress || Math.hypot(x - first.cx, z - first.cz) > 600) continue;
            // The chunk is loaded first so the island and its chest exist before chestAt looks for
            // them; >> 4 floors toward negative infinity, so block -17 is in chunk -2.
            host.level.getChunkSource().getChunk(x >> 4, z >> 4);
            // The chest is expected one block above the sampled surface height at the island
            // centre.
            ChestBlockEntity chest = host.chestAt(new BlockPos(x, layout.sample(x, z).height() + 1, z));
            assertNotNull(chest, "chest of the island at " + x + " " + z);
            chests.add(chest);
        }
        // At least two chests are needed: one gets touched and the rest must still be refilled.
        assertTrue(chests.size() >= 2, "islands near the first: " + chests.size());
        ChestBlockEntity touched = chests.get(0);
        int slot = 0;
        while (touched.getItem(slot).isEmpty()) slot++;
        // Taking one item out makes this chest count as used for the refill command.
        touched.removeItemNoUpdate(slot);
        // Standing at the first island puts every chest collected above inside the 600-block
        // refill radius.
        host.handle("tp " + first.cx + " " + first.cz);

        int[] r = {0};
        List<String> out = say("archipelago refill", r);
        // Every chest except the touched one is refilled, so with 4 chests found the command
        // returns 3.
        assertEquals(chests.size() - 1, r[0], String.join("\n", out));
        assertEquals("[Archipelago] Refilled " + r[0] + " chests within 600 blocks.", out.get(0));
        assertEquals("1 chests were already used and were left alone.", out.get(1));
        // The emptied slot stays empty, which shows the refill did not restock the touched chest.
        assertTrue(touched.getItem(slot).isEmpty(), "a touched chest is left alone");
        // Back to the centre of the shared spawn block (+0.5), so later tests find the player
        // where start() left it.
        host.handle("tp " + (host.level.getSharedSpawnPos().getX() + 0.5) + " " + (host.level.getSharedSpawnPos().getZ() + 0.5));
    }

    @Test
    void modbiomesOffWithNoneOnFails() {
        int[] r = {0};
        // Under the default config no mod biomes are placed, so turning them off fails with result
        // 0.
        assertEquals(List.of("No mod biomes are placed right now."), say("archipelago modbiomes off", r));
        assertEquals(0, r[0]);
    }

    @Test
    void suggestionsOfferFindWordsAndSetKeys() {
        assertTrue(suggest("archipelago find vi").contains("village"));
        assertTrue(suggest("archipelago find pla").contains("plains"));
        // The expected set keys are in alphabetical order.
        assertEquals(List.of("deep_ocean", "far_new", "landmarks", "modbiome_share"), suggest("archipelago set "));
    }

    static List<String> suggest(String partial) {
        List<String> out = new ArrayList<>();
        // parse reads the partial input against the player source, and join blocks until the
        // suggestion future completes.
        host.dispatcher.getCompletionSuggestions(host.dispatcher.parse(partial, host.playerSource())).join()
            .getList().forEach(s -> out.add(s.getText()));
        return out;
    }
}
