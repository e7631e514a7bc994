// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
