/*
 * Builds the game's data files: numbered pack files holding fonts, sprite sets, levels, tile sets,
 * text tables, a sine table and WAV sounds, plus PNG images, in a directory given as the first
 * argument. Each sprite set is assembled in Spr, whose images are turned into indexes of the
 * shared palette PAL by idx, packed by rle and serialised by bytes. pack joins a list of chunks
 * behind an offset table. Every multi-byte value goes through B in little-endian order. main must
 * set out and base first, since pack, png, shape and font all read them.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder game data (packs 1,2,3,5-17 and the PNGs) that the code reads, in the
 * layouts of /work/shared/notes/data-format.md and the actor record of notes-team/actor-record.md.
 * Run by hand from the repo root: java tools/GenData.java [src/main/assets]. Output is deterministic.
 */
public class GenData {
    /**
     * Output directory, set by main; pack and png resolve their file names against it.
     */
    static Path out;
    /**
     * Font that every drawn word and glyph is derived from; it is null until main sets it.
     */
    static Font base;
    // one shared 16-colour palette, every channel a multiple of 8 so ARGB1555 holds it exactly
    static final int[] PAL = {0, 0xF8F8F8, 0, 0xE02020, 0x20C020, 0x2040E0, 0xF8E020, 0xF08020,
        0x40E0F0, 0xE040E0, 0x808080, 0x404040, 0x906030, 0x102048, 0x203870, 0xA0F080};
    /**
     * Indexes into PAL. Index 0 is kept for transparent pixels: idx searches from 1, so opaque
     * black matches BLACK (2), although PAL[0] holds the same value.
     */
    static final int WHITE = 1, BLACK = 2, RED = 3, GREEN = 4, BLUE = 5, YELLOW = 6, ORANGE = 7,
        CYAN = 8, MAGENTA = 9, GREY = 10, DGREY = 11, BROWN = 12, NAVY = 13, SLATE = 14, LGREEN = 15;

    /**
     * Little-endian writer: u16(0x1234) writes 34 then 12. write keeps only the low 8 bits of its
     * int, so u8 truncates larger values and negative ones come out in two's complement.
     */
    static class B extends ByteArrayOutputStream {
        B u8(int v) { write(v); return this; }
        B u16(int v) { return u8(v).u8(v >> 8); }
        B u32(int v) { return u16(v).u16(v >> 16); }
        B a(byte[] b) { write(b, 0, b.length); return this; }
        B a(B b) { return a(b.toByteArray()); }
    }

    /**
     * Keeps the top 5 bits of each channel and sets bit 15. For example, 0xE02020 gives red 28,
     * green 4 and blue 4, so 0x8000 | 28 << 10 | 4 << 5 | 4 = 0xF084.
     */
    static int c1555(int rgb) {
        return 0x8000 | (rgb >> 19 & 31) << 10 | (rgb >> 11 & 31) << 5 | (rgb >> 3 & 31);
    }

    /**
     * Entry 0 stays 0, with no bit 15, while every other entry has it set; rgb may have at most 16
     * values.
     */
    static int[] pal1555(int[] rgb) {
        int[] p = new int[16];
        for (int i = 1; i < rgb.length; i++) p[i] = c1555(rgb[i]);
        return p;
    }

    /** Sprite in the BitmapFont.loadFontData layout: 16-bit sizes, offsets and rects, 16-colour RLE. */
    static class Spr {
        /**
         * im holds one array per image: {0, w, h} for RLE pixels kept at the same position in px,
         * or {2, w, h, colour} for a solid rectangle with empty pixel data.
         */
        java.util.List<int[]> im = new ArrayList<>();
        java.util.List<byte[]> px = new ArrayList<>();
        B mods = new B(), rects = new B(), frames = new B(), ents = new B(), anims = new B();
        /**
         * Record counts for the matching buffers; bytes writes each count just before its buffer.
         */
        int nm, nr, nf, ne, na;
        /**
         * One palette by default; callers replace the array to give a set several palettes.
         */
        int[][] pals = {pal1555(PAL)};

        int bmp(BufferedImage b) {
            im.add(new int[]{0, b.getWidth(), b.getHeight()});
            px.add(rle(idx(b)));
            return im.size() - 1;
        }

        int rect(int w, int h, int col) {
            im.add(new int[]{2, w, h, PAL[col]});
            px.add(new byte[0]);
            return im.size() - 1;
        }

