// Stand-in for Minecraft (not the real game): a parsed player selector (a name, @s, @p or @a) resolved against the server.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String token;

    /** token: "@s", "@p", "@a" or a player name. */
    public EntitySelector(String token) {
        this.token = token;
    }

    /**
     * Name: the online player of that name (ignoring case). @s: the source's entity if it is a player.
     * @p: the player nearest to the source's entity (the console: the first player). @a: all players.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        List<ServerPlayer> out = new ArrayList<>();
        Entity self = source.m_81373_();
        switch (token) {
            case "@a" -> out.addAll(online);
            case "@s" -> {
                if (self instanceof ServerPlayer sp) out.add(sp);
            }
            case "@p" -> {
                ServerPlayer best = null;
                double bestDist = Double.MAX_VALUE;
                for (ServerPlayer p : online) {
                    double d = self == null ? 0 : self.m_20280_(p);
                    if (best == null || d < bestDist) {
                        best = p;
                        bestDist = d;
                    }
                }
                if (best != null) out.add(best);
            }
            default -> {
                ServerPlayer p = source.m_81377_().m_6846_().m_11255_(token);
                if (p == null) {
                    for (ServerPlayer o : online) {
                        if (o.m_36316_().getName().equalsIgnoreCase(token)) {
                            p = o;
                            break;
                        }
                    }
                }
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    @Override
    public String toString() { return "EntitySelector[" + token + "]"; }
}
