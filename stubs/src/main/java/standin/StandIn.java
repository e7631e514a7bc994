// Stand-in for a Minecraft server (none can be had here): loads plugins/*.jar by their plugin.yml, ticks a main
// thread, connects players and runs the console lines read from standard input. See the README for the lines.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandIn implements Server, BukkitScheduler {
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final World world = new World("world");
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    /** What a real server keeps in its player files: where each player was and what they carried. */
    private record Saved(Location location, PlayerInventory inventory) {}
    private final Map<UUID, Saved> saved = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async worker");
        t.setDaemon(true);
        return t;
    });
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicInteger mapIds = new AtomicInteger();
    private final boolean onlineMode;
    private final Thread mainThread;
    private volatile long tick;
    private volatile boolean running = true;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println("[console] " + ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    private final class Task implements BukkitTask, Comparable<Task> {
        final Runnable runnable;
        final long period;
        final long seq = sequence.incrementAndGet();
        long due;
        volatile boolean cancelled;

        Task(Runnable runnable, long due, long period) { this.runnable = runnable; this.due = due; this.period = period; }

        @Override public void cancel() { cancelled = true; }

        @Override public int compareTo(Task o) { return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq); }
    }

    private StandIn() throws Exception {
        Properties props = new Properties();
        File file = new File("server.properties");
        if (file.exists()) try (FileInputStream in = new FileInputStream(file)) { props.load(in); }
        // When the file or key is missing, online mode is off here; a vanilla server's default is
        // on.
        onlineMode = Boolean.parseBoolean(props.getProperty("online-mode", "false"));
        mainThread = new Thread(this::loop, "Server thread");
    }

    public static void main(String[] args) throws Exception {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                System.out.println(stamp(r.getLevel().getName()) + name + r.getMessage()
                    + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        StandIn server = new StandIn();
        Bukkit.setServer(server);
        Mail.start(server);
        WebApis.start(server);
        server.mainThread.start();
        server.loadPlugins();
        server.sync(() -> { server.enablePlugins(); return null; });
        server.log("Done: the server is running. Console lines are read from standard input.");
        server.console();
    }

    private static String stamp(String level) {
        return "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + level + "]: ";
    }

    void log(String message) { System.out.println(stamp("INFO") + message); }

    // ---- plugins ----

    private void loadPlugins() throws Exception {
        File[] files = new File("plugins").listFiles();
        if (files == null) return;
        // Plugins load and enable in file-name order here; Bukkit orders them by the depend,
        // softdepend and loadbefore lists of their plugin.yml.
        Arrays.sort(files);
        for (File f : files) {
            // A directory with its own plugin.yml loads here like a jar; a Bukkit server loads
            // only jar files from plugins.
            if (!(f.getName().endsWith(".jar") || new File(f, "plugin.yml").isFile())) continue;
            URLClassLoader loader = new URLClassLoader(new URL[]{f.toURI().toURL()}, StandIn.class.getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) continue;
            Map<String, Object> yml;
            try (var in = descriptor.openStream()) { yml = new Yaml().load(in); }
            String name = String.valueOf(yml.get("name"));
            log("Loading " + name + " " + yml.get("version"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new ConcurrentHashMap<>();
            if (yml.get("commands") instanceof Map<?, ?> cmds) cmds.forEach((key, value) -> {
                List<String> aliases = new ArrayList<>();
                if (value instanceof Map<?, ?> m && m.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
                else if (value instanceof Map<?, ?> m && m.get("aliases") != null) aliases.add(String.valueOf(m.get("aliases")));
                PluginCommand cmd = new PluginCommand(String.valueOf(key), aliases, plugin);
                own.put(cmd.getName().toLowerCase(), cmd);
                for (String label : concat(cmd.getName(), aliases)) {
                    commands.putIfAbsent(label.toLowerCase(), cmd);
                    commands.put((name + ":" + label).toLowerCase(), cmd);
                }
            });
            if (yml.get("permissions") instanceof Map<?, ?> perms) perms.forEach((key, value) -> {
                if (value instanceof Map<?, ?> m && m.get("default") != null) Player.PERMISSION_DEFAULTS.put(String.valueOf(key), String.valueOf(m.get("default")));
            });
            plugin.init(this, name, new File("plugins", name), loader, own);
            plugins.add(plugin);
        }
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>(rest);
        all.add(0, first);
        return all;
    }

    private void enablePlugins() {
        for (JavaPlugin p : plugins) {
            log("Enabling " + p.getName());
            try {
                p.onEnable();
            } catch (Throwable t) {
                p.getLogger().severe("Error while enabling: " + t);
            }
        }
    }

    // ---- main thread and scheduler ----

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            tick++;
            while (true) {
                Task t;
                synchronized (queue) {
                    if (queue.isEmpty() || queue.peek().due > tick) break;
                    t = queue.poll();
                }
                if (t.cancelled) continue;
                try {
                    t.runnable.run();
                } catch (Throwable e) {
                    log("Task failed: " + e);
                    e.printStackTrace(System.out);
                }
                if (t.period > 0 && !t.cancelled) {
                    t.due = tick + t.period;
                    synchronized (queue) { queue.add(t); }
                }
            }
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) try { Thread.sleep(left); } catch (InterruptedException e) { return; }
        }
    }

    private Task schedule(Runnable r, long delay, long period) {
        Task t = new Task(r, tick + Math.max(1, delay), period);
        synchronized (queue) { queue.add(t); }
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }
    /**
     * A negative period repeats every tick here; Bukkit's scheduler runs such a task once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        var future = async.submit(task);
        return () -> future.cancel(false);
    }

    /** Runs the work on the main thread and waits for it. */
    <T> T sync(Callable<T> work) throws Exception {
        if (isPrimaryThread()) return work.call();
        FutureTask<T> f = new FutureTask<>(work);
        schedule(f, 0, 0);
        return f.get();
    }

    // ---- Server ----

    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public Messenger getMessenger() { return messenger; }
    /**
     * A snapshot copy here; Bukkit gives an unmodifiable live view of the online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public boolean isOnlineMode() { return onlineMode; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * The world is ignored and the new view has no renderers here; Bukkit's comes with the world's
     * own map renderer already added.
     */
    @Override public MapView createMap(World world) { return new MapView(mapIds.getAndIncrement()); }
    @Override public void shutdown() { async.submit(() -> { stop(); return null; }); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    // ---- connections ----

    private void join(String name, String ip, String uuid) throws Exception {
        // The UUID comes from the join line or the offline-mode formula, whatever online mode
        // says; an online-mode server takes it from the session servers' login check.
        UUID id = uuid != null ? UUID.fromString(uuid)
            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent pre = async.submit(() -> pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, address, id))).get();
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            refused(name, pre.getKickMessage());
            return;
        }
        sync(() -> {
            // Player data lives only in memory here, so it is lost at stop; a real server keeps it
            // in the world's player files.
            Saved data = saved.getOrDefault(id, new Saved(world.getSpawnLocation(), new PlayerInventory()));
            // The port is fixed here; a real player's address carries the client's own connection
            // port.
            Player p = new Player(name, id, new InetSocketAddress(address, 25565), data.location(), data.inventory(), this::kick);
            PlayerLoginEvent login = pluginManager.callEvent(new PlayerLoginEvent(p));
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                refused(name, login.getKickMessage());
                return null;
            }
            online.put(id, p);
            log(name + "[/" + ip + "] logged in with UUID " + id);
            pluginManager.callEvent(new PlayerJoinEvent(p));
            return null;
        });
    }

    private void refused(String name, String reason) {
        System.out.println("[" + name + " kicked] " + ChatColor.stripColor(reason).replace("\n", " / "));
    }

    private void kick(Player p, String reason) {
        Runnable kick = () -> {
            // No PlayerKickEvent is fired here; on a Bukkit server a kick first fires that event,
            // which a plugin can cancel.
            if (!online.containsKey(p.getUniqueId())) return;
            // Printed once the player is gone, so a console line that follows sees them offline.
            quit(p);
            refused(p.getName(), reason);
        };
        if (isPrimaryThread()) kick.run(); else schedule(kick, 0, 0);
    }

    private void quit(Player p) {
        if (!online.containsKey(p.getUniqueId())) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.setOnline(false);
        saved.put(p.getUniqueId(), new Saved(p.getLocation(), p.getInventory()));
        log(p.getName() + " left the game");
    }

    // ---- console ----

    private void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                if (!step(line.split("\\s+", 3), line)) break;
            } catch (Exception e) {
                System.out.println("[console] " + line + ": " + e);
            }
            System.out.flush();
        }
        stop();
    }

    private Player player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** One console line; false stops the server. */
    private boolean step(String[] a, String line) throws Exception {
        switch (a[0]) {
            case "join" -> {
                String[] rest = a.length > 2 ? a[2].split("\\s+") : new String[0];
                join(a[1], rest.length > 0 ? rest[0] : "127.0.0.1", rest.length > 1 ? rest[1] : null);
            }
            case "quit" -> sync(() -> { quit(player(a[1])); return null; });
            case "say" -> say(player(a[1]), a.length > 2 ? a[2] : "");
            case "console" -> sync(() -> { dispatch(console, line.substring(line.indexOf(' ') + 1).trim()); return null; });
            case "op" -> player(a[1]).setOp(true);
            case "perm" -> player(a[1]).addPermission(a[2]);
            case "move" -> sync(() -> { move(player(a[1]), a[2].split("\\s+")); return null; });
            case "event" -> sync(() -> { event(player(a[1]), a[2]); return null; });
            case "give" -> {
                String[] rest = a[2].split("\\s+");
                Material m = Material.matchMaterial(rest[0]);
                if (m == null) throw new IllegalArgumentException("unknown material " + rest[0]);
                sync(() -> player(a[1]).getInventory().addItem(new ItemStack(m, rest.length > 1 ? Integer.parseInt(rest[1]) : 1)));
            }
            case "inv" -> sync(() -> { inventory(player(a[1])); return null; });
            case "where" -> sync(() -> {
                Player p = player(a[1]);
                List<String> effects = new ArrayList<>();
                p.getActivePotionEffects().forEach(e -> effects.add(e.toString()));
                System.out.println("[" + p.getName() + " where] " + p.getLocation() + " | effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
                return null;
            });
            case "tab" -> sync(() -> { tab(player(a[1]), a.length > 2 ? a[2] : ""); return null; });
            case "map" -> sync(() -> { map(player(a[1]), new File(a[2])); return null; });
            case "whois" -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeUTF("WHOIS");
                sync(() -> { messenger.dispatch(player(a[1]), "pelvavel:auth", bytes.toByteArray()); return null; });
            }
            case "wait" -> Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
            case "stop" -> { return false; }
            default -> {
                if (!Mail.step(a) && !WebApis.step(a)) System.out.println("[console] unknown line: " + line);
            }
        }
        return true;
    }

    private void say(Player p, String text) throws Exception {
        if (text.startsWith("/")) {
            sync(() -> {
                PlayerCommandPreprocessEvent e = pluginManager.callEvent(new PlayerCommandPreprocessEvent(p, text));
                if (e.isCancelled()) return null;
                log(p.getName() + " issued server command: " + text);
                dispatch(p, text.substring(1));
                return null;
            });
            return;
        }
        AsyncPlayerChatEvent e = async.submit(() -> pluginManager.callEvent(new AsyncPlayerChatEvent(p, text, new HashSet<>(online.values())))).get();
        if (e.isCancelled()) return;
        log("<" + p.getName() + "> " + text);
        for (Player r : e.getRecipients()) r.sendMessage("<" + p.getName() + "> " + text);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = Arrays.stream(commandLine.split(" ")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        if (parts.length == 0) return;
        // Only labels declared in plugin.yml files resolve here; a real server also has its own
        // built-in commands, which this map lacks.
        PluginCommand cmd = getPluginCommand(parts[0]);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            cmd.getPlugin().getLogger().severe("Unhandled exception executing /" + parts[0] + ": " + t);
        }
    }

    /** Asks the command's completer as a client's tab key does: the last word may be partial. */
    private void tab(Player p, String text) {
        String[] parts = text.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = getPluginCommand(parts[0]);
        List<String> found = cmd == null ? List.of() : cmd.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        System.out.println("[" + p.getName() + " tab] " + String.join(", ", found));
    }

    private void move(Player p, String[] xyz) {
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]),
            from.getYaw(), from.getPitch());
        PlayerMoveEvent e = pluginManager.callEvent(new PlayerMoveEvent(p, from, to));
        if (!e.isCancelled() && e.getTo() != null) p.teleport(e.getTo());
    }

    private void event(Player p, String type) {
        Entity mob = new Entity() {};
        Event e = switch (type) {
            case "break" -> new BlockBreakEvent(p);
            case "place" -> new BlockPlaceEvent(p);
            case "interact" -> new PlayerInteractEvent(p, false);
            case "air" -> new PlayerInteractEvent(p, true);
            case "interactentity" -> new PlayerInteractEntityEvent(p);
            case "drop" -> new PlayerDropItemEvent(p);
            case "pickup" -> new EntityPickupItemEvent(p);
            case "click" -> new InventoryClickEvent(p);
            case "open" -> new InventoryOpenEvent(p);
            case "damage" -> new EntityDamageEvent(p);
            case "attack" -> new EntityDamageByEntityEvent(p, mob);
            case "target" -> new EntityTargetEvent(mob, p);
            case "food" -> new FoodLevelChangeEvent(p);
            default -> throw new IllegalArgumentException("unknown event " + type);
        };
        pluginManager.callEvent(e);
        boolean denied = e instanceof PlayerInteractEvent i ? !i.usesItem() : ((Cancellable) e).isCancelled();
        System.out.println("[" + p.getName() + " event] " + type + " " + (denied ? "cancelled" : "allowed"));
    }

    private void inventory(Player p) {
        List<String> slots = new ArrayList<>();
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) slots.add(i + ":" + contents[i]);
        ItemStack[] armor = p.getInventory().getArmorContents();
        for (int i = 0; i < armor.length; i++) if (armor[i] != null) slots.add("armor" + i + ":" + armor[i]);
        System.out.println("[" + p.getName() + " inv] " + (slots.isEmpty() ? "empty" : String.join(", ", slots)));
    }

    /** Draws the map in the player's hand as their client would, four pixels to a map pixel. */
    private void map(Player p, File file) throws Exception {
        ItemStack held = p.getInventory().getItemInMainHand();
        MapView view = held != null && held.getItemMeta() instanceof MapMeta meta ? meta.getMapView() : null;
        if (view == null) {
            System.out.println("[" + p.getName() + " map] not holding a map");
            return;
        }
        MapCanvas canvas = view.render(p);
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 512; y++)
            for (int x = 0; x < 512; x++) image.setRGB(x, y, MapPalette.getColor(canvas.getPixel(x / 4, y / 4)).getRGB());
        ImageIO.write(image, "png", file);
        System.out.println("[" + p.getName() + " map] drawn to " + file);
    }

    private void stop() {
        if (!running) return;
        try {
            sync(() -> {
                for (JavaPlugin p : plugins) {
                    log("Disabling " + p.getName());
                    try { p.onDisable(); } catch (Throwable t) { p.getLogger().severe("Error while disabling: " + t); }
                }
                return null;
            });
        } catch (Exception e) {
            log("Stop failed: " + e);
        }
        running = false;
        log("Server stopped.");
        System.out.flush();
        System.exit(0);
    }
}
