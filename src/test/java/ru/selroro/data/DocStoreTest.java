/*
 * Checks the world registry's rules by saving a store into a fresh tag and loading it back, a
 * round trip shared through reload. The cases cover hmac and secCode results surviving the round
 * trip, records keeping earlier hashes, id counters that keep rising across saves even after
 * entries are removed, and image bytes kept as files under the world folder. File access goes
 * through a MinecraftServer built on a temporary path.
 */
package ru.selroro.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;

/** Rules of the world registry: keys, hash history, ids and image files. */
class DocStoreTest {

    private static DocStore reload(DocStore s) {
        // The store is written into an empty CompoundTag and loaded from the returned tag, so only
        // what the save writes survives.
        return DocStore.load(s.m_7176_(new CompoundTag()));
    }

    @Test
    void hmacSurvivesSaveAndLoadButDiffersBetweenWorlds() {
        DocStore s = new DocStore();
        String h = s.hmac("DOC;1;text");
        DocStore again = reload(s);
        assertEquals(h, again.hmac("DOC;1;text"));
        assertEquals(s.secCode("id-1"), again.secCode("id-1"));
        // The security code is 8 to 12 upper-case hex digits.
        assertTrue(s.secCode("id-1").matches("[0-9A-F]{8,12}"));
        // A new store gives the same text a different hmac, so each world hashes with its own key.
        assertNotEquals(h, new DocStore().hmac("DOC;1;text"));
    }

    @Test
    void liveObjectsAreSavedAndLoadedInOrder() {
        DocStore s = new DocStore();
        StampModel a = new StampModel();
        a.id = "S0002";
        s.stamps.put(a.id, a);
        StampModel b = new StampModel();
        b.id = "S0001";
        s.stamps.put(b.id, b);
        a.approved = true;                      // changed after put, as the services do
        PassportTemplate t = new PassportTemplate();
        t.id = "T0001";
        s.templates.put(t.id, t);
        t.name = "Образец";
        DocStore.Rec r = new DocStore.Rec();
        s.docs.put("d", r);
        // Fields set after put must still be saved, so the maps must hold the objects themselves
        // rather than copies taken at put.
        r.revoked = true;
        r.time = 1234567890123L;
        DocStore.AssetRec as = new DocStore.AssetRec();
        as.kind = "photo";
        s.assets.put("A0001", as);

        DocStore back = reload(s);
        // Keys come back in insertion order, S0002 before S0001, not sorted by id.
        assertEquals(List.of("S0002", "S0001"), List.copyOf(back.stamps.keySet()));
        assertTrue(back.stamps.get("S0002").approved);
        assertEquals("Образец", back.templates.get("T0001").name);
        assertTrue(back.docs.get("d").revoked);
        assertEquals(1234567890123L, back.docs.get("d").time);
        assertEquals("photo", back.assets.get("A0001").kind);
    }

    @Test
    void rehashKeepsEarlierHashesAsOld() {
        DocStore s = new DocStore();
        DocStore.Rec r = new DocStore.Rec();
        r.hash = "a";
        // Each rehash moves the current hash into the old list. After b and c the current hash is
        // c, and both a and b count as old.
        r.rehash("b");
        r.rehash("c");
        s.passes.put("p", r);
        DocStore.Rec back = reload(s).passes.get("p");
        assertEquals("c", back.hash);
        assertTrue(back.isOld("a") && back.isOld("b"));
        assertFalse(back.isOld("c"));
    }

    @Test
    void idsAreNeverReusedAfterSaveAndLoad() {
        DocStore s = new DocStore();
        Set<String> seen = new HashSet<>();
        String stamp = s.nextStampId();
        s.stamps.put(stamp, new StampModel());
        seen.add(stamp);
        seen.add(s.nextTemplateId());
        seen.add(s.nextAssetId());
        long serial = s.nextSerial();
        s.stamps.remove(stamp);                 // deleted: its id must still not come back
        DocStore t = reload(s);
        for (int i = 0; i < 3; i++) {
            for (String id : new String[]{t.nextStampId(), t.nextTemplateId(), t.nextAssetId()}) {
                // Every id must be 1 to 24 characters from upper-case letters, digits and _.+-.
                // All nine drawn after the reload must differ from those drawn before and from
                // each other.
                assertTrue(id.matches("[0-9A-Z_.+-]{1,24}"), id);
                assertTrue(seen.add(id), id);
            }
        }
        // The serial counter must also continue past the value handed out before the save.
        assertTrue(t.nextSerial() > serial);
    }

    @Test
    void safeEqualsIsNullSafe() {
        assertTrue(DocStore.safeEquals("ab", "ab"));
        assertFalse(DocStore.safeEquals("ab", "ac"));
        assertFalse(DocStore.safeEquals(null, "ab"));
        // Two nulls do not count as equal, so a missing stored value never matches a missing
        // input.
        assertFalse(DocStore.safeEquals(null, null));
    }

    @Test
    void imagesAreFilesInTheWorldFolder(@TempDir Path world) throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        byte[] png = {1, 2, 3};
        DocStore.saveStampImage(server, "S0001", png);
        DocStore.saveAsset(server, "A0001", png);
        // Stamp images live under signedsealed/stamps in the world folder, named by id with a .png
        // suffix.
        assertTrue(Files.exists(world.resolve("signedsealed/stamps/S0001.png")));
        assertArrayEquals(png, DocStore.loadStampImage(server, "S0001"));
        assertArrayEquals(png, DocStore.loadAsset(server, "A0001"));
        DocStore.deleteStampImage(server, "S0001");
        // Deleting a file that is already gone raises nothing.
        DocStore.deleteStampImage(server, "S0001");
        // A missing file, whether deleted or never saved like A0404, loads as an empty array
        // rather than null.
        assertEquals(0, DocStore.loadStampImage(server, "S0001").length);
        assertEquals(0, DocStore.loadAsset(server, "A0404").length);
    }
}
