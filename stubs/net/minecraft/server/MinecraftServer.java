// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** The server: its world folder, registries and overworld. */
public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess registries;
    private ServerLevel overworld;

    public MinecraftServer(Path worldDir, RegistryAccess registries) {
        this.worldDir = worldDir;
        this.registries = registries;
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public RegistryAccess registryAccess() { return registries; }

    public ServerLevel overworld() { return overworld; }

    public void setOverworld(ServerLevel level) { this.overworld = level; }
}
