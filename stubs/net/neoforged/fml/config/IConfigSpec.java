// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml.config;

import java.nio.file.Path;

/** A config layout that can be loaded from its file. */
public interface IConfigSpec {
    /** Reads the file (writing it with the defaults when missing) and makes the values available. */
    void load(Path file);
}
