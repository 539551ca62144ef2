// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.api.distmarker;

/** The side a class is meant for. */
public enum Dist { CLIENT, DEDICATED_SERVER }
