// Stand-in for Minecraft (not the real game): the logged-in players (the host adds and removes them) and their saved inventories.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** Removes the player and saves their inventory. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayerByName (case-insensitive) */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    // ---- player data: <world>/playerdata/<uuid>.dat {Inventory: [{Slot, id, Count, tag}], SelectedItemSlot} ----

    private Path file(UUID id) {
        return server.m_129843_(new LevelResource("playerdata")).resolve(id + ".dat");
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    /**
     * Saves only the inventory and selected slot, whereas Minecraft writes the whole player
     * entity.
     */
    public void save(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        ListTag slots = new ListTag();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            // Stores the raw index 0..40, whereas Minecraft saves armour as slots 100..103 and the
            // offhand as 150.
            t.m_128344_("Slot", (byte) i);
            t.m_128359_("id", s.m_41720_().getId().toString());
            t.m_128405_("Count", s.m_41613_());
            if (s.m_41782_()) t.m_128365_("tag", s.m_41783_().m_6426_());
            slots.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Inventory", slots);
        root.m_128405_("SelectedItemSlot", inv.f_35977_);
        try {
            Path f = file(player.m_20148_());
            Files.createDirectories(f.getParent());
            // Writes the file in place, whereas Minecraft writes a temporary file and then swaps
            // it in.
            NbtIo.writeCompressed(root, f.toFile());
        } catch (IOException e) {
            // Throws, unlike Minecraft, which logs a warning when player data can't be saved.
            throw new UncheckedIOException(e);
        }
    }

    /** The saved inventory of a player, or a new empty one. */
    public Inventory loadInventory(UUID id) {
        Inventory inv = new Inventory();
        Path f = file(id);
        if (!Files.exists(f)) return inv;
        try {
            CompoundTag root = NbtIo.readCompressed(f.toFile());
            ListTag slots = root.m_128437_("Inventory", 10);
            for (int i = 0; i < slots.size(); i++) {
                CompoundTag t = slots.m_128728_(i);
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(t.m_128461_("id")));
                if (item == null) continue;
                ItemStack s = new ItemStack(item, t.m_128451_("Count"));
                if (t.m_128441_("tag")) s.m_41751_(t.m_128469_("tag"));
                inv.m_6836_(t.m_128445_("Slot") & 0xFF, s);
            }
            inv.f_35977_ = root.m_128451_("SelectedItemSlot");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return inv;
    }
}
