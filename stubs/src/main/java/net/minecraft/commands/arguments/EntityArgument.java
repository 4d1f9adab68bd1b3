// Stand-in for Minecraft (not the real game): the player argument (one player or several) by name, @s, @p or @a.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    static final String ONLY_ONE = "Only one player is allowed, but the provided selector allows more than one";
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** player(): exactly one player. */
    public static EntityArgument m_91466_() { return new EntityArgument(true); }

    /** players(): one or more players. */
    public static EntityArgument m_91470_() { return new EntityArgument(false); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (found.size() > 1) throw new CommandSyntaxException(ONLY_ONE);
        return found.get(0);
    }

    /** getPlayers */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readWord();
        // Only @s, @p and @a are accepted, with no bracketed arguments; the game's selector parser
        // also takes @r and @e and filters such as [limit=1].
        if (token.startsWith("@")) {
            if (!token.equals("@s") && !token.equals("@p") && !token.equals("@a")) {
                reader.setCursor(start);
                throw reader.error("Unknown selector type '" + token + "'");
            }
            if (single && token.equals("@a")) {
                reader.setCursor(start);
                throw reader.error(ONLY_ONE);
            }
        } else if (token.isEmpty() || token.length() > 16) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(token);
    }

    /** Online player names plus @s, @p (and @a when several players are allowed). */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>();
        if (context.getSource() instanceof CommandSourceStack source) {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) names.add(p.m_36316_().getName());
        }
        // Unlike the game, @r and @e are never suggested.
        names.add("@s");
        names.add("@p");
        if (!single) names.add("@a");
        return SharedSuggestionProvider.m_82970_(names, builder);
    }

    @Override
    public String toString() { return single ? "player()" : "players()"; }
}
