// Stand-in for Forge's mod loading (not the real game): finds mods.toml, constructs the @Mod classes, wires subscribers, runs registry and client setup.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Host API: {@code ModLoader.load()} (constructs every mod found), then {@code runRegistries()},
 * then {@code runClientSetup()}. Each mod gets its own MOD bus; FORGE subscribers go on
 * {@link MinecraftForge#EVENT_BUS}.
 */
public final class ModLoader {
    /** One loaded mod: its id and its MOD bus. */
    public record LoadedMod(String modId, IEventBus modBus) {}

    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*[\"']([^\"']+)[\"']");

    private static ModLoader loaded;

    private final List<LoadedMod> mods;
    private final List<KeyMapping> keys = new ArrayList<>();
    private boolean registriesDone;
    private boolean clientSetupDone;

    private ModLoader(List<LoadedMod> mods) { this.mods = mods; }

    /**
     * Loads the mods once per JVM: a mod is constructed only once (its DeferredRegisters and FORGE
     * subscribers are static), so later calls return the same loader.
     */
    public static synchronized ModLoader load() {
        if (loaded == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            loaded = load(cl != null ? cl : ModLoader.class.getClassLoader());
        }
        return loaded;
    }

    private static ModLoader load(ClassLoader loader) {
        List<LoadedMod> mods = new ArrayList<>();
        Set<String> seenRoots = new LinkedHashSet<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                List<String> ids = readModIds(toml);
                if (ids.isEmpty()) continue;
                Origin origin = originOf(toml);
                if (!seenRoots.add(origin.describe())) continue;
                List<Class<?>> classes = scan(origin, loader);
                for (String id : ids) mods.add(construct(id, classes));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) Loop.print("[mods] no mods.toml with a mod found on the classpath");
        return new ModLoader(mods);
    }

    // ---- mods.toml ----

    /** The modId values of the [[mods]] sections (dependency sections also say modId, they are skipped). */
    static List<String> readModIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        URLConnection conn = toml.openConnection();
        conn.setUseCaches(false);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String section = "";
            for (String line; (line = r.readLine()) != null; ) {
                String t = line.strip();
                if (t.startsWith("#")) continue;
                if (t.startsWith("[")) {
                    section = t.replaceAll("\\s+", "");
                    continue;
                }
                // Matching here is line by line, unlike Forge, which parses mods.toml as TOML. A
                // modId is found only if its quoted value is on the same line and comes after a
                // header line that strips to exactly [[mods]].
                Matcher m = MOD_ID.matcher(t);
                if (m.find() && section.equals("[[mods]]")) ids.add(m.group(1));
            }
        }
        return ids;
    }

    // ---- where the mods.toml came from, and its classes ----

    private record Origin(Path jar, Path dir) {
        String describe() { return String.valueOf(jar != null ? jar : dir); }
    }

    private static Origin originOf(URL toml) throws IOException {
        try {
            if ("jar".equals(toml.getProtocol())) {
                JarURLConnection c = (JarURLConnection) toml.openConnection();
                return new Origin(Paths.get(c.getJarFileURL().toURI()), null);
            }
            if ("file".equals(toml.getProtocol())) {
                // <root>/META-INF/mods.toml
                return new Origin(null, Paths.get(toml.toURI()).getParent().getParent());
            }
        } catch (URISyntaxException e) {
            throw new IOException("bad mods.toml location " + toml, e);
        }
        throw new IOException("cannot scan mods.toml location " + toml);
    }

    private static List<Class<?>> scan(Origin origin, ClassLoader loader) throws IOException {
        Set<String> names = new TreeSet<>();
        if (origin.jar() != null) {
            try (JarFile jar = new JarFile(origin.jar().toFile())) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    String n = en.nextElement().getName();
                    if (isClassEntry(n)) names.add(n);
                }
            }
        } else {
            try (Stream<Path> walk = Files.walk(origin.dir())) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    String n = origin.dir().relativize(p).toString().replace('\\', '/');
                    if (Files.isRegularFile(p) && isClassEntry(n)) names.add(n);
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            String cn = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            try {
                // This stub loads each class, without initializing it, to read its annotations;
                // Forge instead scans class bytes for annotations. Here a class that fails to load
                // is printed and skipped.
                classes.add(Class.forName(cn, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                Loop.print("[mods] skipped class " + cn + ": " + e);
            }
        }
        return classes;
    }

    private static boolean isClassEntry(String n) {
        return n.endsWith(".class") && !n.startsWith("META-INF/")
                && !n.endsWith("module-info.class") && !n.endsWith("package-info.class");
    }

    // ---- construction ----

    private static LoadedMod construct(String modId, List<Class<?>> classes) {
        Class<?> main = null;
        for (Class<?> c : classes) {
            Mod m = c.getAnnotation(Mod.class);
            if (m != null && m.value().equals(modId)) {
                if (main != null) throw new IllegalStateException("two @Mod(\"" + modId + "\") classes: " + main.getName() + ", " + c.getName());
                main = c;
            }
        }
        if (main == null) throw new IllegalStateException("no @Mod(\"" + modId + "\") class next to its mods.toml");

        IEventBus modBus = new EventBusImpl("mod:" + modId);
        FMLJavaModLoadingContext.setCurrent(new FMLJavaModLoadingContext(modBus));
        try {
            Constructor<?> ctor = main.getDeclaredConstructor();
            ctor.setAccessible(true);
            ctor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("mod " + modId + ": cannot construct " + main.getName(), e);
        } finally {
            FMLJavaModLoadingContext.setCurrent(null);
        }

        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (s == null) continue;
            if (!s.modid().isEmpty() && !s.modid().equals(modId)) continue;
            if (!Arrays.asList(s.value()).contains(FMLEnvironment.dist)) continue;
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            subscribers.add(c);
        }
        Loop.print("[mods] loaded " + modId + " (" + main.getName() + "), " + subscribers.size()
                + " event subscriber class(es) for " + FMLEnvironment.dist);
        return new LoadedMod(modId, modBus);
    }

    // ---- host API ----

    public List<String> modIds() { return mods.stream().map(LoadedMod::modId).toList(); }

    private void postOnModBuses(net.minecraftforge.eventbus.api.Event event) {
        for (LoadedMod m : mods) m.modBus().post(event);
    }

    /** Registry phase (once): every mod bus gets a RegisterEvent for items first, then creative tabs, then any other registry. */
    public synchronized void runRegistries() {
        if (registriesDone) return;
        registriesDone = true;
        List<ForgeRegistry<?>> order = new ArrayList<>();
        order.add(ForgeRegistry.of(Registries.ITEM));
        order.add(ForgeRegistry.of(Registries.f_279569_));
        for (ForgeRegistry<?> r : ForgeRegistry.all()) if (!order.contains(r)) order.add(r);
        for (ForgeRegistry<?> r : order) postOnModBuses(new RegisterEvent(r));
        for (ForgeRegistry<?> r : order) {
            if (r.getKeys().isEmpty()) continue;
            Loop.print("[registry] " + r.getRegistryKey().location() + ": "
                    + r.getKeys().stream().map(String::valueOf).collect(Collectors.joining(", ")));
        }
    }

    /** Client setup (once): RegisterKeyMappingsEvent, then FMLClientSetupEvent and its queued work. */
    public synchronized void runClientSetup() {
        if (clientSetupDone) return;
        clientSetupDone = true;
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        postOnModBuses(keyEvent);
        keys.addAll(keyEvent.keys());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        // Here each mod bus gets the setup event in turn on the calling thread, and the work the
        // mods queued runs right afterwards. Forge dispatches this lifecycle event to mods in
        // parallel.
        postOnModBuses(setup);
        setup.runQueued();
        Loop.print("[mods] client setup done: " + keys.size() + " key mapping(s)");
    }
}
