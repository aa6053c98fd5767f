import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the MIDlet's resources into src/main/resources: placeholder pictures (one flat colour
 * each, as large as every region the code cuts from them), the five bitmap fonts drawn from a
 * machine font, silent sounds, and the language tables from tools/lang/*.txt.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * The path is relative to the working folder, hence running from the project folder.
     */
    static final File OUT = new File("src/main/resources");

    /** name, width, height */
    static final Object[][] PICTURES = {
        {"logo", 100, 50}, {"tableL", 176, 177}, {"tableR", 176, 177}, {"cards", 240, 46}, {"chips", 60, 74},
        {"panels", 71, 26}, {"player_panel", 176, 43}, {"showdown_panel", 176, 10}, {"stage_panel", 165, 18},
        {"stage_divider", 24, 14}, {"stage_card", 30, 26}, {"ingame_menu", 120, 17}, {"ghost_cards", 131, 21},
        {"fe_logo", 120, 60}, {"fe_card", 10, 14}, {"trophey_icon", 10, 14}, {"fe_backcards", 55, 35},
        {"fe_numbers", 100, 5}, {"fe_suits", 44, 11},
        {"fe_AD", 25, 35}, {"fe_JC", 25, 35}, {"fe_KH", 25, 35}, {"fe_KD", 25, 35}, {"fe_AC", 25, 35}, {"fe_AS", 25, 35},
        {"chip2", 25, 35}, {"chip1", 25, 35}, {"chip6", 25, 35}, {"chip4", 25, 35}, {"chip5", 25, 35}, {"chip3", 25, 35},
        {"cash3", 25, 35}, {"cash4", 25, 35}, {"cash6", 25, 35}, {"cash1", 25, 35}, {"cash2", 25, 35}, {"cash5", 25, 35},
        {"tabr", 60, 40}, {"tabb", 60, 40}, {"taby", 60, 40}, {"trophey", 60, 80}, {"arrows", 46, 7},
        {"mf0", 100, 60}, {"casino", 150, 42}};

    /** name, colour, point size: large white, large red, small white, small red, small blue */
    static final Object[][] FONTS = {
        {"fntlw", 0xffffff, 12}, {"fntlr", 0xff4040, 12}, {"fntsw", 0xffffff, 10}, {"fntsr", 0xff4040, 10},
        {"fntsb", 0x60a0ff, 10}};

    static final String[] SOUNDS = {"menu", "card", "chips", "betcall", "folds", "panel", "reveal", "markerin",
        "markerout", "shuffle", "cardsbelive"};

    static final String[] LOCALES = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", "cs-CZ"};

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        for (int i = 0; i < PICTURES.length; i++) {
            // dark, well apart hues, so that the layouts can be told apart and light text reads
            Color c = Color.getHSBColor(i * 0.381966f % 1f, 0.6f, 0.35f + i % 3 * 0.1f);
            BufferedImage image = new BufferedImage((Integer) PICTURES[i][1], (Integer) PICTURES[i][2],
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ImageIO.write(image, "png", new File(OUT, PICTURES[i][0] + ".png"));
        }
        for (Object[] font : FONTS) {
            makeFont((String) font[0], (Integer) font[1], (Integer) font[2]);
        }
        for (String sound : SOUNDS) {
            write(sound + ".wav", silence());
        }
        // a format 0 MIDI file whose one track holds only its end
        write("open.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
        for (String locale : LOCALES) {
            makeLanguage(locale);
        }
    }

    /**
     * Glyphs 32..255 in rows of a sheet at most 256 wide; the .fnt holds firstChar, lastChar,
     * lineHeight, ascent, descent (shorts), 6 unused bytes, then 8 bytes a glyph: y (short), x,
     * height, width, y offset, x offset, flags. Width is the advance plus one.
     */
    static void makeFont(String name, int rgb, int size) throws IOException {
        // Only sizes above 10 are bold, so the two 12-point fonts are bold and the 10-point ones
        // plain.
        Font font = new Font("DejaVu Sans", size > 10 ? Font.BOLD : Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // The drawing ascent is one less than the machine font's. The row height is ascent plus
        // descent.
        int ascent = metrics.getAscent() - 1;
        int descent = metrics.getDescent();
        int height = ascent + descent;
        int[] xs = new int[224];
        int[] ys = new int[224];
        int[] widths = new int[224];
        int x = 0;
        int y = 0;
        for (int c = 32; c < 256; c++) {
            // Characters 127 to 159 get width 0, so nothing is drawn and they take no sheet space.
            // They still get a record, so each record stays at index c - 32.
            boolean drawable = c < 127 || c >= 160;
            int w = drawable ? metrics.charWidth((char) c) + 1 : 0;
            // Wrapping before x + w passes 256 keeps every glyph inside the 256-wide sheet, so its
            // x fits the byte written below.
            if (x + w > 256) {
                x = 0;
                y += height;
            }
            xs[c - 32] = x;
            ys[c - 32] = y;
            widths[c - 32] = w;
            x += w;
        }
        // The last row starts at y, so the sheet is one row taller than that.
        BufferedImage sheet = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        // With antialiasing off, every glyph pixel stays in the one font colour.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(rgb));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is 16 bytes: five shorts and six zero bytes. Then come 224 records of 8
        // bytes, 1792 in all.
        out.writeShort(32);
        out.writeShort(255);
        out.writeShort(height);
        out.writeShort(ascent);
        out.writeShort(descent);
        out.write(new byte[6]);
        for (int c = 32; c < 256; c++) {
            int i = c - 32;
            if (widths[i] > 0) {
                // The clip stops a glyph overhanging into its neighbours' cells.
                g.setClip(xs[i], ys[i], widths[i], height);
                g.drawString(String.valueOf((char) c), xs[i], ys[i] + ascent);
            }
            out.writeShort(ys[i]);
            out.writeByte(xs[i]);
            out.writeByte(height);
            out.writeByte(widths[i]);
            // Every glyph's y offset is the ascent, and its x offset and flags are 0.
            out.writeByte(ascent);
            out.writeByte(0);
            out.writeByte(0);
        }
        g.dispose();
        ImageIO.write(sheet, "png", new File(OUT, name + ".png"));
        write(name + ".fnt", bytes.toByteArray());
    }

    /** A tenth of a second of 8 kHz, 8-bit mono PCM silence. */
    static byte[] silence() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 800 samples at 8000 a second make the tenth of a second.
        int samples = 800;
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file less its first 8 bytes: 36 more header bytes plus the data.
        writeLittle(bytes, 36 + samples, 4);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittle(bytes, 16, 4);
        // PCM, mono, 8000 Hz, 8000 bytes a second, 1-byte blocks, 8 bits.
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 8000, 4);
        writeLittle(bytes, 8000, 4);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 8, 2);
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLittle(bytes, samples, 4);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit PCM is silent at its midpoint, 0x80.
            bytes.write(0x80);
        }
        return bytes.toByteArray();
    }

    static void writeLittle(ByteArrayOutputStream out, int value, int count) {
        for (int i = 0; i < count; i++) {
            // Lowest byte first, so 836 (0x344) in 4 bytes becomes 0x44 0x03 0x00 0x00.
            out.write(value >> 8 * i & 0xff);
        }
    }

    /**
     * tools/lang/LOCALE.txt holds one line per id, 10 to 224: the id, a space, the text ("\n"
     * breaks a line). The table is an int N, the bytes that follow; an int per id, r, such that
     * the id's record starts r bytes after the int's end; a record is two unread bytes and the
     * text as writeUTF writes it.
     */
    static void makeLanguage(String locale) throws IOException {
        List<String> lines = Files.readAllLines(new File("tools/lang/" + locale + ".txt").toPath(), StandardCharsets.UTF_8);
        // 215 texts, for ids 10 to 224.
        String[] texts = new String[215];
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            // A non-numeric id throws NumberFormatException, and one outside 10..224 throws
            // ArrayIndexOutOfBoundsException. A line without a space gives an empty text.
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            String text = space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n");
            for (char ch : text.toCharArray()) {
                // Only characters the fonts cover, 32 to 255, pass, plus the line break.
                if (ch > 255 || ch < 32 && ch != '\n') {
                    throw new IOException(locale + " " + id + ": character " + (int) ch);
                }
            }
            if (texts[id - 10] != null) {
                throw new IOException(locale + " " + id + " twice");
            }
            texts[id - 10] = text;
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream recordOut = new DataOutputStream(records);
        int[] starts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] == null) {
                throw new IOException(locale + " " + (i + 10) + " missing");
            }
            // Offsets count from the end of N. The 215 ints, 860 bytes, come before the records.
            starts[i] = texts.length * 4 + records.size();
            recordOut.writeShort(0);
            // writeUTF writes a 2-byte length and then modified UTF-8, so characters 128 to 255
            // take two bytes each.
            recordOut.writeUTF(texts[i]);
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeInt(texts.length * 4 + records.size());
        for (int i = 0; i < texts.length; i++) {
            // Int i ends 4 * i + 4 bytes after N, so the first record, at 860, is stored as 856.
            out.writeInt(starts[i] - 4 * i - 4);
        }
        out.write(records.toByteArray());
        write("language." + locale, table.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
