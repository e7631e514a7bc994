// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit;

public enum Sound { ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO }
