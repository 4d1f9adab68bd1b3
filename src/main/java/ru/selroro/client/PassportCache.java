/*
 * Keeps passport templates and decoded images on the client, keyed by id, and fetches absent
 * entries from the server on first use. The lookups template and image return whatever is cached,
 * possibly null, and send at most one request per unknown id. The server's reply comes back
 * through putTemplate or putAsset, which either store the entry or mark the id missing. Each kind
 * of entry has three collections: the stored values, the ids known to be missing, and the ids
 * already requested. The renderer reads images through the Assets interface, and version is raised
 * after every put and clear.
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

import ru.selroro.client.render.PassportRenderer;
import ru.selroro.model.PassportTemplate;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/**
 * Клиентский кеш шаблонов паспортов и их изображений.
 * Запрашивает недостающее у сервера.
 */
public final class PassportCache implements PassportRenderer.Assets {

    public static final PassportCache INSTANCE = new PassportCache();
    /**
     * Raised after every put and clear; volatile makes each written value visible to other
     * threads.
     */
    public static volatile int version = 0;

    private final Map<String, PassportTemplate> templates = new HashMap<>();
    /**
     * Ids the server reported as absent. These are never requested again until clear.
     */
    private final Set<String> missingTemplates = new HashSet<>();
    /**
     * Ids already requested, so a call repeated while the reply is pending sends nothing.
     */
    private final Set<String> requestedTemplates = new HashSet<>();

    private final Map<String, BufferedImage> assets = new HashMap<>();
    private final Set<String> missingAssets = new HashSet<>();
    private final Set<String> requestedAssets = new HashSet<>();

    private PassportCache() {
    }

    public PassportTemplate template(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        PassportTemplate t = templates.get(id);
        // Set.add returns false for a repeat, so calling template("a") twice sends one
        // TemplateRequest, and both calls return null until putTemplate("a", ...) arrives.
        if (t == null && !missingTemplates.contains(id) && requestedTemplates.add(id)) {
            Net.sendToServer(new Packets.TemplateRequest(id));
        }
        return t;
    }

    /**
     * False while a request is still pending; it becomes true only after the server reports the id
     * absent.
     */
    public boolean templateMissing(String id) {
        return missingTemplates.contains(id);
    }

    @Override
    public BufferedImage image(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        BufferedImage img = assets.get(id);
        // Same guard as template: a request is sent only for an id that is not cached, not known
        // missing and not yet requested.
        if (img == null && !missingAssets.contains(id) && requestedAssets.add(id)) {
            Net.sendToServer(new Packets.AssetRequest(id));
        }
        return img;
    }

    public void putTemplate(String id, boolean exists, PassportTemplate t) {
        if (exists) {
            templates.put(id, t);
        } else {
            missingTemplates.add(id);
        }
        version++;
    }

    public void putAsset(String id, boolean exists, byte[] png) {
        // A null, empty or undecodable payload is treated the same as a "not exists" reply.
        if (!exists || png == null || png.length == 0) {
            missingAssets.add(id);
        } else {
            try {
                // ImageIO.read returns null when no installed reader recognises the bytes.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
                if (img != null) {
                    assets.put(id, img);
                } else {
                    missingAssets.add(id);
                }
            } catch (IOException e) {
                missingAssets.add(id);
            }
        }
        version++;
    }

    public void forgetMissing(String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        // Снимает отметку «отсутствует», чтобы изображение можно было запросить снова.
        if (missingAssets.remove(id)) {
            // The requested mark is dropped only for ids that were marked missing, so a
            // still-pending request keeps its guard and image sends no duplicate.
            requestedAssets.remove(id);
        }
    }

    /**
     * Empties all six collections, so any id can be requested again.
     */
    public void clear() {
        templates.clear();
        missingTemplates.clear();
        requestedTemplates.clear();
        assets.clear();
        missingAssets.clear();
        requestedAssets.clear();
        version++;
    }
}
