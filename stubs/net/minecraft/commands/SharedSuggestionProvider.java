// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Suggestion helpers. */
public interface SharedSuggestionProvider {
    /** Suggests the candidates that start with what was typed, or have a part after '_' or ':' that does. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String c : candidates) if (matches(typed, c.toLowerCase(Locale.ROOT))) builder.suggest(c);
        return builder.buildFuture();
    }

    private static boolean matches(String typed, String candidate) {
        for (int i = 0; i >= 0; i = next(candidate, i)) {
            if (candidate.startsWith(typed, i)) return true;
        }
        return false;
    }

    private static int next(String s, int from) {
        for (int i = from; i < s.length(); i++) if (s.charAt(i) == '_' || s.charAt(i) == ':') return i + 1;
        return -1;
    }
}
