// Stand-in for the Minecraft client with its integrated server (not the real game): the host main and its console.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.tree.CommandNode;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/**
 * Starts the stand-in game (client + integrated server on one thread) in a game folder, logs in the
 * operator "Dev" as the local player and runs console lines (see STANDIN.md). Tests: {@code new Host(dir, out)},
 * {@code start()}, {@code line(..)} per console line, {@code stop()}.
 */
public final class Host {
    public static final String DEV = "Dev";

    private final Path gameDir;
    private final PrintStream out;
    private MinecraftServer server;
    private ClientLevel clientLevel;
    private boolean running;
    private Set<Thread> startThreads = Set.of();

    public Host(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // Print UTF-8 as the console is read, whatever the platform charset (the log goes to System.err).
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; host.running && (l = in.readLine()) != null; ) host.line(l);
        if (host.running) host.stop();
        System.exit(0);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    public boolean running() {
        return running;
    }

    private static void say(String s) {
        Loop.print("[host] " + s);
    }

    // ---- start and stop ----

    public void start() {
        Loop.out = out;
        startThreads = Set.copyOf(Thread.getAllStackTraces().keySet());
        Loop.SERVER.clear();
        Loop.CLIENT.clear();
        Loop.localPlayer = null;
        ClientConsole.reset();
        ModLoader loader = ModLoader.load();
        loader.runRegistries();
        // The language is fixed to ru_ru here, whereas the game loads the language chosen in its
        // options.
        Language.m_128114_(Language.loadFromClasspath(loader.modIds(), "ru_ru"));
        // Client and integrated server share this one thread. In the game they run on separate
        // threads and exchange packets.
        Minecraft mc = Minecraft.standinStart(gameDir.toFile());
        clientLevel = new ClientLevel();
        mc.f_91073_ = clientLevel;
        loader.runClientSetup();

        server = new MinecraftServer(gameDir.resolve("world"));
        PermissionAPI.initializePermissionAPI();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        running = true;

        say("game folder " + gameDir + ", world " + gameDir.resolve("world"));
        for (Item item : ForgeRegistries.ITEMS.getValues())
            say("item " + item.getId() + " \"" + new ItemStack(item).m_41786_().getString() + "\"");
        tab();
        say("permission nodes (" + PermissionAPI.registeredNodes().size() + "): "
                + PermissionAPI.registeredNodes().stream().map(PermissionNode::getNodeName).collect(Collectors.joining(", ")));
        say("commands: " + server.getCommands().getRoot().getChildren().stream()
                .map(CommandNode::getName).collect(Collectors.joining(", ")));
        for (SimpleChannel ch : NetworkRegistry.channels())
            say("channel " + ch.getName() + ": " + ch.messageCount() + " packets");
        login(DEV, true);
        settle();
    }

