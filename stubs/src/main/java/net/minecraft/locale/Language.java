// Stand-in for Minecraft (not the real game): the selected language's translation table, loaded from lang JSON.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class Language {
    /**
     * The starting table is empty, so every key translates to itself until m_128114_ installs
     * another; the game's starting instance loads the built-in en_us table instead.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = Map.copyOf(table); }

    public static Language m_128107_() { return instance; }

    public static void m_128114_(Language language) { instance = language; }

    public String m_6834_(String key) { return table.getOrDefault(key, key); }

    public boolean m_6722_(String key) { return table.containsKey(key); }

    /** en_us first, then the selected language over it, for every namespace. */
    public static Language loadFromClasspath(List<String> namespaces, String code) {
        Map<String, String> all = new HashMap<>();
        for (String ns : namespaces) {
            read(all, "assets/" + ns + "/lang/en_us.json");
            if (!code.equals("en_us")) read(all, "assets/" + ns + "/lang/" + code + ".json");
        }
        return new Language(all);
    }

    private static void read(Map<String, String> into, String path) {
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return;
            Map<String, String> m = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
            if (m != null) into.putAll(m);
        } catch (Exception e) {
            throw new IllegalStateException("bad lang file " + path, e);
        }
    }
}