        /** ms: {image, dx, dy}; rs: {left, top, w, h} */
        int frame(int[][] ms, int[]... rs) {
            // A frame header stores the module count, the index of its first module (nm) and the
            // rect count, so modules must be appended in frame order.
            frames.u8(ms.length).u8(0).u16(nm).u8(rs.length);
            // Bits 8-9 of the image index go into the top of the last byte, so indexes past 255
            // survive. For example, image 300 writes low byte 44 and flag 0x40. Negative offsets
            // are written as 16-bit two's complement.
            for (int[] m : ms) { mods.u8(m[0]).u16(m[1]).u16(m[2]).u8((m[0] >> 8 & 3) << 6); nm++; }
            for (int[] r : rs) { rects.u16(r[0]).u16(r[1]).u16(r[2]).u16(r[3]); nr++; }
            return nf++;
        }

        /**
         * Same split as for modules: the frame's low byte goes first and its bits 8-9 go into the
         * last byte.
         */
        int entry(int f, int delay) { ents.u8(f).u8(delay).u8(0).u8(0).u8((f >> 8 & 3) << 6); return ne++; }

        /**
         * An animation is a run of count entries starting at entry first.
         */
        void anim(int first, int count) { anims.u8(count).u8(0).u16(first); na++; }

        byte[] bytes() {
            // Header: a zero word, a fixed format word, then the image count.
            B b = new B().u16(0).u32(0x01010511).u16(im.size());
            for (int[] i : im) {
                // A solid image writes the marker 0xFE and its colour made opaque; an RLE image
                // writes 0.
                if (i[0] == 2) b.u8(0xFE).u32(0xFF000000 | i[3]); else b.u8(0);
                b.u16(i[1]).u16(i[2]);
            }
            // The section order is fixed (modules, rects, frames, entries, animations), each
            // section after its count.
            b.u16(nm).a(mods).u16(nr).a(rects).u16(nf).a(frames).u16(ne).a(ents).u16(na).a(anims);
            // Each palette must have exactly 16 values, as pal and pal1555 produce, to match the
            // 16 declared here.
            b.u16(0x5515).u8(pals.length).u8(16);
            for (int[] p : pals) for (int v : p) b.u16(v);
            b.u16(0x64F0);
            // Pixel data is length-prefixed per image; a solid rectangle writes length 0.
            for (byte[] p : px) b.u16(p.length).a(p);
            return b.toByteArray();
        }
    }

    /** 0x64F0 with 16 colours: low nibble = index, high nibble = run - 1 */
    static byte[] rle(byte[] ix) {
        B b = new B();
        for (int i = 0; i < ix.length; ) {
            int j = i;
            while (j < ix.length && j - i < 16 && ix[j] == ix[i]) j++;
            // Indexes must stay below 16 or they would spill into the run nibble; idx guarantees
            // this.
            b.u8(ix[i] | (j - i - 1) << 4);
            i = j;
        }
        return b.toByteArray();
    }

