// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a CommandSyntaxException. */
public interface CommandExceptionType {
}
