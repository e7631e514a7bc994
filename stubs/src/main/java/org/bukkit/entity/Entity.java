// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.entity;

/** Anything in a world: a player, or a mob in the console's event lines. */
public interface Entity {
}
