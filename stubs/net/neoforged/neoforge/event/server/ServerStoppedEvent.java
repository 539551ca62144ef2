// Stand-in of NeoForge for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired by the server: after it has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
