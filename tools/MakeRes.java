/*
 * Writes every resource file the game loads into src/main/resources/res: single-colour PNGs, font
 * metrics, the role table with each type's animation, the tile set and two sets of stage packs.
 * Stages are built in memory as Stage objects, whose piece records and six-slot event scripts are
 * byte arrays made with cmd, script and concat. write then splits each stage into a map entry, a
 * piece entry and an event entry, each prefixed by its length. Piece ids returned by Stage.piece
 * are one-based positions in a stage's list, and script commands name pieces by them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources under src/main/resources/res: blank flat-colour
 * placeholder art, the font metrics, the piece-type table, the tile set, the
 * animations and the stage files, in the formats the game reads.
 * Run from the project folder: java tools/MakeRes.java
 */
public class MakeRes {

    static final File DIR = new File("src/main/resources/res");

    // Piece types, indexed by type: image and animation name, size, colour, value, then the
    // flag bytes of role.bin (true is written as 0): solid, usable (selected), flies (autoReset),
    // hidden (breakable), locked (blocksOthers), blocks (jumpable), movable, jumpable (object layer),
    // fragile; last, the requested states drawn blank.
    static final Object[][] TYPES = {
        {"hero", 16, 28, 0x2E6FD8, 0, "movable"},
        {"guard", 16, 28, 0xC83232, 0, "solid movable"},
        {"crate", 26, 22, 0xA0703A, 0, "locked movable"},
        {"wall", 28, 26, 0x8A8A8A, 0, "hidden movable", 2},
        {"barrel", 18, 22, 0xD8A020, 0, "flies movable", 2},
        {"key", 12, 8, 0xF0E040, 0, "blocks jumpable"},
        {"door", 28, 30, 0x6A4A2A, 0, "solid", 0},
        {"exit", 26, 10, 0x30D060, 0, "blocks jumpable"},
        {"lever", 10, 20, 0x40C0C0, 0, "solid movable"},
        {"trap", 24, 8, 0xE04080, 0, "", 2},
        {"gate", 28, 24, 0x5050A0, 0, "", 2},
        {"lift", 28, 10, 0xB0B0B0, 4, "jumpable"},
        {"supply", 16, 12, 0x508030, 0, "blocks jumpable"},
        {"pipe", 30, 6, 0x707070, 0, "usable movable"},
        {"crate", 26, 22, 0xA0703A, 0, ""},
        {"crate", 26, 22, 0xA0703A, 0, ""},
        {"crate", 26, 22, 0xA0703A, 0, ""},
        {"crate", 26, 22, 0xA0703A, 0, ""},
        {"crate", 26, 22, 0xA0703A, 0, ""},
        {"crate", 26, 22, 0xA0703A, 0, ""},
        {"anna", 16, 28, 0xE070C0, 0, "solid movable"},
        {"colonel", 16, 28, 0x607030, 0, "solid movable"},
    };
    /**
     * Fixes the order of the nine flag bytes written per type in role.bin; a word in a type's flag
     * string that is not listed here sets no flag.
     */
    static final String[] FLAGS = {"solid", "usable", "flies", "hidden", "locked", "blocks", "movable", "jumpable", "fragile"};
    /**
     * Row indices into TYPES, used as piece types; rows 14 to 19 repeat the flagless crate and
     * have no constant.
     */
    static final int HERO = 0, GUARD = 1, CRATE = 2, WALL = 3, BARREL = 4, KEY = 5, DOOR = 6, EXIT = 7, LEVER = 8,
            TRAP = 9, GATE = 10, LIFT = 11, SUPPLY = 12, PIPE = 13, ANNA = 20, COLONEL = 21;

    // Script commands (StageController).
    static final int SAY = 0, CLEAR = 1, REQUEST = 2, TOGGLE = 3, MOVE = 4, SHOW = 5, ANIM = 6, GIVE = 7, NEED = 8,
            REMOVE = 9, CAMERA = 10, WAIT = 11;

