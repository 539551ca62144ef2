/*
 * Loads the mod into a host whose config folder was written beforehand, then checks what the load
 * produced. It checks values read from the common TOML file, the mod's entries in the built-in
 * registries, and a rule read from the biome rules file. It also checks the command root and how
 * the overrides file follows the world folder across server start and stop events. After each test
 * an empty overrides file is loaded into BiomeRules, so the rule written here does not reach later
 * tests.
 */
package dev.archipelago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import dev.archipelago.world.BiomeRules;
import dev.archipelago.world.Overrides;

import java.nio.file.Files;
import java.nio.file.Path;

import example.Host;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the mod loads in the host. */
class ModLoadTest {
    /**
     * A fresh folder for each test, used as the host's directory and for the config files written
     * before loading.
     */
    @TempDir Path dir;

    @AfterEach
    void shippedRulesAgain() throws Exception {
        Path empty = dir.resolve("empty.txt");
        Files.writeString(empty, "");
        BiomeRules.loadOverrides(empty);
    }

    @Test
    void loadRegistersConfigEntriesListenersAndReadsTheRulesFile() throws Exception {
        Path rules = dir.resolve("config/archipelago_world/biome_rules.txt");
        Files.createDirectories(rules.getParent());
        // One rule under [ocean] maps plains to deep_ocean; the coastOcean assertion below reads
        // it back.
        Files.writeString(rules, "[ocean]\n=minecraft:plains minecraft:deep_ocean\n");
        // villages = 7 lies outside the accepted range, so the load keeps the default of 2, while
        // mainIslandSize 800 is taken as written.
        Files.writeString(dir.resolve("config/archipelago_world-common.toml"), "mainIslandSize = 800\nvillages = 7\n");

        Host host = new Host("server", "--dir", dir.toString());
        host.loadMod();

        assertEquals(800, ArchipelagoConfig.MAIN_ISLAND_SIZE.get());
        assertEquals(2, ArchipelagoConfig.VILLAGES.get(), "out of range falls back to the default");
        // After loading, the config file also holds entries it did not contain before, such as
        // commandsForEveryone at its default of true.
        assertTrue(Files.readString(dir.resolve("config/archipelago_world-common.toml")).contains("commandsForEveryone = true"));
        // assertSame shows that the mod's registered objects are the very instances the built-in
        // registries hold under the archipelago_world ids.
        assertSame(ModRegistry.BIOME_SOURCE.get(), BuiltInRegistries.BIOME_SOURCE.get(ResourceLocation.parse("archipelago_world:archipelago")));
        assertSame(ModRegistry.CHUNK_GENERATOR.get(), BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.parse("archipelago_world:archipelago")));
        assertSame(ModRegistry.FIXED_PLACEMENT.get(), BuiltInRegistries.STRUCTURE_PLACEMENT.get(ResourceLocation.parse("archipelago_world:fixed")));
        assertEquals("minecraft:deep_ocean", BiomeRules.coastOcean("minecraft:plains"));

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting the event on the game bus makes the mod register its command tree into this
        // fresh dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        assertNotNull(dispatcher.getRoot().getChild("archipelago"));
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), host.registries);
        // The about-to-start event gives the overrides code a world folder, so save succeeds and
        // writes the properties file at the world root.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        assertTrue(Overrides.save("landmarks", 30));
        assertTrue(Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("archipelago_overrides.properties")));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertTrue(!Overrides.save("landmarks", 30), "no world folder after the server stopped");
    }
}
