// Writes every resource file the game reads into the directory of this file.
// Run from the repo root:  java -Djava.awt.headless=true src/main/resources/MakeResources.java
// Layouts: see the design notes, section 4 (resources and byte layouts). Art is blank placeholder
// rectangles; only the font glyph sheets are rendered (from DejaVu Sans).
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
    static File dir;

    public static void main(String[] a) throws Exception {
        dir = a.length > 0 ? new File(a[0]) : new File("src/main/resources");
        List<byte[]> pngs = new ArrayList<>();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frames);
        int[] nf = {0};
        // Sprite frames: id, cell w, cell h, cells, anchor byte, colour, style (0 fill, 1 outline, 2 bar, 3 checkbox)
        int[][] spec = {
            {0, 24, 24, 5, 3, 0x60A0FF, 0}, {1, 16, 16, 1, 3, 0x808080, 0}, {2, 4, 4, 1, 3, 0xFF8000, 0},
            {3, 10, 10, 1, 3, 0xA040FF, 0}, {4, 14, 14, 1, 3, 0xFFFFFF, 1}, {5, 18, 18, 3, 3, 0xFF3030, 0},
            {6, 11, 11, 2, 3, 0xFFCC99, 3}, {7, 20, 20, 8, 0, 0x404040, 0}, {8, 14, 14, 1, 0, 0x808080, 1},
            {9, 107, 4, 1, 0, 0x000000, 2}, {10, 12, 12, 1, 3, 0xFFFF40, 0}, {26, 14, 14, 1, 0, 0x60A0FF, 0},
            {27, 24, 24, 5, 3, 0x40E060, 0}, {28, 30, 10, 2, 3, 0x00C0C0, 0}, {29, 3, 8, 1, 3, 0xFFFFA0, 0},
            {30, 22, 22, 1, 0, 0x283040, 0}, {33, 20, 20, 1, 3, 0xFF40FF, 0}, {34, 20, 20, 1, 3, 0xFF6040, 0},
            {35, 18, 18, 1, 3, 0xB0B0C0, 0}, {36, 20, 20, 1, 3, 0xE0E020, 0}, {37, 20, 20, 1, 3, 0xFFA020, 0}};
        for (int[] s : spec) {
            BufferedImage im = new BufferedImage(s[1] * s[3], s[2], BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            for (int c = 0; c < s[3]; c++) {
                int x = c * s[1], w = s[1], h = s[2];
                g.setColor(new Color(s[5]));
                if (s[6] == 0) { // filled rectangle with a lighter 1-px edge
                    g.fillRect(x, 0, w, h);
                    g.setColor(new Color(s[5]).brighter());
                    if (w > 4 && h > 4) g.drawRect(x, 0, w - 1, h - 1);
                } else if (s[6] == 1) { // outline only
                    g.drawRect(x, 0, w - 1, h - 1);
                } else if (s[6] == 2) { // bar overlay: transparent, dark ticks at quarters
                    for (int q = 1; q < 4; q++) g.fillRect(w * q / 4, 0, 1, h);
                } else { // checkbox: region 0 empty box, region 1 ticked box
                    g.drawRect(x, 0, w - 1, h - 1);
                    if (c == 1) g.fillRect(x + 3, 3, w - 6, h - 6);
                }
            }
            g.dispose();
            pngs.add(png(im));
            frame(f, nf, s[0], s[4], 1, s[1], s[2], pngs.size() - 1);
            if (s[0] == 30) { // tiles of codes 100..255 share the tile image
                frame(f, nf, 31, 0, 1, 22, 22, pngs.size() - 1);
                frame(f, nf, 32, 0, 1, 22, 22, pngs.size() - 1);
            }
        }
        // Fonts: 1 small (frame 11), 2 regular (frame 12); 0 and 3 reuse them (nothing in Main draws
        // with 0 or 3, but GameUtil.font() is unknown, so both are drawable bitmap fonts too).
        byte[] small = font(9f, 11, 3, pngs, f, nf), regular = font(11f, 12, 4, pngs, f, nf);
        DataOutputStream fnt = out("fnt");
        fnt.write(new byte[3]);
        fnt.writeByte(4);
        for (byte[] c : new byte[][] {regular, small, regular, small}) { fnt.writeShort(c.length); fnt.write(c); }
        fnt.close();
        DataOutputStream o = out("outfits");
        o.write(new byte[3]);
        o.writeShort(0); // no sprite specs
        o.writeShort(pngs.size());
        for (byte[] p : pngs) { o.writeByte(0); o.writeByte(0); o.writeShort(p.length); o.write(p); }
        o.writeShort(nf[0]);
        o.write(frames.toByteArray());
        o.close();
        audio();
        strings();
        levels();
        // Picture placeholders: plain fills.
        image("splash.png", 200, 100, 0x203060);
        image("splash.png2", 200, 100, 0x602030);
        image("title", 240, 212, 0x101830);
        image("surface", 240, 330, 0x080C18);
        int[] intro = {0x304060, 0x306040, 0x604030, 0x503060, 0x306060, 0x605030};
        for (int i = 0; i < 6; i++) image("intro-" + (i + 1), 230, 92, intro[i]);
        image("yoda", 230, 92, 0x405030);
        image("completed", 230, 92, 0x303050);
    }

    // One frame-table entry: id, 7 frame bytes (anchor, period 1, dx 0, dy 0, cell w, cell h, slot count), image.
    static void frame(DataOutputStream f, int[] n, int id, int anchor, int period, int w, int h, int img) throws IOException {
        f.writeShort(id);
        f.writeShort(7);
        f.write(new byte[] {(byte) anchor, (byte) period, 0, 0, (byte) w, (byte) h, 0});
        f.writeByte(0);
        f.writeShort(img);
        n[0]++;
    }

    // Renders '!'..'~' as white glyphs on transparent cells (16 per row, region = ch - 33) and
    // returns the 679-byte bitmap font chunk with a proportional advance table.
    static byte[] font(float size, int frameId, int space, List<byte[]> pngs, DataOutputStream f, int[] nf) throws Exception {
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(size);
        int n = 94, big = 64, base0 = 40;
        BufferedImage[] gl = new BufferedImage[n];
        int[] adv = new int[n];
        int minY = big, maxY = -1, minX = big, maxX = -1;
        for (int i = 0; i < n; i++) {
            gl[i] = new BufferedImage(big, big, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = gl[i].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(base);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) (33 + i)), 20, base0);
            adv[i] = g.getFontMetrics().charWidth((char) (33 + i));
            g.dispose();
            for (int y = 0; y < big; y++) for (int x = 0; x < big; x++) if ((gl[i].getRGB(x, y) >>> 24) != 0) {
                minY = Math.min(minY, y); maxY = Math.max(maxY, y); minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            }
        }
        int w = maxX - minX + 1, h = maxY - minY + 1;
        BufferedImage sheet = new BufferedImage(16 * w, 6 * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < n; i++) g.drawImage(gl[i].getSubimage(minX, minY, w, h), i % 16 * w, i / 16 * h, null);
        g.dispose();
        pngs.add(png(sheet));
        frame(f, nf, frameId, 0, 1, w, h, pngs.size() - 1);
        byte[] c = new byte[679];
        c[0] = 1;            // bitmap font
        c[1] = (byte) space; // advance of space and of characters without a glyph
        c[2] = 1;            // top pad
        c[3] = 0;            // bottom pad: line height = cell h + 1 (11 score rows fit in 156 px)
        c[6] = (byte) frameId;
        c[9] = 1;            // proportional
        Arrays.fill(c, 10, 233, (byte) -1);
        Arrays.fill(c, 233, 456, (byte) -1);
        Arrays.fill(c, 456, 679, (byte) space);
        for (int i = 0; i < n; i++) { c[10 + i] = (byte) i; c[456 + i] = (byte) adv[i]; }
        System.out.println("font frame " + frameId + ": size " + size + ", cell " + w + "x" + h + ", line " + (h + 1));
        return c;
    }

    // Eleven slots 0..16 are played; slot 1 holds the one silent MIDI and the rest refer to it.
    static void audio() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0x60, (byte) 0xFF, 0x2F, 0};
        int[] used = {1, 3, 6, 7, 9, 11, 12, 13, 14, 15, 16};
        DataOutputStream d = out("audio");
        d.write(new byte[3]);
        d.writeByte(17);
        for (int i = 0; i < 17; i++) {
            boolean on = false;
            for (int u : used) on |= u == i;
            d.writeBoolean(on);
            if (!on) continue;
            d.writeBoolean(false); // no loop
            d.writeByte(1);        // bit0: "sound" class, muted by the Sound option
            if (i == 1) { d.writeByte(-1); d.writeShort(midi.length); d.write(midi); } else d.writeByte(1);
        }
        d.close();
    }

    static final String[] TEXT = {
        "Vibration", "Music", "Sound", "Language", "Bonus mode", "Paused", "GAME OVER", "Life lost", "Loading",
        "Final results", "Mission report", "Score", "High score", "Enter your name", "High scores",
        "Sectors cleared: $0", "Level $0",
        "Select", "Back", "Play", "Options", "Help", "About", "High scores", "Exit", "Resume", "Quit", "Continue",
        "Yes", "No", "Start", "Retry", "OK", "Delete", "Menu", "Pause", "Next", "Skip", "Level select", "On", "Off",
        "Paused", "Press a key",
        "Enable sound?",
        "Version $0||A scrolling space shooter.||Programming, art and sound by the team.",
        "Thanks for playing!||Text set in DejaVu Sans.",
        "For ninety years the Outer Arc colonies lived in peace.|Then the raider fleets came out of the dark, "
            + "burning every beacon between the stars.|One fast interceptor is all that is left to stop them.|"
            + "Six sectors stand between the raiders and home.|Fly well, pilot.",
        "Arrow keys or 2, 4, 6, 8 steer your craft.|Fire, 5 or # shoots.|Game A fires a power push that throws "
            + "off grabbers. It needs power and costs 3 units.|The soft keys open the menus and pause the game.",
        "Shot-down raiders may leave pickups:|Green: stronger guns.|Cyan: shield for three hits.|"
            + "Red: shock flash.|Magenta: power for the push.|Yellow: repairs.|Black: bonus points.",
        "Congratulations! All six levels are complete.", "Get ready!", "Checkpoint reached", "Level unlocked",
        "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6",
        "Ember Reach", "Glass Canyon", "Iron Tide", "Vault of Nareth", "Halcyon Drift", "The Last Spire",
        "The scouts are down. The way into the Glass Canyon is open.",
        "The canyon is clear. The raiders fall back to their supply lines.",
        "You made it through the Iron Tide. Their supply lines are cut.",
        "The vault guns are silent. Only the escort fleet remains.",
        "The convoy is safe. The raiders gather at their last stronghold.",
        "The Last Spire has fallen. The Outer Arc is free again.",
        "unknown"};

    static void strings() throws IOException {
        if (TEXT.length != 72) throw new IllegalStateException("need 72 strings, have " + TEXT.length);
        DataOutputStream d = out("en");
        d.write(new byte[3]);
        d.writeShort(TEXT.length);
        for (int i = 0; i < TEXT.length; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeUTF(TEXT[i]);
            d.writeShort(i);
            d.writeShort(b.size()); // read but not used
            d.write(b.toByteArray());
        }
        d.close();
    }

    // Waves per level: {first y, count, record type 0/1/2}; y grows along the scroll (y * 22 / 16
    // world units; the camera moves 4 per frame and a wave is released 1176 units ahead of it).
    static final int[][][] WAVES = {
        {{900, 2, 0}, {1250, 3, 0}, {1600, 2, 0}, {1950, 4, 0}, {2300, 3, 0}, {2650, 4, 0}},
        {{900, 2, 0}, {1250, 3, 1}, {1600, 3, 0}, {1950, 2, 1}, {2300, 4, 0}, {2650, 3, 1}},
        {{900, 3, 1}, {1250, 2, 2}, {1600, 3, 0}, {1950, 3, 1}, {2300, 2, 2}, {2650, 4, 1}},
        {{900, 2, 2}, {1250, 3, 1}, {1600, 3, 2}, {1950, 4, 0}, {2300, 3, 2}},
        {{900, 3, 0}, {1250, 3, 1}, {1600, 2, 2}, {1950, 4, 1}, {2300, 3, 2}, {2650, 4, 2}},
        // L6 stops scrolling after 11 rows (camera ~968), so its waves must all be released
        // before that: y * 22 / 16 < 968 + giveUpDistance (1176).
        {{900, 2, 1}, {1050, 3, 2}, {1200, 3, 1}, {1350, 4, 2}}};

    static void levels() throws IOException {
        DataOutputStream d = out("levels");
        for (int l = 0; l < 6; l++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(b);
            s.writeShort(0);
            s.writeShort(WAVES[l].length);
            for (int[] w : WAVES[l]) {
                s.writeShort(w[1]);
                for (int k = 0; k < w[1]; k++) {
                    int x = w[1] == 1 ? 0 : -30 + 60 * k / (w[1] - 1), side = x < 0 ? 1 : -1;
                    s.writeByte(w[2]);             // 0/1/2 -> kind 9/7/8
                    s.writeByte(k == 0 ? 1 + (l + w[0] / 350) % 6 : 0); // drop code: 0 none, 1..6 pickups
                    s.writeByte(x);                // x, |x| <= 35
                    s.writeShort(w[0] + 20 * k);   // y
                    s.writeByte(0);                // flag (> 4 would drop the record)
                    s.writeByte(30);               // t1, x100 ms: first shot, once in view
                    s.writeByte(30);               // t2, x100 ms: then one every 3 s
                    // Path points {t x100 ms, x, y}: offsets from the spawn (x byte = 3.4 px, y byte
                    // = 0.38 px, +y up). Released ~60 px above the view, it comes down and inward for
                    // 3.5 s while the scroll brings it in, rises against the scroll for 6 s (holding
                    // ~45 px below the top edge), then leaves past the side edge in 2.5 s and escapes.
                    s.writeByte(3);
                    s.write(new byte[] {35, (byte) (8 * side), -127, 60, 0, 127, 25, (byte) (-45 * side), 127});
                }
            }
            section(d, b.toByteArray());
        }
        section(d, track(20, new int[0]));                              // L3: loops, no turrets
        section(d, track(20, new int[] {3 * 11 + 3, 8 * 11 + 7, 12 * 11 + 5, 16 * 11 + 2, 17 * 11 + 8})); // L4
        section(d, track(6, new int[] {1 * 11 + 3, 2 * 11 + 7, 4 * 11 + 5})); // L6: short, scroll stops at its end
        d.writeShort(0);
        d.close();
    }

    // rows x 11 tiles of code 1, turrets (code 92) at the given cells; each byte is code ^ 0x80.
    static byte[] track(int rows, int[] turrets) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(b);
        s.writeShort(rows * 11);
        byte[] t = new byte[rows * 11];
        Arrays.fill(t, (byte) (1 ^ 0x80));
        for (int c : turrets) t[c] = (byte) (92 ^ 0x80);
        s.write(t);
        return b.toByteArray();
    }

    static void section(DataOutputStream d, byte[] s) throws IOException {
        d.writeShort(s.length);
        d.write(s);
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        DataOutputStream d = out(name);
        d.write(png(im));
        d.close();
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        if (b.size() > 23700) throw new IllegalStateException("PNG over 23,700 bytes");
        return b.toByteArray();
    }

    static DataOutputStream out(String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, name))));
    }
}
