// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier;

/** A text shown to the user: an error or a suggestion's tooltip. Minecraft's Component is one. */
public interface Message {
    String getString();
}