    public static void main(String[] args) throws IOException {
        DIR.mkdirs();
        png("logo2", 120, 60, 0x2850A0);
        png("coverb", 176, 208, 0x203828);
        png("nums", 88, 11, 0xF0F0F0);
        png("shadow", 22, 12, 0x60000000);
        png("tip", 12, 12, 0xFFE020);
        png("jiantou", 36, 9, 0xA2F3F5);
        png("button", 40, 20, 0x4080C0);
        png("b", 16, 16, 0x303030);
        png("key", 16, 16, 0xF0E040);
        png("bar", 8, 8, 0x28794F);
        png("chooseLevelFinger", 24, 14, 0xF0C040);
        png("chooseLevelBar", 150, 14, 0x1E5030);
        png("chooseLevelArrow", 15, 16, 0xA2F3F5);
        png("jc0", 8, 5, 0xFFFF00);
        png("jc1", 5, 8, 0xFFFF00);
        png("bom", 12, 12, 0x101010);
        int[] shows = {0x402020, 0x204020, 0x202040, 0x404020, 0x204040};
        for (int i = 0; i < shows.length; i++) {
            png("show" + i, 176, 208, shows[i]);
        }
        font();
        types();
        tileSet();
        stages();
    }

    static void png(String name, int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The alpha byte decides transparency: 0x60000000 (shadow) keeps alpha 0x60, while a
        // colour such as 0x2E6FD8 has a zero top byte and is drawn opaque instead of invisible.
        g.setColor(new Color(argb, (argb >>> 24) != 0));
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", new File(DIR, name + ".png"));
    }

    /**
     * Returns PNG bytes of a strip 15 pixels high with one diamond per colour; tile i spans x from
     * 32i to 32i+32, with its side points at y 7, top at 0 and bottom at 15.
     */
    static byte[] diamonds(int[] colours) throws IOException {
        BufferedImage image = new BufferedImage(32 * colours.length, 15, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillPolygon(new int[]{i * 32, i * 32 + 16, i * 32 + 32, i * 32 + 16}, new int[]{7, 0, 7, 15}, 4);
        }
        return encode(image);
    }