    /** Saves, logs everyone out (the local player first) and ends the console loop. */
    public void stop() {
        if (!running) return;
        server.saveAll();
        if (Loop.localPlayer != null) logout(Loop.localPlayer);
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) logout(p);
        settle();
        server.saveAll();
        running = false;
        say("stopped");
    }

    // ---- the console ----

    /** Runs one console line (echoed as "> line"), then settles the queues. */
    public void line(String line) {
        Loop.print("> " + line);
        String l = line.strip();
        if (l.isEmpty() || l.startsWith("#")) return;
        try {
            run(l, line);
        } catch (RuntimeException | LinkageError e) {
            say("error: " + e);
            e.printStackTrace();
        }
        if (running) settle();
        // Only one frame is drawn per console line here, while the game renders continuously.
        if (running) frameAfterLine();
    }

    /** The game draws a frame every tick: one after the line, so what the screen requests while drawing lands too. */
    private void frameAfterLine() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null) return;
        mc.standinRender((int) Math.floor(ClientConsole.mouseX), (int) Math.floor(ClientConsole.mouseY));
        settle();
    }

    private void run(String l, String raw) {
        String[] w = l.split("\\s+");
        String rest = l.contains(" ") ? l.substring(l.indexOf(' ') + 1).strip() : "";
        String rawRest = raw.stripLeading();
        rawRest = rawRest.contains(" ") ? rawRest.substring(rawRest.indexOf(' ') + 1).stripLeading() : "";
        if (l.startsWith("/")) {
            ServerPlayer p = local();
            if (p != null) command(source(p), l, "[chat " + name(p) + "]");
            return;
        }
        switch (w[0]) {
            case "as" -> {
                ServerPlayer p = w.length > 2 ? online(w[1]) : null;
                if (w.length <= 2) say("usage: as NAME /command");
                else if (p != null) command(source(p), rest.substring(w[1].length()).strip(), "[chat " + name(p) + "]");
            }
            case "console" -> command(server.createConsoleSource(), rest, "[console]");
            case "suggest" -> suggest(rawRest);
            case "login" -> {
                if (w.length < 2) say("usage: login NAME [op]");
                else if (player(w[1]) != null) say(w[1] + " is already logged in");
                else login(w[1], w.length > 2 && w[2].equals("op"));
            }
            case "logout" -> {
                ServerPlayer p = w.length > 1 ? online(w[1]) : null;
                if (p != null) logout(p);
            }
            case "switch" -> {
                ServerPlayer p = w.length > 1 ? online(w[1]) : null;
                if (p != null) switchTo(p);
            }
            case "tab" -> tab();
            case "take" -> take(Integer.parseInt(w[1]));
            case "inv" -> inv();
            case "hold" -> hold(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("off"));
            case "use" -> use(w.length > 1 && w[1].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            case "pass" -> pass(Integer.parseInt(w[1]), w[2]);
            case "tp" -> {
                ServerPlayer p = online(w[1]);
                if (p != null) tp(p, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                say(n + " tick(s)");
            }
            case "save" -> {
                server.saveAll();
                say("saved");
            }
            case "stop" -> stop();
            default -> {
                if (!ClientConsole.handle(l)) say("unknown console line");
            }
        }
    }

    private static String name(Player p) {
        return p.m_36316_().getName();
    }

    private ServerPlayer online(String name) {
        ServerPlayer p = player(name);
        if (p == null) say("no player " + name + " is logged in");
        return p;
    }

    private ServerPlayer local() {
        ServerPlayer p = Loop.localPlayer;
        if (p == null) say("no local player");
        return p;
    }

    private LocalPlayer client() {
        return Minecraft.m_91087_().f_91074_;
    }

    private CommandSourceStack source(ServerPlayer p) {
        return new CommandSourceStack(server, p, name(p));
    }

    private void command(CommandSourceStack source, String command, String errorPrefix) {
        if (command.startsWith("/")) command = command.substring(1);
        try {
            server.getCommands().execute(command, source);
        } catch (CommandSyntaxException e) {
            Loop.print(errorPrefix + " ERROR: " + e.getMessage());
        } catch (RuntimeException e) {
            Loop.print(errorPrefix + " ERROR: An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    private void suggest(String partial) {
        ServerPlayer p = Loop.localPlayer;
        CommandSourceStack src = p != null ? source(p) : server.createConsoleSource();
        List<Suggestion> list = server.getCommands().getCompletionSuggestions(
                server.getCommands().parse(partial, src)).join().getList();
        Loop.print("[suggest] " + (list.isEmpty() ? "(none)"
                : list.stream().map(Suggestion::getText).collect(Collectors.joining(" "))));
    }

    // ---- players ----

    /** Logs a player in (op level 4 if op); the first player logged in while no one is local becomes the local client. */
    public ServerPlayer login(String name, boolean op) {
        // This matches the game's offline-mode UUID, so a name always maps to the same saved
        // inventory.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        Inventory inv = server.m_6846_().loadInventory(id);
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), profile, inv);
        // Every player spawns at this fixed point, not at the world spawn the game would use.
        p.m_6034_(0.5, 64, 0.5);
        // Op is always granted at level 4 here, with no ops file or configurable level.
        if (op) server.setOp(id, 4);
        server.m_6846_().add(p);
        say(name + " logged in (op level " + server.opLevel(id) + ")");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        if (Loop.localPlayer == null) makeLocal(p);
        return p;
    }

    private void makeLocal(ServerPlayer p) {
        Loop.localPlayer = p;
        LocalPlayer lp = new LocalPlayer(clientLevel, p.m_36316_(), p.m_150109_());
        lp.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        Minecraft.m_91087_().f_91074_ = lp;
        say("the local client plays " + name(p));
    }

    /** The client leaves: its screen closes, then ClientPlayerNetworkEvent.LoggingOut. */
    private void leaveClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) mc.m_91152_(null);
        settle();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Loop.localPlayer = null;
        mc.f_91074_ = null;
    }

    public void logout(ServerPlayer p) {
        if (p == Loop.localPlayer) leaveClient();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.m_6846_().remove(p);
        say(name(p) + " logged out");
    }

    private void switchTo(ServerPlayer p) {
        if (p == Loop.localPlayer) {
            say("the local client already plays " + name(p));
            return;
        }
        if (Loop.localPlayer != null) leaveClient();
        makeLocal(p);
    }

    private void tp(ServerPlayer p, double x, double y, double z) {
        p.m_6034_(x, y, z);
        LocalPlayer lp = client();
        // The local client copy is moved directly here. In the game the position reaches the
        // client through a teleport packet.
        if (p == Loop.localPlayer && lp != null) lp.m_6034_(x, y, z);
        say(name(p) + " at " + x + " " + y + " " + z);
    }

    // ---- items ----

    private List<ItemStack> tabItems() {
        List<ItemStack> all = new ArrayList<>();
        for (CreativeModeTab t : ForgeRegistries.creativeTabs().getValues()) all.addAll(t.displayItems());
        return all;
    }

    /** Lists the creative tabs with their items numbered from 1 across all tabs. */
    private void tab() {
        int n = 0;
        for (CreativeModeTab t : ForgeRegistries.creativeTabs().getValues()) {
            say("tab " + t.getId() + " \"" + t.m_40786_().getString() + "\"");
            for (ItemStack s : t.displayItems())
                say("  " + ++n + ". " + s.m_41720_().getId() + " \"" + s.m_41786_().getString() + "\"");
        }
    }

    private void take(int n) {
        List<ItemStack> items = tabItems();
        ServerPlayer p = local();
        if (p == null) return;
        if (n < 1 || n > items.size()) {
            say("no tab item " + n);
            return;
        }
        ItemStack stack = items.get(n - 1).m_41777_();
        Inventory inv = p.m_150109_();
        if (!inv.m_36054_(stack)) {
            say("inventory full");
            return;
        }
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i) == stack) say("took " + stack + " into slot " + i);
    }

    /** Lists the local inventory: slot, name, tooltip and item properties; marks [main] and [off]. */
    private void inv() {
        ServerPlayer p = local();
        if (p == null) return;
        Inventory inv = p.m_150109_();
        Loop.print("[inv] " + name(p) + ", selected slot " + inv.f_35977_);
        Player viewer = client() != null ? client() : p;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            String mark = i == inv.f_35977_ ? " [main]" : i == Inventory.OFFHAND_SLOT ? " [off]" : "";
            if (s.m_41619_() && mark.isEmpty()) continue;
            Loop.print("[inv] slot " + i + mark + ": " + s);
            if (s.m_41619_()) continue;
            List<Component> tip = s.m_41651_(viewer, TooltipFlag.NORMAL);
            for (int k = 1; k < tip.size(); k++) Loop.print("[inv]   | " + tip.get(k).getString());
            ItemProperties.valuesOf(s).forEach((key, v) -> Loop.print("[inv]   " + key + " = " + v));
        }
    }

    private void hold(int slot, boolean off) {
        ServerPlayer p = local();
        if (p == null) return;
        Inventory inv = p.m_150109_();
        int hand = off ? Inventory.OFFHAND_SLOT : inv.f_35977_;
        if (slot < 0 || slot >= inv.m_6643_()) {
            say("no slot " + slot);
            return;
        }
        ItemStack moved = inv.m_8020_(slot);
        inv.m_6836_(slot, inv.m_8020_(hand));
        inv.m_6836_(hand, moved);
        say((off ? "offhand" : "main hand") + " (slot " + hand + "): " + moved);
    }

    /** Right-click: the client side first, then the server side, unless the item is on cooldown. */
    private void use(InteractionHand hand) {
        ServerPlayer p = local();
        LocalPlayer lp = client();
        if (p == null || lp == null) return;
        ItemStack stack = lp.m_21120_(hand);
        if (stack.m_41619_()) {
            say("nothing in " + hand);
            return;
        }
        Item item = stack.m_41720_();
        if (lp.m_36335_().m_41519_(item) || p.m_36335_().m_41519_(item)) {
            say(item.getId() + " is on cooldown");
            return;
        }
        // The client result is only printed. Here the server-side use runs straight after it,
        // where the game would send a use packet for the server to handle on its own thread.
        InteractionResultHolder<ItemStack> c = item.m_7203_(clientLevel, lp, hand);
        Loop.print("[use] client " + hand + ": " + c.m_19089_());
        ItemStack held = p.m_21120_(hand);
        if (held.m_41619_()) return;
        InteractionResultHolder<ItemStack> s = held.m_41720_().m_7203_(p.m_9236_(), p, hand);
        Loop.print("[use] server " + hand + ": " + s.m_19089_());
        // A changed result stack is written back into the hand, as the game does when the returned
        // stack differs from the held one.
        if (s.m_19095_() != held) p.m_21008_(hand, s.m_19095_());
    }

    /** Hands a stack to another player: into their inventory, or at their feet if it is full. */
    private void pass(int slot, String to) {
        ServerPlayer p = local();
        ServerPlayer target = online(to);
        if (p == null || target == null) return;
        ItemStack stack = p.m_150109_().m_8020_(slot);
        if (stack.m_41619_()) {
            say("slot " + slot + " is empty");
            return;
        }
        p.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        if (target.m_150109_().m_36054_(stack)) say("passed " + stack + " to " + name(target));
        else target.m_36176_(stack, false);
    }

    // ---- the loop ----

    /** One tick: ClientTickEvent START, the queued server then client work, cooldowns, ClientTickEvent END. */
    public void tick() {
        // Only ClientTickEvent is posted. The game also posts ServerTickEvent, LevelTickEvent and
        // PlayerTickEvent each tick, and listeners for those never fire here.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // Queued server and client work is drained in turn, up to 50 rounds within a single tick.
        // Work queued while a round runs is therefore usually finished in the same tick, whereas
        // in the game the two sides tick independently.
        for (int round = 0; round < 50 && !(Loop.SERVER.isEmpty() && Loop.CLIENT.isEmpty()); round++) {
            drain(Loop.SERVER.size(), true);
            drain(Loop.CLIENT.size(), false);
        }
        // Cooldowns advance once per tick here, for every online player and the local client, and
        // nothing else in the world is ticked.
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_36335_().tick();
        LocalPlayer lp = client();
        if (lp != null) lp.m_36335_().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void drain(int n, boolean serverSide) {
        for (int i = 0; i < n; i++) {
            Runnable r = (serverSide ? Loop.SERVER : Loop.CLIENT).poll();
            if (r == null) return;
            try {
                r.run();
            } catch (RuntimeException | LinkageError e) {
                say("error on the " + (serverSide ? "server" : "client") + " thread: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Ticks until both queues are empty after a tick (at most 20 ticks). Before each tick it lets background
     * work the line started (async image loads) finish, as frames would pass in the game.
     */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            awaitBackground();
            tick();
            if (Loop.SERVER.isEmpty() && Loop.CLIENT.isEmpty()) return;
        }
        say("work still queued after 20 ticks");
    }

    /**
     * Waits (at most 10 s each) for async work: the common pool, and the threads CompletableFuture starts per
     * task when the machine has one or two cores (non-daemon threads that were not alive when the host started).
     */
    private void awaitBackground() {
        // Work on the common pool or on new non-daemon threads is awaited before each tick, so
        // async results land deterministically instead of after a variable number of frames.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread() || t.isDaemon() || startThreads.contains(t)) continue;
            try {
                t.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
