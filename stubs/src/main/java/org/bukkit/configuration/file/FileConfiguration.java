// Stand-in for the server API (not served by any registry here): only what PelvaVel calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A tree of values addressed by dotted paths, read from and written to YAML with snakeyaml. A value
 * missing here is looked up in the defaults.
 */
public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        // A nested section comes back as a plain Map here, where Bukkit returns a
        // ConfigurationSection.
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) { node = null; break; }
            node = ((Map<String, Object>) node).get(key);
        }
        if (node == null && defaults != null) return defaults.get(path);
        return node;
    }

    public boolean contains(String path) { return get(path) != null; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); node.put(keys[i], next); }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(keys[keys.length - 1]); else node.put(keys[keys.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        // A map or list gives def here; Bukkit's getString returns the toString of any value that
        // is not null.
        return v == null || v instanceof Map || v instanceof List ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    public ItemStack getItemStack(String path) {
        Object v = get(path);
        if (v instanceof ItemStack item) return item;
        return v instanceof Map && ItemStack.MARKER.equals(((Map<String, Object>) v).get("==")) ? ItemStack.deserialize((Map<String, Object>) v) : null;
    }

    public void load(Reader reader) {
        Object loaded = new Yaml().load(reader);
        // A list or scalar root gives an empty tree without an error here; Bukkit throws
        // InvalidConfigurationException for it.
        root = loaded instanceof Map ? stringKeys((Map<?, ?>) loaded) : new LinkedHashMap<>();
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return out;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(root));
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object v) {
        if (v instanceof ItemStack item) return item.serialize();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> out.put(k, plain(x)));
            return out;
        }
        return v;
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
