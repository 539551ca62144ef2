/*
 * Starts one server whose config sets commandsForEveryone = false, and checks two things on it.
 * First, the set command writes world/archipelago_overrides.properties, refuses unknown keys and
 * out-of-range values, and a second host started on the same folder reads back the saved value.
 * Second, a player without operator rights loses find while info stays open. The config file is
 * written before the host starts so that startup reads it.
 */
package dev.archipelago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.archipelago.world.ArchipelagoChunkGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import example.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 9: set writes the world's override file, the next start merges it; commandsForEveryone = false. */
class OverridesTest {
    @TempDir static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/archipelago_world-common.toml"), "commandsForEveryone = false\n");
        host = new Host("server", "--dir", dir.toString(), "--seed", "42", "--radius", "2");
        host.startServer();
    }

    /**
     * Returns every chat line the command printed, joined by newlines; the result code is not
     * looked at.
     */
    String run(String command) {
        int from = host.chat.size();
        host.run(command, host.playerSource());
        return String.join("\n", host.chat.subList(from, host.chat.size()));
    }

    @Test
    void setWritesTheFileRejectsBadInputAndTheNextStartMergesIt() throws Exception {
        Path file = dir.resolve("world/archipelago_overrides.properties");
        assertEquals("[Archipelago] landmarks set to 40.\n"
            + "Saved. It takes effect after the world is reloaded (rejoin or restart the server).", run("archipelago set landmarks 40"));
        assertTrue(Files.readString(file).contains("landmarks=40"), Files.readString(file));
        // Three refusals follow: an unknown key, 5 above deep_ocean's own cap of 1, and 400 above
        // the integer argument's limit of 100, which the parser rejects before the command runs.
        assertEquals("Unknown setting \"nope\". Known settings: landmarks, deep_ocean, far_new, modbiome_share", run("archipelago set nope 3"));
        assertEquals("deep_ocean can be at most 1.", run("archipelago set deep_ocean 5"));
        assertTrue(run("archipelago set landmarks 400").startsWith("Integer must not be more than 100, found 400"));
        // The running world still uses 0; info shows the saved 40 as pending until the world is
        // reloaded.
        assertTrue(run("archipelago info").contains("  landmarks: 0  -> 40 after rejoining"));

        // A second host on the same folder and seed stands in for the next start; only the merged
        // settings are checked, so its radius can differ.
        Host next = new Host("server", "--dir", dir.toString(), "--seed", "42", "--radius", "1");
        next.startServer();
        ArchipelagoChunkGenerator g = (ArchipelagoChunkGenerator) next.level.getChunkSource().getGenerator();
        // 40 comes from the saved file; deep_ocean stays 0 because the rejected 5 was never
        // written.
        assertEquals(40, g.layout().settings().x("landmarks"));
        assertEquals(0, g.layout().settings().x("deep_ocean"));
    }

    @Test
    void aNonOpIsRefusedFindWhenCommandsAreNotForEveryone() {
        assertTrue(run("archipelago find village").contains("Nearest results for \"village\""), "an op may");
        // deop takes operator rights from the player, so the find branch is no longer offered and
        // parsing stops right after archipelago.
        host.handle("deop");
        try {
            assertEquals("Incorrect argument for command at position 12: ...chipelago <--[HERE]", run("archipelago find village"));
            assertTrue(run("archipelago info").contains("World settings:"), "info stays open to everyone");
        } finally {
            // Operator rights are restored in finally, so other tests on this shared server still
            // run as an operator.
            host.handle("op");
        }
    }
}
