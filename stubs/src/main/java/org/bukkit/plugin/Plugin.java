// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
}
