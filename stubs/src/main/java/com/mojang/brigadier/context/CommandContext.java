// Stand-in for brigadier (not the real library): the source, the input line and the arguments parsed so far.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = new LinkedHashMap<>(arguments);
    }

    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name))
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object value = arguments.get(name);
        // A primitive class such as int.class never matches here, whereas brigadier maps it to its
        // wrapper first.
        if (!clazz.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        return (V) value;
    }
}
