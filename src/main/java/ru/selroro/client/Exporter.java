/*
 * Renders a DocModel through DocRenderer with StampCache at a fixed width of 1240 pixels. It
 * writes the result either as a PNG or as a single-page PDF from PdfWriter into a
 * signedsealed_exports folder. File names join the lowercased template name, an optional sanitised
 * number and a yyyyMMdd-HHmmss timestamp. Two exports that reach the same name within one second
 * share one path, so the later one replaces the earlier.
 */
package ru.selroro.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import ru.selroro.L;
import ru.selroro.client.render.DocRenderer;
import ru.selroro.client.render.PdfWriter;
import ru.selroro.model.DocModel;

public final class Exporter {
    private static final int EXPORT_WIDTH = 1240;
    private Exporter() {}

    public static Path exportPng(DocModel d) throws IOException {
        BufferedImage img = DocRenderer.render(d, StampCache.INSTANCE, EXPORT_WIDTH).image();
        Path file = target(d, "png");
        // ImageIO.write returns false when no PNG writer fits the image, so the false result is
        // turned into an IOException.
        if (!ImageIO.write(img, "png", file.toFile())) {
            throw new IOException(L.t("Не удалось записать PNG"));
        }
        return file;
    }

    public static Path exportPdf(DocModel d) throws IOException {
        BufferedImage img = DocRenderer.render(d, StampCache.INSTANCE, EXPORT_WIDTH).image();
        Path file = target(d, "pdf");
        Files.write(file, PdfWriter.singlePage(img));
        return file;
    }

    private static Path target(DocModel d, String ext) throws IOException {
        Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("signedsealed_exports");
        Files.createDirectories(dir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Each character that is not a letter, digit, underscore or hyphen becomes an underscore:
        // "A 12/3" gives "A_12_3". A null number becomes empty, and the "_number" segment is then
        // left out.
        String num = d.number == null ? "" : d.number.replaceAll("[^\\p{L}\\p{N}_-]", "_");
        String name = L.t(d.templateName()).toLowerCase()
                + (num.isEmpty() ? "" : "_" + num) + "_" + stamp + "." + ext;
        return dir.resolve(name);
    }

    /**
     * Uses the same folder and timestamp rules as target, but takes the caller's prefix, sanitised
     * the same way, in place of the template name and number.
     */
    public static Path exportImage(BufferedImage img, String prefix) throws IOException {
        Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("signedsealed_exports");
        Files.createDirectories(dir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        String safe = prefix.replaceAll("[^\\p{L}\\p{N}_-]", "_");
        Path file = dir.resolve(safe + "_" + stamp + ".png");
        if (!ImageIO.write(img, "png", file.toFile()))
            throw new IOException(L.t("Не удалось записать PNG"));
        return file;
    }
}