    static byte[] box(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** font.ssf: the line height and the advance of each character as the game's font draws it. */
    static void font() throws IOException {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1x1 image serves only to obtain AWT font metrics, so the widths come from the
        // building machine's 9-point bold SansSerif.
        FontMetrics metrics = image.createGraphics().getFontMetrics(new Font("SansSerif", Font.BOLD, 9));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR, "font.ssf")));
        // The header follows the order BitmapFont reads: line height, first character 32, count
        // 95; the loop then writes exactly 95 widths for 32 to 126, and BitmapFont measures any
        // other character as '?'.
        out.writeByte(metrics.getHeight());
        out.writeByte(32);
        out.writeByte(95);
        for (char c = 32; c < 127; c++) {
            out.writeByte(metrics.charWidth(c));
        }
        out.close();
    }

    /** role.bin, each type's image and animation, and the thumbnails. */
    static void types() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR, "role.bin")));
        // role.bin starts with the number of types as a short; each record then holds the value
        // byte, the name twice and nine flag bytes.
        out.writeShort(TYPES.length);
        for (int t = 0; t < TYPES.length; t++) {
            Object[] type = TYPES[t];
            String name = (String) type[0];
            int w = ((Integer) type[1]).intValue();
            int h = ((Integer) type[2]).intValue();
            out.writeByte(((Integer) type[4]).intValue());
            out.writeUTF(name);
            out.writeUTF(name);
            // Spaces on both sides make indexOf match whole words: "locked movable" becomes "
            // locked movable ", so only flags 4 and 6 are written 0, and an empty string writes
            // all nine as 1.
            String flags = " " + type[5] + " ";
            for (int f = 0; f < FLAGS.length; f++) {
                out.writeByte(flags.indexOf(" " + FLAGS[f] + " ") >= 0 ? 0 : 1);
            }
            png(name, w, h, ((Integer) type[3]).intValue());
            // The optional seventh element names the sequence drawn blank; -1 matches no sequence
            // index.
            int blank = type.length > 6 ? ((Integer) type[6]).intValue() : -1;
            // Only the hero gets 45 sequences, and that count is what animation tests to choose
            // its frame counts; every other type gets 13.
            animation(name, w, h, t == HERO ? 45 : 13, blank);
        }
        out.close();
        png("herot", 32, 32, 0x2E6FD8);
        png("annat", 32, 32, 0xE070C0);
        png("colonelt", 32, 32, 0x607030);
        png("guardt", 32, 32, 0xC83232);
        // the marks over a guard's head: three marks, each shown once (phase 0) then held (phase 1)
        DataOutputStream tip = new DataOutputStream(new FileOutputStream(new File(DIR, "tip.dat")));
        // Same five-byte header that animation writes: 12x12 frames anchored at 6,44 and six
        // sequences, each written below as four frames of frame 0.
        tip.write(new byte[]{12, 12, 6, 44, 6});
        for (int s = 0; s < 6; s++) {
            tip.write(new byte[]{4, 0, 0, 0, 0});
        }
        tip.close();
    }

    /**
     * A .dat file: frame size, anchor, then the sequences. The characters' moves last
     * as many frames as Piece gives them; the objects' sequences follow their requested
     * states, 1 and 3 being the changes between 0 and 2, and 3 the breaking as well.
     * Frame 1 lies outside the one-frame image and draws nothing.
     */
    static void animation(String name, int w, int h, int count, int blank) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR, name + ".dat")));
        out.write(new byte[]{(byte) w, (byte) h, (byte) (w / 2), (byte) (h - 4), (byte) count});
        for (int s = 0; s < count; s++) {
            int frames;
            if (count == 45) {
                // The hero's sequences: 0 to 3 and 20 to 23 get one frame, 4 to 19 and 24 to 27
                // four, 28 to 35 six, 36 to 44 ten.
                frames = s < 4 || (s >= 20 && s < 24) ? 1 : s < 20 || (s >= 24 && s < 28) ? 4 : s < 36 ? 6 : 10;
            } else if (name.equals("guard") || name.equals("anna") || name.equals("colonel")) {
                // Guard, Anna and the Colonel: sequences 0 to 3 one frame, 4 to 7 four, 8 to 12
                // ten.
                frames = s < 4 ? 1 : s < 8 ? 4 : 10;
            } else {
                // Objects: sequence 1 has four frames, sequence 3 six, all others one.
                frames = s == 1 ? 4 : s == 3 ? 6 : 1;
            }
            out.writeByte(frames);
            for (int f = 0; f < frames; f++) {
                // Each frame is one index byte; with blank 2, as for the wall, sequence 2's single
                // frame is 1 and every other frame is 0.
                out.writeByte(s == blank ? 1 : 0);
            }
        }
        out.close();
    }

    /** 0.mpd: the tile sheet and its tiles' flags, then the object sprites. */
    static void tileSet() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR, "0.mpd")));
        // The tiles come in the order floor, inner wall, sink, water, matching the numbers map
        // writes for '.', '=', 'S' and '~'.
        byte[] sheet = diamonds(new int[]{0x9A9A8A, 0x3A3A44, 0x6A4A2A, 0x2A5AB0});
        out.writeInt(sheet.length);
        out.write(sheet);
        out.write(new byte[]{32, 16, 4, 1});
        // tiles: floor, inner wall (occupied), sink (occupied, safe), water (occupied)
        out.write(new byte[]{4, 0, 1, 2, 3, 0, 0, 0, 0, 0x00, 0x40, 0x41, 0x40});
        // Number of sprites that follow; map's sprite types, 0 for 'B' and 1 for 'h', index these
        // two.
        out.writeByte(2);
        // sprite 0: a tall block that stops the way and can be climbed along (cost above 16)
        sprite(out, box(32, 26, 0x5A5A6A), 0, 11, 20, 1);
        // sprite 1: a low box the player can stand on, out of the guards' sight
        sprite(out, box(32, 18, 0x7A6A3A), 0, 3, 8, 0);
        out.close();
    }

    /**
     * Each sprite: PNG length and bytes, then eight bytes with the anchor in the third and fourth
     * and the cost and occupied flag last.
     */
    static void sprite(DataOutputStream out, byte[] png, int anchorX, int anchorY, int cost, int occupied) throws IOException {
        out.writeInt(png.length);
        out.write(png);
        out.write(new byte[]{0, 0, (byte) anchorX, (byte) anchorY, 1, 1, (byte) cost, (byte) occupied});
    }

    // ---- stages ----

    /** One stage: the map rows ('#' no tile, '=' inner wall, '.' floor, 'S' sink, '~' water, 'B' block, 'h' low box). */
    static final class Stage {
        /**
         * Every row must be as long as the first: map takes the column count from row 0 and reads
         * each row up to it, so a shorter row throws.
         */
        String[] rows;
        /**
         * One record per piece: type, x, y, role, its state bytes, the number of waypoint pairs,
         * then the waypoints.
         */
        List<byte[]> pieces = new ArrayList<byte[]>();
        /**
         * Kept parallel to pieces: entry i holds six concatenated scripts for piece i+1, an attack
         * and a guard script for each of the signals 0, 1 and 2.
         */
        List<byte[]> scripts = new ArrayList<byte[]>();
        /**
         * Defaults to the empty script, the single count byte 0, so a stage without an intro still
         * writes a valid one.
         */
        byte[] intro = script();

        Stage(String... rows) {
            this.rows = rows;
        }

        /** Adds a piece; returns its id. state holds Piece.readState's bytes for the role. */
        int piece(int type, int x, int y, int role, int[] state, int... waypoints) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(new byte[]{(byte) type, (byte) x, (byte) y, (byte) role});
            for (int b : state) {
                bytes.write(b);
            }
            // Waypoints come as x,y pairs, so the base's guard, with ten values, writes 5.
            bytes.write(waypoints.length / 2);
            for (int w : waypoints) {
                bytes.write(w);
            }
            pieces.add(bytes.toByteArray());
            byte[] none = script();
            scripts.add(concat(none, none, none, none, none, none));
            // Ids are one-based: the first piece added returns 1, which is why on subtracts 1.
            return pieces.size();
        }

        /** Sets a piece's attack and guard script for a signal (0 none, 1 activate, 2 release). */
        void on(int id, int signal, byte[] attack, byte[] guard) {
            byte[][] parts = new byte[6][];
            byte[] all = scripts.get(id - 1);
            int at = 0;
            // The six scripts are stored back to back with no index, so each is split off by
            // walking its commands with scriptLength.
            for (int i = 0; i < 6; i++) {
                int length = scriptLength(all, at);
                parts[i] = java.util.Arrays.copyOfRange(all, at, at + length);
                at += length;
            }
            // Signal s owns slots 2s (attack) and 2s+1 (guard); signal 2 replaces slots 4 and 5,
            // and a signal above 2 throws.
            parts[signal * 2] = attack;
            parts[signal * 2 + 1] = guard;
            scripts.set(id - 1, concat(parts));
        }
    }

    /**
     * Walks the layout ScriptReader.readScript reads: a count byte, then per command an argument
     * count and arguments, then a writeUTF text with its two-byte length. For script(cmd(CLEAR)),
     * bytes 1,1,1,0,0, p moves from 1 to 3 to 5.
     */
    static int scriptLength(byte[] data, int at) {
        int count = data[at] & 0xFF;
        int p = at + 1;
        for (int i = 0; i < count; i++) {
            p += 1 + (data[p] & 0xFF);
            p += 2 + ((data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF));
        }
        return p - at;
    }

    /** A command: its argument bytes (the command first), and a text. */
    static byte[] cmd(String text, int... args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(args.length);
        for (int a : args) {
            out.writeByte(a);
        }
        out.writeUTF(text);
        return bytes.toByteArray();
    }

    static byte[] cmd(int... args) throws IOException {
        return cmd("", args);
    }

    /**
     * Prefixes the concatenated commands with their count as one byte, so more than 255 commands
     * would wrap; script() alone gives the empty script, the single byte 0.
     */
    static byte[] script(byte[]... commands) {
        byte[] all = concat(commands);
        byte[] out = new byte[all.length + 1];
        out[0] = (byte) commands.length;
        System.arraycopy(all, 0, out, 1, all.length);
        return out;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            bytes.write(p, 0, p.length);
        }
        return bytes.toByteArray();
    }

    static void stages() throws IOException {
        // The story pack: the prologue, then 16 base stages, each a fresh but identical Stage, 17
        // entries in all.
        List<Stage> story = new ArrayList<Stage>();
        story.add(prologue());
        for (int i = 1; i <= 16; i++) {
            story.add(base());
        }
        write(story, "map.pak", "spit.pak", "event.pak");
        List<Stage> special = new ArrayList<Stage>();
        special.add(guards(false));
        special.add(guards(true));
        write(special, "m0.pak", "s0.pak", "e0.pak");
    }

    /** Stage 0: Michael meets the Colonel and Anna, then takes the exit. */
    static Stage prologue() throws IOException {
        Stage s = new Stage(
                "##########",
                "#........#",
                "#........#",
                "#........#",
                "#..h.....#",
                "#........#",
                "#........#",
                "##########");
        int hero = s.piece(HERO, 2, 5, 0, new int[]{3, 0, 0, 0, 0, 0, 0, 2});
        int colonel = s.piece(COLONEL, 6, 2, 1, new int[]{1, 1});
        int anna = s.piece(ANNA, 3, 2, 1, new int[]{1, 0});
        int exit = s.piece(EXIT, 7, 6, 7, new int[]{0});
        // Replaces the default empty intro; SAY is given type constants such as COLONEL, while
        // MOVE and ANIM are given piece ids.
        s.intro = script(
                cmd(CAMERA, 5, 3),
                cmd("Michael, our men found Dr.King's new base. Ellen is held inside.", SAY, COLONEL),
                cmd(MOVE, anna, 3, 2),
                cmd(ANIM, anna, 5),
                cmd("I have the plans of the base. Stay out of the guards' sight.", SAY, ANNA),
                cmd("Understood. I will bring her back.", SAY, HERO),
                cmd(ANIM, colonel, 4),
                cmd(WAIT, 10),
                cmd("Take the exit when you are ready. Good luck.", SAY, COLONEL));
        // Only the exit gets scripts: its signal-0 attack script is CLEAR and its guard script
        // stays empty.
        s.on(exit, 0, script(cmd(CLEAR)), script());
        return s;
    }

    /**
     * The base: push the crate into the sink, or blow up the wall, to reach the key; open the
     * door with it and slip past the guard, whose sight the row of blocks cuts, to the exit.
     * The lever opens the gate to the trapped corner and starts the lift; the pipes can be
     * held across the water.
     */
    static Stage base() throws IOException {
        Stage s = new Stage(
                "##############",
                "#....=.......#",
                "#....B.......#",
                "#....B.......#",
                "#....Bh......#",
                "=.=S==BBBBBBB=",
                "#............#",
                "#.....~~~....#",
                "#.....~~~.B==#",
                "#............#",
                "#............#",
                "##############");
        // Ids by call order: hero 1, crate 2, key 3, door 4, guard 5, exit 6, wall 7, barrel 8,
        // supply 9, lever 10, gate 11, trap 12, lift 13, pipes 14 to 16.
        s.piece(HERO, 2, 9, 0, new int[]{0, 0, 0, 0, 0, 0, 0, 2});
        s.piece(CRATE, 3, 7, 3, new int[]{});
        int key = s.piece(KEY, 1, 2, 6, new int[]{0, 1, 1});
        int door = s.piece(DOOR, 5, 1, 10, new int[]{0});
        int guard = s.piece(GUARD, 7, 4, 2, new int[]{3, 1, 0, 0, 0, 0, 0, 0, 0, 0}, 7, 4, 8, 4, 9, 4, 10, 4, 11, 4);
        int exit = s.piece(EXIT, 12, 1, 7, new int[]{0});
        s.piece(WALL, 1, 5, 11, new int[]{});
        s.piece(BARREL, 2, 7, 11, new int[]{});
        int supply = s.piece(SUPPLY, 7, 3, 6, new int[]{0, 0, 0});
        int lever = s.piece(LEVER, 5, 10, 5, new int[]{0});
        int gate = s.piece(GATE, 9, 9, 9, new int[]{1, 9, 10});
        s.piece(TRAP, 11, 10, 8, new int[]{0, 0});
        int lift = s.piece(LIFT, 6, 7, 14, new int[]{0}, 6, 7, 7, 7, 8, 7);
        s.piece(PIPE, 6, 8, 11, new int[]{});
        s.piece(PIPE, 7, 8, 11, new int[]{});
        s.piece(PIPE, 8, 8, 11, new int[]{});
        s.on(key, 0, script(cmd(GIVE, 0, 1), cmd(REMOVE, key)), script());
        s.on(door, 0, script(cmd(GIVE, 0, -1), cmd(TOGGLE, door)), script(cmd("The door is locked !", NEED, 0, 1)));
        s.on(exit, 0, script(cmd(CLEAR)), script());
        // Signal 2 lands these scripts in the guard's slots 4 and 5; SHOW names the supply by its
        // id.
        s.on(guard, 2, script(cmd("Ugh ... the bombs ... are in the corner ...", SAY, GUARD), cmd(SHOW, supply, 7, 3)), script());
        s.on(supply, 0, script(cmd("Two more bombs.", SAY, HERO), cmd(GIVE, 1, 2), cmd(REMOVE, supply)), script());
        s.on(lever, 0, script(cmd(TOGGLE, gate), cmd(REQUEST, lift, 1)), script());
        return s;
    }

    /**
     * The special challenge maps. The first: a guard on watch faces the way in; go round him
     * and take him from behind. The second: two patrols across a canal.
     */
    static Stage guards(boolean second) throws IOException {
        Stage s = new Stage(
                "############",
                "#..........#",
                "#.B..B..B..#",
                "#..........#",
                second ? "#~~~..~~~..#" : "#..........#",
                "#..........#",
                "#.B..B..B..#",
                "#..........#",
                "############");
        int exit;
        if (second) {
            s.piece(HERO, 1, 7, 0, new int[]{0, 0, 0, 0, 0, 0, 0, 1});
            s.piece(GUARD, 3, 1, 2, new int[]{1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, 3, 1, 3, 2, 3, 3);
            s.piece(GUARD, 7, 7, 2, new int[]{0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, 7, 7, 7, 6, 7, 5);
            exit = s.piece(EXIT, 10, 1, 7, new int[]{0});
        } else {
            s.piece(HERO, 1, 4, 0, new int[]{3, 0, 0, 0, 0, 0, 0, 1});
            int guard = s.piece(GUARD, 8, 4, 2, new int[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            exit = s.piece(EXIT, 10, 1, 7, new int[]{0});
            s.on(guard, 2, script(cmd("Urgh ...", SAY, GUARD)), script());
        }
        s.on(exit, 0, script(cmd(CLEAR)), script());
        return s;
    }

    static void write(List<Stage> stages, String mapFile, String pieceFile, String eventFile) throws IOException {
        // Each of the three packs starts with one byte for the stage count, then holds one
        // length-prefixed entry per stage in the same order.
        DataOutputStream maps = new DataOutputStream(new FileOutputStream(new File(DIR, mapFile)));
        DataOutputStream pieces = new DataOutputStream(new FileOutputStream(new File(DIR, pieceFile)));
        DataOutputStream events = new DataOutputStream(new FileOutputStream(new File(DIR, eventFile)));
        for (DataOutputStream out : new DataOutputStream[]{maps, pieces, events}) {
            out.writeByte(stages.size());
        }
        for (Stage s : stages) {
            entry(maps, map(s));
            entry(pieces, pieces(s));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An event entry: the intro script, a byte with the number of pieces, then each
            // piece's six scripts in id order.
            bytes.write(s.intro);
            bytes.write(s.scripts.size());
            for (byte[] scripts : s.scripts) {
                bytes.write(scripts);
            }
            entry(events, bytes.toByteArray());
        }
        maps.close();
        pieces.close();
        events.close();
    }

    static void entry(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }

    static byte[] map(Stage s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int rows = s.rows.length;
        int columns = s.rows[0].length();
        out.write(new byte[]{0, (byte) columns, (byte) rows});
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream xs = new ByteArrayOutputStream();
        ByteArrayOutputStream ys = new ByteArrayOutputStream();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                char c = s.rows[y].charAt(x);
                // Each cell's tile comes from the character's position in "#=S~": '#' is at 0 and
                // becomes -1, written 0xFF; '=' gives 1, 'S' 2, '~' 3; '.', 'B', 'h' and any other
                // character give floor 0.
                out.writeByte("#=S~".indexOf(c) == 0 ? -1 : "#=S~".indexOf(c) > 0 ? "#=S~".indexOf(c) : 0);
                if (c == 'B' || c == 'h') {
                    types.write(c == 'B' ? 0 : 1);
                    xs.write(x);
                    ys.write(y);
                }
            }
        }
        // The sprite list is written as a count, then all types, then all x values, then all y
        // values, not one record per sprite.
        out.writeInt(types.size());
        out.write(types.toByteArray());
        out.write(xs.toByteArray());
        out.write(ys.toByteArray());
        // Lists each piece type the stage uses once, in ascending order, after a short count; for
        // the prologue that is 4, then 0, 7, 20, 21.
        boolean[] used = new boolean[TYPES.length];
        int count = 0;
        for (byte[] p : s.pieces) {
            if (!used[p[0]]) {
                used[p[0]] = true;
                count++;
            }
        }
        out.writeShort(count);
        for (int t = 0; t < used.length; t++) {
            if (used[t]) {
                out.writeByte(t);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] pieces(Stage s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Like the map's sprite list, the fields go out column-wise: the piece count, every type,
        // every x, every y, then each piece's remaining bytes from role onward, in id order.
        bytes.write(s.pieces.size());
        for (int field = 0; field < 3; field++) {
            for (byte[] p : s.pieces) {
                bytes.write(p[field]);
            }
        }
        for (byte[] p : s.pieces) {
            bytes.write(p, 3, p.length - 3);
        }
        return bytes.toByteArray();
    }
}
