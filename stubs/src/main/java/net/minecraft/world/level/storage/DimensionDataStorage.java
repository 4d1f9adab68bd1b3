// Stand-in for Minecraft (not the real game): named SavedData kept in <world>/data/<name>.dat (gzip NBT).
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOG = LogUtils.getLogger();
    private final Path dataDir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    private Path file(String name) {
        return dataDir.resolve(name + ".dat");
    }

    /** computeIfAbsent: one instance per name; loaded from its file the first time if the file exists. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        T data = null;
        Path f = file(name);
        if (Files.exists(f)) {
            try {
                data = load.apply(NbtIo.readCompressed(f.toFile()).m_128469_("data"));
            } catch (IOException | RuntimeException e) {
                LOG.error("Error loading saved data: {}", name, e);
            }
        }
        if (data == null) data = create.get();
        cache.put(name, data);
        return data;
    }

    /** save: writes every dirty data and clears its flag. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            CompoundTag root = new CompoundTag();
            // Writes no DataVersion next to data, which Minecraft adds.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(dataDir);
                Path tmp = dataDir.resolve(name + ".dat.tmp");
                NbtIo.writeCompressed(root, tmp.toFile());
                Files.move(tmp, file(name), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Throws, unlike Minecraft, which logs the failure and goes on with the next data.
                throw new UncheckedIOException("could not save " + file(name), e);
            }
            data.m_77760_(false);
        });
    }
}
