/*
 * Caches stamp definitions and their images on the client, filled from server replies. def returns
 * the cached definition and sends at most one StampRequest per id. image only reads the map and
 * never sends a request, so an image appears only after a def call has led to a reply. put stores
 * that reply, and version rises on put and clear.
 */
package ru.selroro.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import ru.selroro.L;
import ru.selroro.client.render.DocRenderer;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/** Клиентский кеш определений печатей и их изображений (с сервера по запросу). */
public final class StampCache implements DocRenderer.StampSource {

    public static final StampCache INSTANCE = new StampCache();
    public static volatile int version = 0;

    private final Map<String, StampModel> defs = new HashMap<>();
    private final Map<String, BufferedImage> images = new HashMap<>();
    private final Set<String> requested = new HashSet<>();

    private StampCache() {}

    @Override
    public StampModel def(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        StampModel m = defs.get(id);
        // Entries in requested are removed only by clear, so a reply that leaves defs empty for an
        // id still blocks a second request for it.
        if (m == null && requested.add(id)) {
            Net.sendToServer(new Packets.StampRequest(id));
        }
        return m;
    }

    @Override
    public BufferedImage image(String id) {
        // Sends no request; returns null until put has stored a decoded PNG for this id.
        return images.get(id);
    }

    /** Получает ответ сервера по печати: определение и PNG (или отметку «не существует»). */
    public void put(String id, boolean exists, StampModel m, byte[] png) {
        // An unknown id gets a placeholder definition stored under that id, so def returns it from
        // then on and never asks again; the id gets no image.
        if (!exists) {
            StampModel t = new StampModel();
            t.id = id;
            t.org = L.t("неизвестная печать");
            t.top = L.t("ПЕЧАТЬ НЕ НАЙДЕНА");
            t.color = 0x777777;
            t.approved = false;
            defs.put(id, t);
        } else {
            defs.put(id, m);
            // A missing, empty or undecodable PNG leaves the definition stored without an image; a
            // decoding failure is dropped silently.
            if (png != null && png.length > 0) {
                try {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
                    if (img != null) {
                        images.put(id, img);
                    }
                } catch (IOException ignored) {
                }
            }
        }
        version++;
    }

    /**
     * Clearing requested lets def ask the server again for every id.
     */
    public void clear() {
        defs.clear();
        images.clear();
        requested.clear();
        version++;
    }
}