    /** palette index per pixel: transparent -> 0, otherwise the PAL entry of that exact colour */
    static byte[] idx(BufferedImage b) {
        int w = b.getWidth(), h = b.getHeight();
        byte[] r = new byte[w * h];
        for (int i = 0; i < r.length; i++) {
            int p = b.getRGB(i % w, i / w);
            // Only fully transparent pixels stay 0; a partly transparent pixel is matched by its
            // RGB alone.
            if (p >>> 24 == 0) continue;
            int k = 1;
            while (k < 16 && PAL[k] != (p & 0xFFFFFF)) k++;
            // Any colour outside PAL aborts the build, which is why gr turns antialiasing off for
            // all drawing.
            if (k == 16) throw new IllegalStateException("colour " + Integer.toHexString(p));
            r[i] = (byte) k;
        }
        return r;
    }

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D gr(BufferedImage b) {
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /** One solid shape (0 rectangle, 1 rounded, 2 oval, 3..6 triangle up/down/left/right), optional word. */
    static BufferedImage shape(int w, int h, int col, int kind, String word, int wcol, float size) {
        BufferedImage b = img(w, h);
        Graphics2D g = gr(b);
        g.setColor(new Color(PAL[col]));
        if (kind == 0) g.fillRect(0, 0, w, h);
        else if (kind == 1) g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2);
        else if (kind == 2) g.fillOval(0, 0, w, h);
        else if (kind == 7) { g.setColor(new Color(PAL[col] | 0x80000000, true)); g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2); }
        else {
            // Each row is {x0, x1, x2, y0, y1, y2}. Kind 3 gives (0,h), (w/2,0), (w,h), an upward
            // triangle. Kind 6 gives (0,0), (w,h/2), (0,h), pointing right. Any kind outside 0-7
            // throws ArrayIndexOutOfBoundsException.
            int[] t = new int[][]{{0, w / 2, w, h, 0, h}, {0, w / 2, w, 0, h, 0}, {w, 0, w, 0, h / 2, h}, {0, w, 0, 0, h / 2, h}}[kind - 3];
            g.fillPolygon(new int[]{t[0], t[1], t[2]}, new int[]{t[3], t[4], t[5]}, 3);
        }
        if (word != null) {
            g.setFont(base.deriveFont(size));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(new Color(PAL[wcol]));
            // Centres the word both ways: x comes from the string width, and the baseline puts the
            // ascent-plus-descent box in the middle.
            g.drawString(word, (w - fm.stringWidth(word)) / 2, (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
        }
        return b;
    }

    /** Character drawn by glyph frame f (inverse of BitmapFont.charToGlyph). */
    static int glyphChar(int f) {
        int[] sp = {122, 169, 123, 161, 129, 174, 154, 176, 155, 223, 220, 1025};
        // Explicit frame-to-character pairs are checked before the ranges below. For example,
        // frame 33 falls in the first range and gives 65, 'A'.
        for (int i = 0; i < sp.length; i += 2) if (sp[i] == f) return sp[i + 1];
        if (f <= 90) return f + 32;
        if (f < 156) return f + 100;
        if (f < 220) return f + 884;
        String x = "\u0130\u011e\u015e\u0104\u0118\u0106\u0141\u0143\u015a\u0179\u017b\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d";
        // Frames with no pair and no range, such as 221 or anything above 242, draw '?'.
        return f >= 222 && f <= 242 ? x.charAt(f - 222) : '?';
    }

    /**
     * 256 glyph frames, one image each: index 1 = letter, 2 = 1-px outline, 0 = background. Image
     * width = advance - letter spacing, so the pen lands where the font's advance puts it.
     */
    static Spr font(float size, int spacing, int[]... pals) {
        Spr s = new Spr();
        s.pals = pals;
        Font f = base.deriveFont(size);
        FontMetrics fm = gr(img(1, 1)).getFontMetrics(f);
        // Two extra rows leave room for the one-pixel outline above and below the letter.
        int h = fm.getAscent() + fm.getDescent() + 2;
        for (int fr = 0; fr < 256; fr++) {
            // Frame 0 draws a space.
            int ch = fr == 0 ? ' ' : glyphChar(fr);
            // The two outline pixels are added and the spacing is subtracted, so a negative
            // spacing widens the glyph. The menu font's -3 gives width = charWidth + 5.
            int w = fm.charWidth(ch) + 2 - spacing;
            BufferedImage b = img(w, h);
            Graphics2D g = gr(b);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) ch), 1, fm.getAscent() + 1);
            int[] ix = new int[w * h];
            // Any pixel with nonzero alpha counts as letter.
            for (int i = 0; i < ix.length; i++) ix[i] = b.getRGB(i % w, i / w) >>> 24 != 0 ? 1 : 0;
            byte[] r = new byte[ix.length];
            for (int i = 0; i < ix.length; i++) {
                int x = i % w, y = i / w;
                // The outline is 4-neighbour: a background pixel next to a letter pixel
                // horizontally or vertically becomes 2. The x and y checks stop neighbours
                // wrapping across rows.
                boolean n = x > 0 && ix[i - 1] == 1 || x < w - 1 && ix[i + 1] == 1 || y > 0 && ix[i - w] == 1 || y < h - 1 && ix[i + w] == 1;
                r[i] = (byte) (ix[i] == 1 ? 1 : n ? 2 : 0);
            }
            // The pixels are already indexed, so they are added directly rather than through bmp;
            // frame fr shows image fr.
            s.im.add(new int[]{0, w, h});
            s.px.add(rle(r));
            s.frame(new int[][]{{fr, 0, 0}});
        }
        return s;
    }

    /**
     * Pads to 16 entries with zeros, so any unlisted palette slot is 0.
     */
    static int[] pal(int... v) { return Arrays.copyOf(v, 16); }

    /** Actor sprite set: n copies of one shape (module uses the last), 3 frames, 4 entries, 256 anims. */
    static byte[] actor(int n, int pals, int w, int h, int col, int kind, boolean alwaysHit, int... hitAnims) {
        Spr s = new Spr();
        s.pals = new int[pals][];
        Arrays.fill(s.pals, pal1555(PAL));
        // A negative colour gives a fully transparent image.
        BufferedImage b = col < 0 ? img(w, h) : shape(w, h, col, kind, null, 0, 0);
        for (int i = 0; i < n; i++) s.bmp(b);
        // The one module uses the last image, n - 1, anchored at its bottom centre. For example,
        // 20x40 gives offset (-10, -40).
        int[][] m = {{n - 1, -w / 2, -h}};
        int[] body = {-w / 2, -h, w, h};
        s.frame(m, body);
        // The second frame adds a rect to the right. For w 20 and h 40 it is {6, -30, 24, 20}.
        s.frame(m, body, new int[]{w / 2 - 4, -h * 3 / 4, 24, h / 2});
        s.frame(m, body.clone());
        // e / 2 makes entries 0 and 1 show frame 0 and entries 2 and 3 show frame 1, each with
        // delay 3.
        for (int e = 0; e < 4; e++) s.entry(e / 2, 3);
        Set<Integer> hit = new HashSet<>();
        for (int a : hitAnims) hit.add(a);
        // Each of the 256 animations spans two entries. The listed animations, or all of them when
        // alwaysHit is set, start at entry 2 (the frame with the second rect); the rest start at
        // entry 0.
        for (int a = 0; a < 256; a++) s.anim(alwaysHit || hit.contains(a) ? 2 : 0, 2);
        return s.bytes();
    }

    static void pack(String name, byte[]... chunks) throws IOException {
        // The header is 6 bytes, then t + 1 offsets of 4 bytes: one per chunk plus the end. So 4
        // chunks put the first chunk at 6 + 4 * 5 = 26.
        int t = chunks.length, off = 6 + 4 * (t + 1);
        B b = new B().u16(t).u16(1).u16(0), body = new B();
        for (byte[] c : chunks) {
            b.u32(off);
            // A null chunk records the current offset but adds no bytes, so it starts where the
            // next one does. Each present chunk is preceded by a zero byte, which is counted in
            // the offset.
            if (c != null) { body.u8(0).a(c); off += c.length + 1; }
        }
        // The last offset written marks the end of the data.
        Files.write(out.resolve(name), b.u32(off).a(body).toByteArray());
    }

    static void png(String name, BufferedImage b) throws IOException {
        ImageIO.write(b, "png", out.resolve(name).toFile());
    }

    public static void main(String[] args) throws Exception {
        out = Paths.get(args.length > 0 ? args[0] : "src/main/assets");
        Files.createDirectories(out);
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf");
        // If that TTF file is absent, the logical bold sans-serif is used, and every glyph width
        // and word position follows its metrics instead.
        base = ttf.exists() ? Font.createFont(Font.TRUETYPE_FONT, ttf) : new Font(Font.SANS_SERIF, Font.BOLD, 12);

        // "/1": #0 menu font (GameCore.7 recolours it: blue -> alpha, black -> opaque white),
        // #1 body font (2 palettes: white, highlight yellow), #2 menu background cells, #3 title
        Spr bg = new Spr();
        // Six identical cells are stored, though the one frame below uses only image 0.
        for (int i = 0; i < 6; i++) {
            BufferedImage b = shape(160, 160, NAVY, 0, null, 0, 0);
            Graphics2D g = gr(b);
            g.setColor(new Color(PAL[SLATE]));
            g.fillOval(40, 40, 80, 80);
            bg.bmp(b);
        }
        bg.frame(new int[][]{{0, 0, 0}});
        Spr title = new Spr();
        title.bmp(shape(240, 70, ORANGE, 1, "TITLE", NAVY, 36));
        title.frame(new int[][]{{0, -120, 0}});
        // The palettes here are given directly as 16-bit colour words, not converted by c1555.
        pack("1", font(17, -3, pal(0xFFFF, 0x8000, 0xFFE0)).bytes(),
            font(13, -1, pal(0, 0xFFFF, 0x8000), pal(0, 0xFFE0, 0x8000)).bytes(), bg.bytes(), title.bytes());

        // "/2": #0 UI sprite (frames 0-49, anims 0-31), #5 touch-pad highlight frames 0-7
        Spr ui = new Spr();
        // Solid rects and bitmaps share one image list; each variable holds the index its call
        // returned.
        int dot = ui.rect(16, 16, GREY), soft = ui.rect(120, 32, DGREY), head = ui.rect(240, 40, SLATE),
            panel = ui.rect(414, 190, SLATE), bar = ui.rect(320, 34, ORANGE), hp = ui.rect(3, 12, WHITE),
            pause = ui.bmp(shape(50, 30, GREY, 1, "PAUSE", BLACK, 11)),
            paused = ui.bmp(shape(50, 30, ORANGE, 1, "PAUSE", BLACK, 11)),
            up = ui.bmp(shape(24, 14, YELLOW, 3, null, 0, 0)), dn = ui.bmp(shape(24, 14, YELLOW, 4, null, 0, 0)),
            lf = ui.bmp(shape(14, 24, YELLOW, 5, null, 0, 0)), rt = ui.bmp(shape(14, 24, YELLOW, 6, null, 0, 0));
        // Maps a frame number to its one module {image, dx, dy}. Each of the other 50 frames gets
        // the 16-px grey dot centred on its anchor.
        Map<Integer, int[]> uf = new HashMap<>();
        uf.put(12, new int[]{hp, 0, 0});
        uf.put(17, new int[]{head, 0, 0});
        // The 120x32 box sits above its anchor; frame 19 also shifts it left by its width, so its
        // anchor is the box's bottom-right corner.
        uf.put(18, new int[]{soft, 0, -32});
        uf.put(19, new int[]{soft, -120, -32});
        uf.put(25, new int[]{up, -12, -7});
        uf.put(26, new int[]{dn, -12, -7});
        uf.put(27, new int[]{lf, -7, -12});
        uf.put(28, new int[]{rt, -7, -12});
        uf.put(41, new int[]{panel, 0, 0});
        uf.put(42, new int[]{bar, 0, 0});
        uf.put(48, new int[]{pause, 0, 0});
        uf.put(49, new int[]{paused, 0, 0});
        for (int f = 0; f < 50; f++) ui.frame(new int[][]{uf.getOrDefault(f, new int[]{dot, -8, -8})});
        // Animation a uses entries 2a and 2a+1, both showing frame a.
        for (int a = 0; a < 32; a++) { ui.entry(a, 5); ui.entry(a, 5); ui.anim(2 * a, 2); }
        Spr pad = new Spr();
        // Each zone is {x, y, w, h}.
        int[][] zones = {{0, 145, 60, 85}, {60, 145, 50, 85}, {110, 145, 100, 85}, {0, 230, 80, 40},
            {80, 230, 130, 40}, {0, 270, 60, 50}, {60, 270, 50, 50}, {110, 270, 100, 50}};
        for (int[] z : zones) {
            int i = pad.rect(z[2] - 16, z[3] - 16, ORANGE);
            // Each highlight is 16 px smaller than its zone. For zone {0, 145, 60, 85} that is a
            // 44x69 rect at offset (-12, -32).
            pad.frame(new int[][]{{i, z[0] - 12, z[1] - 177}});
        }
        // The pad sprite is chunk 5; chunks 1-4 are empty.
        pack("2", ui.bytes(), null, null, null, null, pad.bytes());

        // "/3": 53 actor sprite sets (set = actionIndexMap[type]); #37 is the shared entity sprite
        byte[][] sets = new byte[53][];
        // By default a set is one 16x24 magenta rounded shape. Set 36 gets 8 images and 3
        // palettes, and its module uses image 7.
        for (int i = 0; i < 53; i++) sets[i] = actor(i == 36 ? 8 : 1, i == 36 ? 3 : 1, 16, 24, MAGENTA, 1, false);
        // 37 images, so the module uses image 36; only the listed animations start on the frame
        // with the second rect.
        sets[0] = actor(37, 1, 20, 40, CYAN, 1, false, 42, 90, 91, 92, 93, 173, 176, 177, 179);
        sets[23] = actor(1, 1, 20, 40, CYAN, 1, false, 42, 90, 91, 92, 93, 173, 176, 177, 179);
        sets[16] = actor(1, 1, 24, 32, RED, 1, true);
        sets[10] = actor(1, 1, 20, 40, ORANGE, 1, false);
        sets[9] = actor(1, 1, 16, 16, YELLOW, 2, false);
        sets[37] = actor(1, 1, 12, 12, GREY, 2, false);
        sets[29] = actor(1, 1, 48, 24, WHITE, 2, false);
        sets[27] = actor(1, 1, 12, 12, LGREEN, 2, false);
        // A negative colour makes this set's image transparent.
        sets[41] = actor(1, 1, 16, 24, -1, 0, false); // type 57: survival's spawn point, not drawn
        pack("3", sets);

        // "/5".."/13": levels (see notes-team/actor-record.md), "/15": 8 tile sets of 5 tiles
        for (int L = 0; L < 9; L++) pack(String.valueOf(5 + L), level(L));
        byte[][] tiles = new byte[8][];
        int[] tc = {BROWN, GREY, GREEN, YELLOW, NAVY};
        for (int k = 0; k < 8; k++) {
            Spr t = new Spr();
            // Tile sets 2 and 3 carry two identical palettes; the others carry one.
            t.pals = k == 2 || k == 3 ? new int[][]{t.pals[0], t.pals[0]} : t.pals;
            for (int i = 0; i < 5; i++) {
                BufferedImage b = shape(24, 24, tc[i], 0, null, 0, 0);
                Graphics2D g = gr(b);
                // Detail colour per tile: tile 2 gets stripes, tile 3 a checkerboard, tiles 0 and
                // 1 an outline, and tile 4 nothing extra.
                g.setColor(new Color(PAL[i == 2 ? LGREEN : i == 3 ? BLACK : i == 4 ? NAVY : DGREY]));
                if (i == 2) for (int y = 2; y < 24; y += 6) g.fillRect(2, y, 20, 2);
                else if (i == 3) { g.fillRect(0, 0, 12, 12); g.fillRect(12, 12, 12, 12); }
                else if (i < 2) g.drawRect(0, 0, 23, 23);
                t.bmp(b);
            }
            tiles[k] = t.bytes();
        }
        pack("15", tiles);

        // "/14": 7 languages x 14 tables, "/16": sine table, "/17": 37 WAV sounds
        String[][] langs = {{"EN", "English"}, {"FR", "Fran\u00e7ais"}, {"DE", "Deutsch"}, {"IT", "Italiano"},
            {"SP", "Espa\u00f1ol"}, {"PT", "Portugu\u00eas"}, {"RU", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"}};
        byte[][] text = new byte[98][];
        // Table k of language l lands at 14 * l + k. For example, FR's table 2 is chunk 16.
        for (int l = 0; l < 7; l++) for (int k = 0; k < 14; k++) text[14 * l + k] = table(texts(k, langs[l][0], langs[l][1]));
        pack("14", text);
        B sin = new B();
        // 256 steps per turn, scaled by 256 and rounded: i = 64 gives 256, and i = 192 gives -256,
        // stored in two's complement.
        for (int i = 0; i < 256; i++) sin.u32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        pack("16", sin.toByteArray());
        byte[][] snd = new byte[37][];
        // Sounds 0-17 are 4000 samples (0.5 s) at 110 + 20i Hz and volume 12. Sounds 18-36 are 800
        // samples (0.1 s) at 300 + 60(i - 18) Hz and volume 40.
        for (int i = 0; i < 37; i++) snd[i] = wav(i < 18 ? 4000 : 800, i < 18 ? 110 + 20 * i : 300 + 60 * (i - 18), i < 18 ? 12 : 40);
        pack("17", snd);

        // PNGs: pads and buttons carry a word; _psd = pressed (brighter), _lkd = locked (grey)
        png("logo.png", shape(200, 100, ORANGE, 1, "LOGO", NAVY, 40));
        png("u.png", shape(100, 100, GREEN, 2, "INFO", WHITE, 22));
        // the move pad is drawn over the hero's start, so its fill is translucent (kind 7)
        png("mov_pad.png", shape(190, 135, BLUE, 7, "MOVE", WHITE, 24));
        png("mov_pad_lkd.png", shape(190, 135, DGREY, 7, "MOVE", GREY, 24));
        png("act_pad.png", shape(74, 74, RED, 2, "ACT", WHITE, 18));
        png("act_pad_psd.png", shape(90, 90, ORANGE, 2, "ACT", WHITE, 22));
        png("act_pad_lkd.png", shape(74, 74, DGREY, 2, "ACT", GREY, 18));
        png("grd.png", shape(54, 54, BLUE, 2, "GUARD", WHITE, 10));
        png("grd_psd.png", shape(54, 54, CYAN, 2, "GUARD", BLACK, 10));
        png("grd_lkd.png", shape(54, 54, DGREY, 2, "GUARD", GREY, 10));
        png("new_label.png", shape(40, 20, RED, 1, "NEW", WHITE, 11));
    }

    /** 8-bit mono 8 kHz WAV: n samples of a fading square wave at hz. */
    static byte[] wav(int n, int hz, int vol) {
        B b = new B();
        // The RIFF size is 36 + n, the bytes after that field. Then come PCM format 1, one
        // channel, 8000 Hz, 8000 bytes/s, block align 1 and 8 bits.
        b.a("RIFF".getBytes()).u32(36 + n).a("WAVEfmt ".getBytes()).u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        b.a("data".getBytes()).u32(n);
        // The square wave flips every 8000 / (2hz) samples, about 36 at 110 Hz. The amplitude
        // shrinks linearly from vol to 0 around the midpoint 128.
        for (int i = 0; i < n; i++) b.u8(128 + ((i * hz * 2 / 8000) % 2 == 0 ? vol : -vol) * (n - i) / n);
        return b.toByteArray();
    }

    static final int W = 40, H = 15;

    /** Level L: 14 chunks per data-format.md section 5 and notes-team/actor-record.md. */
    static byte[][] level(int L) {
        // Levels 2 and 5 (packs 7 and 10) are run levels: they have no left wall and a different
        // record set.
        boolean run = L == 2 || L == 5;
        // level 1's floor is 7 rows deep, so that the camera stays in the map while it centres the partner;
        // the run levels are 13 rows, so that the hero's feet (row 12) are on the 320-px screen
        int h = L == 1 ? H + 5 : run ? 13 : H;
        byte[] col = new byte[W * h], l0 = new byte[W * h], l1 = new byte[W * h], l2 = new byte[W * h];
        Arrays.fill(l0, (byte) -1);
        Arrays.fill(l1, (byte) -1);
        Arrays.fill(l2, (byte) 4);
        for (int y = 0; y < h; y++) for (int x = 0; x < W; x++) {
            int i = y * W + x, c = 0, t = -1;
            // Collision 20, with tile 0, covers rows 13 and below and columns 12-13 from row 11; a
            // ledge at x 20-24 on row 10 uses tile 1.
            if (y >= 13 || (x == 12 || x == 13) && y >= 11 || x >= 20 && x <= 24 && y == 10) { c = 20; t = y == 10 ? 1 : 0; }
            else if (x == 0 && !run) { c = 8; t = 1; } // a wall (8) keeps the hero in the map
            else if ((x == 18 || x == 19) && y >= 5) { c = 4; t = 2; }
            else if (x >= 37 && y >= 9) t = 3;
            // l0 keeps -1 where no tile is set, l1 stays all -1, and l2 is tile 4 everywhere.
            col[i] = (byte) c;
            l0[i] = (byte) t;
        }
        // 13 * 24 - 1 = 311, the last pixel row of row 12, just above the floor rows of 24-px
        // tiles.
        int gy = 13 * 24 - 1;
        B a = new B();
        int[][] recs = {
            {run ? 37 : 0, 60, gy, 0, 0, 0, 1, 0, 100, 0, 0},
            {0, 60, gy, 0, 1, 0, 1, 0, 100, 0, 0},
            // in the run levels (no enemy) the item stands in the lane (x 72-432) and comes into view
            // ahead after about 90 frames; the camera passes the exit's depth after about 300
            {27, 16 * 24 + 12, gy, 1, 0, 0, 2, 0, 30, 0, 0},
            {12, run ? 300 : 26 * 24 + 12, gy, 0, 0, 0, 3, 0, 0, 0, run ? -1140 : 0},
            {10, 37 * 24, gy, 0, 0, 4, 4, 0, 72, 96, run ? -2340 : 0},
            {57, 39 * 24 + 12, gy, 0, 0, 0, 5, 0, 30, 0, 0},
            // level 1: a trigger (state 8) that starts event 309, the partner (type 13) and the triggers
            // (state 16) that hand control to it and, d[4] naming the partner as target, back
            {10, 5 * 24, gy, 0, 0, 8, 6, 309, 24, 96, 0},
            {13, 30 * 24, gy, 1, 0, 41, 7, 0, 0, 0, 0},
            {10, 28 * 24, gy, 0, 0, 16, 8, 0, 24, 96, 0},
            {10, 33 * 24, gy, 0, 7, 16, 9, 0, 24, 96, 0}};
        for (int[] r : recs) {
            // Run levels drop types 0 and 27, type 57 appears only in level 0, and records whose
            // r[6] is above 5 appear only in level 1.
            if (run && (r[0] == 0 || r[0] == 27) || L != 0 && r[0] == 57 || L != 1 && r[6] > 5) continue;
            // Each record is its field count (11) followed by 11 little-endian 16-bit values.
            a.u8(r.length);
            for (int v : r) a.u16(v);
        }
        // flips has one byte per four cells, rounded up (40x15 gives 150), all zero. wh and flips
        // are shared by all three layers.
        byte[] wh = new B().u16(W).u16(h).toByteArray(), flips = new byte[(W * h + 3) / 4];
        B ev = new B().u8(L == 1 ? 2 : 1).u16(308).u8(1).u16(0).u8(1).u8(0).u16(1).u16(0).u8(0);
        // event 309: a story page (op 105, lines 0-0 of the level's text table), then the camera
        // pans to the item (op 12) and back
        if (L == 1) ev.u16(309).u8(1).u16(0).u8(1).u8(0).u16(3).u16(0).u8(1).u8(105).u16(0).u16(0).u16(0)
            .u16(40).u8(1).u8(12).u16(636).u16(250).u16(80).u8(1).u8(12).u16(240).u16(200);
        return new byte[][]{a.toByteArray(), col, wh, null, l0, wh, flips, l1, wh, flips, l2, wh, flips, ev.toByteArray()};
    }

    /**
     * writeUTF emits modified UTF-8 behind a big-endian length. The code drops those two bytes and
     * writes the length little-endian in the index instead. A string over 65535 encoded bytes
     * makes writeUTF throw.
     */
    static byte[] table(String[] s) throws IOException {
        B b = new B().u32(s.length), body = new B();
        for (String x : s) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new DataOutputStream(o).writeUTF(x);
            byte[] u = o.toByteArray();
            b.u16(u.length - 2);
            body.write(u, 2, u.length - 2);
        }
        return b.a(body).toByteArray();
    }

    static final String HELP = "Left/right: walk.|Up: jump. Up-left/up-right: jump that way.|Down: crouch.|"
        + "FIRE: attack.|0: guard.|Jump at a green vine and hold up to climb.|Walk into a wall edge to grab and pull up.|"
        + "Red: enemy. Hit it with FIRE.|Yellow: item. Walk over it.|Yellow and black: the exit. Walk in to finish.|"
        + "Lose all health and the level is lost.|Pause: PAUSE button or Back.|Good luck!";

    /** Strings of table k (data-format.md 4.2) for one language. */
    static String[] texts(int k, String code, String name) {
        String[] h = HELP.split("\\|");
        if (k == 0) {
            // Table 0 has 95 slots; any slot not named below reads "-".
            String[] s = new String[95];
            Arrays.fill(s, "-");
            String[] m = ("0=Main menu|1=New game|2=Continue|3=Levels|4=Options|5=Records|6=Help|7=About|8=Exit|"
                + "9=Tap to start|10=Level|12=Resume|13=Restart|14=Are you sure?|15=Yes|16=No|17=OK|18=Back|20=Skip|"
                + "21=Turn sound on?|22=On|23=Off|24=Sound|26=Loading|27=Restart this level?|28=Online|29=Slot 1|"
                + "30=Slot 2|31=Slot 3|32=Finish the game on Slot 1 first.|33=Finish the game on Slot 2 first.|34=Extras|35=Time attack|36=Survival|"
                + "37=Finish each level as fast as you can.|38=Stay alive as long as you can.|39=Press FIRE|40=Welcome!|"
                + "41=Move with the pad, jump with up.|42=Reach the exit of each level.|43=Placeholder data|"
                + "44=Erase all saved progress?|45=Restart|46=How to play|47=Moves|69=Not available yet|70=Kills|71=Retries|"
                + "72=Items|73=Time|74=Bonus|75=Total|76=Menu|77=Partner|78=Hero|79=Profile|80=Reset data|82=Completed|"
                + "83=Not completed|84=Limit|85=Best|86=Locked|87=Vibration|88=Select|90=Please wait|91=Online|92=Language|"
                + "94=Touch pad").split("\\|");
            // Each entry "n=text" is stored at index n. For example, "14=Are you sure?" sets
            // s[14].
            for (String x : m) s[Integer.parseInt(x.split("=")[0])] = x.split("=")[1];
            // Slots 63-68 take the first six help lines.
            for (int i = 0; i < 6; i++) s[63 + i] = h[i];
            s[89] = code;
            s[93] = name;
            return s;
        }
        if (k == 1) return new String[]{"Placeholder game data^Version X.X.X^Made with the data generator"};
        if (k == 2) {
            String[] s = ("Grass|Hills|Fast run|Caves|-|Tower|-|Sky run|Forest|Castle|Gate").split("\\|");
            String[] r = new String[23];
            for (int i = 0; i < 11; i++) {
                r[i] = s[i];
                // Descriptions sit 11 after their names; levels 2 and 7 get the run text, and slot
                // 22 holds the survival text.
                r[11 + i] = i == 2 || i == 7 ? "Run ahead, grab the item and reach the exit." : "Grab the yellow item, beat the red enemy and reach the exit.";
            }
            r[22] = "Survive as long as you can.";
            return r;
        }
        if (k == 3) return new String[]{"Placeholder data"};
        String[] s = new String[k == 13 ? 65 : 250];
        // Tables 4-12 hold 250 "Text n.i" strings; k = 4, i = 7 gives "Text 1.7". Table 13 has 65
        // entries in which indexes 2-14 and 34-46 give the 13 help lines in order, and the rest
        // take h[i % 13].
        for (int i = 0; i < s.length; i++) s[i] = k < 13 ? "Text " + (k - 3) + "." + i : h[i >= 34 && i < 47 ? i - 34 : i >= 2 && i < 15 ? i - 2 : i % 13];
        if (k == 13) { s[0] = "Tap to start"; s[1] = "Press FIRE"; }
        if (k == 5) s[0] = "1Your partner waits ahead: walk up to take over, then walk on to hand back.";
        return s;
    }
}
