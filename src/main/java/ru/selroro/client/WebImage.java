/*
 * Loads a BufferedImage from an http or https URL or from a local file, off the calling thread.
 * load trims the input and runs loadSync asynchronously, and reason turns the resulting failure
 * into a message. loadSync strips surrounding quotes and sends http and https input to fetch. Any
 * other input is treated as a path or a file: URI. Both routes cap the bytes at MAX_BYTES and end
 * in decode, which rejects unknown formats and images over 36,000,000 pixels. fetch follows
 * redirects itself, checking the scheme and host again on each hop.
 */
package ru.selroro.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ru.selroro.L;

/** Загрузка изображения по http(s) или из локального файла (PNG/JPG/GIF/BMP). */
public final class WebImage {

    /** Предел размера ответа/файла: ~6 МБ. */
    public static final int MAX_BYTES = 6_000_000;
    /**
     * Allows up to 4 redirects, so one load makes at most 5 requests.
     */
    private static final int MAX_REDIRECTS = 4;

    private WebImage() {
    }

    /** Асинхронно загружает изображение по URL или пути к файлу. */
    public static CompletableFuture<BufferedImage> load(String input) {
        // supplyAsync without an executor runs on ForkJoinPool.commonPool. A null input becomes
        // "", so loadSync reports its "enter a link or path" error instead of failing on null.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadSync(input == null ? "" : input.trim());
            } catch (IOException e) {
                // The lambda cannot throw the checked IOException, so it is wrapped and the future
                // completes exceptionally with it as cause.
                throw new CompletionException(e);
            }
        });
    }

    /** Читаемое описание ошибки из исключения CompletableFuture. */
    public static String reason(Throwable t) {
        Throwable c = t;
        // Unwraps nested CompletionException layers and stops at one that has no cause.
        while (c instanceof CompletionException && c.getCause() != null) {
            c = c.getCause();
        }
        String m = c.getMessage();
        return m == null || m.isBlank() ? L.t("не удалось загрузить изображение") : m;
    }

    static BufferedImage loadSync(String in) throws IOException {
        // Strips one pair of enclosing quotes, so "C:\a.png" in quotes becomes C:\a.png. A lone
        // quote character has length 1 and is left unchanged.
        if (in.length() >= 2 && in.startsWith("\"") && in.endsWith("\"")) {
            in = in.substring(1, in.length() - 1);
        }
        if (in.isEmpty()) {
            throw new IOException(L.t("Укажите ссылку или путь к файлу"));
        }
        // The lowercased copy is used only for the prefix tests; fetch and the path code receive
        // the input with its original case.
        String low = in.toLowerCase();
        if (low.startsWith("http://") || low.startsWith("https://")) {
            return fetch(in);
        }
        if (low.startsWith("file:")) {
            in = Path.of(URI.create(in)).toString();
        }
        Path p = Path.of(in);
        // Directories and absent paths are rejected, and the message shows only the file name.
        if (!Files.isRegularFile(p)) {
            throw new IOException(L.t("Файл не найден: ") + p.getFileName());
        }
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (Files.size(p) > MAX_BYTES) {
            throw new IOException(L.t("Файл больше 6 МБ"));
        }
        return decode(Files.readAllBytes(p));
    }

    private static BufferedImage fetch(String url) throws IOException {
        // With Redirect.NEVER every hop comes back to this loop, so each new target passes the
        // scheme and host checks below.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        String cur = url;
        // i runs from 0 to 4, five requests in all; if the fifth response is still a redirect, the
        // loop ends and the "too many redirects" error is thrown.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            URI uri;
            try {
                uri = URI.create(cur);
            } catch (IllegalArgumentException e) {
                throw new IOException(L.t("Некорректная ссылка"));
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IOException(L.t("Разрешены только http и https"));
            }
            // getHost is null for URIs with no authority, which checkHost rejects.
            checkHost(uri.getHost());
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(12))
                    .header("User-Agent", "SelroRo-Mod/1.0")
                    .header("Accept", "image/png,image/jpeg,image/gif,image/*;q=0.8")
                    .GET().build();
            HttpResponse<InputStream> resp;
            try {
                resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting the interruption as an IOException.
                Thread.currentThread().interrupt();
                throw new IOException(L.t("Загрузка прервана"));
            }
            int code = resp.statusCode();
            if (code >= 300 && code < 400) {
                String loc = resp.headers().firstValue("Location").orElse("");
                if (loc.isEmpty()) {
                    throw new IOException(L.t("Перенаправление без адреса"));
                }
                // Location may be relative; resolving it against the current URI keeps the current
                // scheme and host for a value such as /img.png.
                cur = uri.resolve(loc).toString();
                // The unread body is closed before the next hop.
                resp.body().close();
                continue;
            }
            // Only 200 is accepted; any other status outside 3xx, including 204, is an error.
            if (code != 200) {
                resp.body().close();
                throw new IOException(L.t("Сервер ответил кодом ") + code);
            }
            try (InputStream body = resp.body()) {
                return decode(readLimited(body));
            }
        }
        throw new IOException(L.t("Слишком много перенаправлений"));
    }

    /** Не пускаем наружу запросы в локальную сеть/на loopback (защита от SSRF). */
    private static void checkHost(String host) throws IOException {
        if (host == null || host.isEmpty()) {
            throw new IOException(L.t("В ссылке нет адреса сайта"));
        }
        // Every resolved address is checked, and a single local one rejects the host. An
        // unresolvable host throws UnknownHostException, which is an IOException.
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()
                    || addr.isLinkLocalAddress() || addr.isSiteLocalAddress()
                    || addr.isMulticastAddress()) {
                throw new IOException(L.t("Адреса из локальной сети запрещены"));
            }
        }
    }

    private static byte[] readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The limit is checked after each chunk, so at most MAX_BYTES + 16384 bytes are
            // buffered before the error.
            if (out.size() > MAX_BYTES) {
                throw new IOException(L.t("Изображение больше 6 МБ"));
            }
        }
        return out.toByteArray();
    }

    /**
     * ImageIO finds no reader, rather than throwing, for unknown formats.
     */
    private static BufferedImage decode(byte[] bytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // Readers are chosen by sniffing the stream header, not by file extension or
            // Content-Type.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException(L.t("Это не изображение или формат не поддерживается (нужен PNG, JPG, GIF или BMP)"));
            }
            ImageReader r = readers.next();
            try {
                // The stream is seek-forward-only and metadata is ignored, because only the size
                // and the first frame are needed.
                r.setInput(in, true, true);
                // The size is read from the header, so an oversized image is refused before its
                // raster is allocated. Multiplied in long to avoid int overflow: 50000 × 50000
                // would wrap. 6000 × 6000 = 36,000,000 is still accepted.
                if ((long) r.getWidth(0) * r.getHeight(0) > 36_000_000L) {
                    throw new IOException(L.t("Слишком большое разрешение"));
                }
                // Only frame 0 is decoded; for an animated GIF that is the first frame.
                return r.read(0);
            } finally {
                // Frees the reader's resources on both success and failure.
                r.dispose();
            }
        }
    }
}
