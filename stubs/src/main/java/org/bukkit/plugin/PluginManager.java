// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Hands each event to the handlers registered for its class or a supertype, by priority, skipping
 * handlers that ignore cancelled events once it is cancelled.
 */
public class PluginManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Listener listener,
                           EventExecutor executor, Plugin plugin) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are seen here; Bukkit also registers a listener's non-public handler
        // methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, h.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof Exception c ? c : ex;
                }
            }, plugin, h.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, priority, ignoreCancelled, listener, executor, plugin));
    }

    /**
     * Returns the event here, where Bukkit's returns nothing; nor is there Bukkit's check that
     * throws when a synchronous event is called off the main thread.
     */
    public <T extends Event> T callEvent(T event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor.execute(h.listener, event);
            } catch (Throwable t) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), t);
            }
        }
        return event;
    }
}
