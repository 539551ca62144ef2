// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml.config;

import java.nio.file.Path;

/** A mod's registered config: its type, spec and file name. */
public record ModConfig(Type type, IConfigSpec spec, String modId) {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** The file name, e.g. archipelago_world-common.toml. */
    public String getFileName() { return modId + "-" + type.extension() + ".toml"; }

    /** Loads the file from the config folder. */
    public void load(Path configDir) { spec.load(configDir.resolve(getFileName())); }
}
