// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, set by the loader from the game directory. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths p : values()) p.path = gameDir.resolve(p.relative).toAbsolutePath().normalize();
    }

    public Path get() {
        if (path == null) throw new IllegalStateException("The game directory is not set yet");
        return path;
    }
}
