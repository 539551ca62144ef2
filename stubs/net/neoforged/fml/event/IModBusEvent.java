// Stand-in of NeoForge/FML for Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
