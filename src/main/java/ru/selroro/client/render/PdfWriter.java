package ru.selroro.client.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Minimal PDF writer: one A4 page holding one raster image, using only the JDK. The image is
 * stored losslessly as 8-bit DeviceRGB, compressed with Flate and PNG row predictors, so small
 * text and security patterns stay sharp.
 */
public final class PdfWriter {
    private PdfWriter() {}

    /** A4 in points (1/72 inch). */
    private static final String PAGE_W = "595.28";
    private static final String PAGE_H = "841.89";

    /**
     * Returns the bytes of a complete one-page PDF with img stretched over the whole A4 page.
     * Transparent pixels are laid on white, because the image is stored without alpha.
     */
    public static byte[] singlePage(BufferedImage img) throws IOException {
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
            throw new IOException("PdfWriter: no image");
        }
        int w = img.getWidth(), h = img.getHeight();
        byte[] data = deflate(predicted(img));

        Out out = new Out();
        // Второй строкой — байты > 127, чтобы программы считали файл двоичным.
        out.ascii("%PDF-1.4\n");
        out.raw(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});

        out.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        out.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        out.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "]"
                + " /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>");
        out.stream(4, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode"
                + " /DecodeParms << /Predictor 15 /Colors 3 /BitsPerComponent 8 /Columns " + w + " >>", data);
        // The image space is the unit square, so the matrix scales it to the page size.
        byte[] content = ("q " + PAGE_W + " 0 0 " + PAGE_H + " 0 0 cm /Im0 Do Q\n")
                .getBytes(StandardCharsets.US_ASCII);
        out.stream(5, "<<", content);
        out.object(6, "<< /Producer (Signed & Sealed) >>");

        // Таблица ссылок: каждая запись ровно 20 байт.
        int xref = out.size();
        int n = out.offsets.size();
        StringBuilder sb = new StringBuilder();
        sb.append("xref\n0 ").append(n + 1).append('\n');
        sb.append("0000000000 65535 f \n");
        for (int off : out.offsets) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(n + 1).append(" /Root 1 0 R /Info 6 0 R >>\n");
        sb.append("startxref\n").append(xref).append("\n%%EOF\n");
        out.ascii(sb.toString());
        return out.toByteArray();
    }

    /**
     * RGB rows, each prefixed with its PNG filter byte. Every row gets whichever of None, Sub, Up
     * or Paeth gives the smallest sum of absolute values, the usual PNG heuristic.
     */
    private static byte[] predicted(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int stride = w * 3;
        byte[] out = new byte[h * (stride + 1)];
        byte[] prev = new byte[stride];
        byte[] cur = new byte[stride];
        byte[][] cand = new byte[4][stride];
        int[] argb = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, argb, 0, w);
            for (int x = 0; x < w; x++) {
                int p = argb[x];
                int a = p >>> 24;
                // На белом фоне: прозрачное становится бумагой, а не чёрным.
                cur[x * 3] = (byte) over((p >> 16) & 0xFF, a);
                cur[x * 3 + 1] = (byte) over((p >> 8) & 0xFF, a);
                cur[x * 3 + 2] = (byte) over(p & 0xFF, a);
            }
            int best = 0;
            long bestSum = Long.MAX_VALUE;
            for (int f = 0; f < 4; f++) {
                long sum = 0;
                byte[] c = cand[f];
                for (int i = 0; i < stride; i++) {
                    int left = i >= 3 ? cur[i - 3] & 0xFF : 0;
                    int up = prev[i] & 0xFF;
                    int upLeft = i >= 3 ? prev[i - 3] & 0xFF : 0;
                    int pred = switch (f) {
                        case 1 -> left;
                        case 2 -> up;
                        case 3 -> paeth(left, up, upLeft);
                        default -> 0;
                    };
                    c[i] = (byte) ((cur[i] & 0xFF) - pred);
                    sum += Math.abs((int) c[i]);
                }
                if (sum < bestSum) { bestSum = sum; best = f; }
            }
            int base = y * (stride + 1);
            // Filter numbers in the PNG spec: 0 None, 1 Sub, 2 Up, 4 Paeth.
            out[base] = (byte) (best == 3 ? 4 : best);
            System.arraycopy(cand[best], 0, out, base + 1, stride);
            byte[] t = prev; prev = cur; cur = t;
        }
        return out;
    }

    private static int over(int c, int a) {
        return (c * a + 255 * (255 - a) + 127) / 255;
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) return a;
        return pb <= pc ? b : c;
    }

    private static byte[] deflate(byte[] in) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            d.setInput(in);
            d.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, in.length / 4));
            byte[] buf = new byte[65536];
            while (!d.finished()) {
                int n = d.deflate(buf);
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            d.end();
        }
    }

    /** The file being built, with the byte offset of every object for the xref table. */
    private static final class Out extends ByteArrayOutputStream {
        final List<Integer> offsets = new ArrayList<>();

        void ascii(String s) {
            raw(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        void raw(byte[] b) {
            write(b, 0, b.length);
        }

        /** Objects must be written in number order, starting at 1. */
        void object(int num, String body) {
            offsets.add(size());
            ascii(num + " 0 obj\n" + body + "\nendobj\n");
        }

        /** dict is an open dictionary ("<< ..."); the /Length and the closing ">>" are added here. */
        void stream(int num, String dict, byte[] data) {
            offsets.add(size());
            ascii(num + " 0 obj\n" + dict + " /Length " + data.length + " >>\nstream\n");
            raw(data);
            ascii("\nendstream\nendobj\n");
        }
    }
}
