// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier;

/** Read-only view of a StringReader: the text and where the cursor stands in it. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();

    int getRemainingLength();

    int getTotalLength();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
