// Makes the identity-server stand-in's term PDF and its PNG pictures (term pages, identity card) from text, with a built-in 5x7 pixel font.
package stubs.identity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Pictures {

    private static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-/@()";
    // Five column bytes per glyph, bit 0 at the top.
    private static final String FONT =
            "3E5149453E" + "00427F4000" + "4261514946" + "2141454B31" + "1814127F10" + "2745454539" + "3C4A494930"
          + "0171090503" + "3649494936" + "064949291E" + "7E1111117E" + "7F49494936" + "3E41414122" + "7F4141221C"
          + "7F49494941" + "7F09090901" + "3E4149497A" + "7F0808087F" + "00417F4100" + "2040413F01" + "7F08142241"
          + "7F40404040" + "7F020C027F" + "7F0408107F" + "3E4141413E" + "7F09090906" + "3E4151215E" + "7F09192946"
          + "4649494931" + "01017F0101" + "3F4040403F" + "1F2040201F" + "3F4038403F" + "6314081463" + "0708700807"
          + "6151494543" + "0060600000" + "0050300000" + "0036360000" + "0808080808" + "2010080402" + "324979413E"
          + "001C224100" + "0041221C00";

    private Pictures() {
    }

    /** Wraps each paragraph at the given width in characters. */
    static List<String> wrap(List<String> paragraphs, int width) {
        List<String> lines = new ArrayList<>();
        for (String p : paragraphs) {
            StringBuilder line = new StringBuilder();
            for (String word : p.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** A PDF with one page per entry, each line set in Helvetica 11 pt. */
    static byte[] pdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 56 790 Td\n");
            for (String line : pages.get(i)) {
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Draws the lines in capitals at the given scale on a plain background. */
    static byte[] textPng(List<String> lines, int width, int height, int scale, int background, int ink) {
        int[] rgb = new int[width * height];
        java.util.Arrays.fill(rgb, background);
        int y = 4 * scale;
        for (String line : lines) {
            String text = Normalizer.normalize(line, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
            int x = 4 * scale;
            for (char c : text.toCharArray()) {
                int g = GLYPHS.indexOf(c);
                for (int col = 0; g >= 0 && col < 5; col++) {
                    int bits = Integer.parseInt(FONT.substring(g * 10 + col * 2, g * 10 + col * 2 + 2), 16);
                    for (int row = 0; row < 7; row++) {
                        if ((bits >> row & 1) == 0) continue;
                        for (int dy = 0; dy < scale; dy++) {
                            for (int dx = 0; dx < scale; dx++) {
                                int px = x + col * scale + dx, py = y + row * scale + dy;
                                if (px < width && py < height) rgb[py * width + px] = ink;
                            }
                        }
                    }
                }
                x += 6 * scale;
            }
            y += 10 * scale;
        }
        return png(width, height, rgb);
    }

    /** Encodes 0xRRGGBB pixels as an 8-bit RGB PNG. */
    static byte[] png(int width, int height, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        int p = rgb[y * width + x];
                        z.write(p >> 16 & 0xff);
                        z.write(p >> 8 & 0xff);
                        z.write(p & 0xff);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
