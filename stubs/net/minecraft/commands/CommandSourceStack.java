// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: a player or the console, with a position and a permission level. */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
        new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final Vec3 position;
    private final int permission;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    /** The output receives each message; a failure comes with its own marking from {@link #sendFailure}. */
    public CommandSourceStack(MinecraftServer server, Vec3 position, int permission, ServerPlayer player, Consumer<Component> output) {
        this.server = server;
        this.position = position;
        this.permission = permission;
        this.player = player;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }

    public Vec3 getPosition() { return position; }

    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw NOT_PLAYER.create();
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(Component.literal("").append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }
}
