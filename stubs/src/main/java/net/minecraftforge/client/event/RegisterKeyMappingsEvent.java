// Stand-in for Forge (not the real game): collects the key mappings mods register on the MOD bus.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keys = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping key) {
        keys.add(key);
        key.standinMarkRegistered();
    }

    public List<KeyMapping> keys() {
        return Collections.unmodifiableList(keys);
    }
}
