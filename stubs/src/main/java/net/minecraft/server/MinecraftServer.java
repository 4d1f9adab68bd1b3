// Stand-in for Minecraft (not the real game): the integrated server: world folder, overworld, players, ops, commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /** Operators: UUID → op level, kept in <world>/ops.txt as "uuid level" lines. */
    private final Map<UUID, Integer> ops = new TreeMap<>();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.worldDir);
            Path f = opsFile();
            if (Files.exists(f)) {
                for (String line : Files.readAllLines(f)) {
                    String[] p = line.trim().split("\\s+");
                    if (p.length == 2) ops.put(UUID.fromString(p[0]), Integer.parseInt(p[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.overworld = new ServerLevel(this.worldDir);
    }

    private Path opsFile() {
        return worldDir.resolve("ops.txt");
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    /** Sets a player's op level (0 removes them from the op list) and saves the list. */
    public void setOp(UUID player, int level) {
        if (level > 0) ops.put(player, level); else ops.remove(player);
        saveOps();
    }

    public int opLevel(UUID player) {
        return ops.getOrDefault(player, 0);
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    /** The server console as a command source (no entity, passes every permission check). */
    public CommandSourceStack createConsoleSource() {
        return new CommandSourceStack(this, null, "Server");
    }

    /** Writes the dirty saved data, the players' inventories and the op list. */
    public void saveAll() {
        overworld.m_8895_().m_78151_();
        playerList.saveAll();
        saveOps();
    }

    private void saveOps() {
        StringBuilder sb = new StringBuilder();
        ops.forEach((id, lvl) -> sb.append(id).append(' ').append(lvl).append('\n'));
        try {
            Files.writeString(opsFile(), sb);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
