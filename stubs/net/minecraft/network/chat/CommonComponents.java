// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.network.chat;

/** Shared vanilla texts; the fallback shows when no vanilla language file is loaded. */
public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");
    public static final Component OPTION_ON = Component.translatableWithFallback("options.on", "ON");
    public static final Component OPTION_OFF = Component.translatableWithFallback("options.off", "OFF");

    private CommonComponents() {}
}
