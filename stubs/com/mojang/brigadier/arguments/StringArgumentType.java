// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A text argument: word() is one unquoted word (ASCII letters, digits and _ - . +),
 * string() a word or a quoted string, greedyString() the rest of the input.
 */
public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() {
        return type;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case SINGLE_WORD:
                return reader.readUnquotedString();
            case QUOTABLE_PHRASE:
                return reader.readString();
            default:
                String rest = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return rest;
        }
    }

    @Override
    public String toString() {
        return "string(" + type + ")";
    }

    public enum StringType {
        SINGLE_WORD,
        QUOTABLE_PHRASE,
        GREEDY_PHRASE
    }
}
