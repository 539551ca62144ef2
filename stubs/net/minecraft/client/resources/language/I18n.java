// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Plain-string translation through the loaded language files. */
public final class I18n {
    private I18n() {}

    /** The translated text with its placeholders filled; the key itself when no file has it. */
    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
