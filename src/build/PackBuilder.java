/*
 * Turns the source folders into the binary packs and the MIDI file that the game reads at run
 * time. main passes packs 0 to 4 to pack, which picks a reader by file suffix. lines strips
 * comments from text sources. assemble (with instruction, tokens and number) turns a script into
 * byte code, and map turns a map into its two planes. The entries are then laid out in the count,
 * offsets, lengths and data format that SpriteSheet.open splits. tune writes the note list as a
 * type 0 MIDI file, and word writes every 16-bit value low byte first, as BJGame.readShort reads
 * it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Builds the game's resource packs at build time; not part of the MIDlet.
 * Usage: java PackBuilder.java SOURCE_DIR OUTPUT_DIR.
 *
 * Each folder SOURCE_DIR/n (0 to 4) becomes the pack resource "/n" (the layout SpriteSheet
 * reads). Its files are named "NN-name.ext" and NN is the entry they fill; entries no file names
 * stay empty. A ".script" file is assembled; a ".map" file fills entry NN with the tile planes and
 * NN + 1 with the collision plane; any other file (the PNGs) goes in as it is. SOURCE_DIR/5.tune
 * becomes the MIDI resource "/5".
 *
 * In every text source ';' starts a comment that runs to the end of the line (not inside quotes).
 *
 * A script holds one instruction a line: its name and its arguments, separated by blanks, as
 * EventQueue lists them. An argument is a number (decimal or 0x hex), a single character such as
 * '=' or '&gt;' (its character code), a label name, or "text" in double quotes. "N:" with a number
 * starts entry N, "name:" sets a label.
 *
 * A map has legend lines "key C TILE OVERLAY COLLISION", which give character C its tile id, its
 * overlay tile id and its collision byte, then a line "map", then one line a row of the map.
 *
 * A tune is a list of MIDI note numbers played a quarter note each (0 rests).
 */
public class PackBuilder {
    /**
     * The instructions by code, each its name and the letters of its arguments (b byte, w 16-bit
     * value, l label, c colour, t text), in EventQueue's order.
     */
    static final String[] OPS = {
            "end b", "yield", "jump l", "if b b w l", "set b w", "stage b", "runTitleMenu b",
            "runMap", "startBattle b b", "initBattle b", "resetStats", "addFighter b b", "drawMessage b b t",
            "computeKey b", "setLevel b b", "setUnitSprite b b b b b", "spawnUnit b b",
            "setUnitFrame b b", "setUnitPos b b b", "setUnitTarget b b", "resetUnits b",
            "setTile b b b", "setView b b", "scrollTo b b", "moveUnitTowards b b b",
            "drawIcon b b b", "clearScreen b", "fillScreen", "processKeys", "endAction",
            "renderIfReady", "showMessage b t", "loadStage", "resetBattleState", "resetResults",
            "loadSavedGame", "fadeIn b", "fadeOut b", "drawText t b b c c", "renderAndWait w"
    };

    /**
     * args[0] and args[1] must both be given. mkdirs lets the output folder be new, and each pack
     * file is written whole, replacing any older one.
     */
    public static void main(String[] args) throws Exception {
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        for (int n = 0; n <= 4; n++) {
            Files.write(new File(output, Integer.toString(n)).toPath(), pack(new File(source, Integer.toString(n))));
        }
        tune(new File(source, "5.tune"), new File(output, "5"));
    }

    /**
     * Worked example: files 00-a.png of 100 bytes and 02-b.script of 40 bytes give count 3,
     * offsets 0, 100, 100 and lengths 100, 0, 40. The result is 14 header bytes followed by 140
     * data bytes.
     */
    static byte[] pack(File folder) throws Exception {
        Map<Integer, byte[]> entries = new HashMap<>();
        int count = 0;
        File[] files = folder.listFiles();
        // Sorting fixes the order, so when two files name the same entry, the one that sorts last
        // wins.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            // The entry number is the text before the first '-'. A name without a '-' makes
            // indexOf return -1, and substring then throws.
            int index = Integer.parseInt(name.substring(0, name.indexOf('-')));
            if (name.endsWith(".script")) {
                entries.put(index, assemble(lines(file)));
            } else if (name.endsWith(".map")) {
                byte[][] planes = map(lines(file));
                entries.put(index, planes[0]);
                // index is advanced here so that count below also covers the collision entry.
                entries.put(++index, planes[1]);
            } else {
                entries.put(index, Files.readAllBytes(file.toPath()));
            }
            // count is one past the highest entry filled, and any gaps below it become empty
            // entries.
            count = Math.max(count, index + 1);
        }
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        ByteArrayOutputStream lengths = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        word(tables, count);
        for (int e = 0; e < count; e++) {
            byte[] entry = entries.getOrDefault(e, new byte[0]);
            // An empty entry gets the same offset as the entry after it and a length of 0.
            word(tables, data.size());
            word(lengths, entry.length);
            data.write(entry);
        }
        // Offsets and lengths are written as 16-bit words, which would drop the high bits of
        // anything larger, so all the data must fit in 65535 bytes.
        if (data.size() > 65535) {
            throw new IOException(folder + " holds more than 65535 bytes");
        }
        // After the count come all offsets, then all lengths, then the data, which is the order
        // SpriteSheet.open splits them in.
        tables.write(lengths.toByteArray());
        tables.write(data.toByteArray());
        return tables.toByteArray();
    }

    /**
     * The file's lines with comments and surrounding blanks removed.
     */
    static List<String> lines(File file) throws IOException {
        // Every line is kept, empty ones included. The quote state starts afresh on each line, so
        // a ';' that follows an unmatched quote stays part of the text.
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            boolean quoted = false;
            int end = line.length();
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == '"') {
                    quoted = !quoted;
                } else if (line.charAt(i) == ';' && !quoted) {
                    end = i;
                    break;
                }
            }
            lines.add(line.substring(0, end).trim());
        }
        return lines;
    }

    /**
     * Blank lines are dropped, then the highest "N:" sets the size of the entry table. With "0:"
     * and "3:" the table has 4 entries and is 9 bytes long.
     */
    static byte[] assemble(List<String> lines) throws IOException {
        List<String[]> code = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty()) {
                code.add(tokens(line));
            }
        }
        Map<String, Integer> labels = new HashMap<>();
        int entries = 0;
        for (String[] line : code) {
            if (line[0].matches("\\d+:")) {
                entries = Math.max(entries, Integer.parseInt(line[0].replace(":", "")) + 1);
            }
        }
        // Two passes: the first finds every label's offset, the second writes the code.
        ByteArrayOutputStream out = null;
        // An instruction's size depends only on its argument text, and a label always takes two
        // bytes, so the offsets found in pass 0 still hold in pass 1. In pass 1 every label used
        // before its own line is therefore already known.
        for (int pass = 0; pass < 2; pass++) {
            out = new ByteArrayOutputStream();
            // The table holds zeros while the code is laid out, and it is filled in only after the
            // last pass; it has the same size in both passes.
            byte[] table = new byte[1 + entries * 2];
            table[0] = (byte) entries;
            out.write(table);
            for (String[] line : code) {
                if (line[0].endsWith(":")) {
                    String label = line[0].substring(0, line[0].length() - 1);
                    // Entry labels go into the same map under "N" without the colon. That is how
                    // the table is filled below, and it also lets a jump name an entry.
                    labels.put(label, out.size());
                    continue;
                }
                instruction(out, line, labels, pass == 1);
            }
        }
        byte[] script = out.toByteArray();
        // Worked example: "0:" followed by "end 0" becomes 1, 3, 0, 0, 0. That is count 1, entry 0
        // at offset 3, then op 0 and its byte. An entry with no "N:" line keeps offset 0, which
        // EventQueue treats as absent.
        for (int e = 0; e < entries; e++) {
            Integer at = labels.get(Integer.toString(e));
            if (at != null) {
                // The low byte comes before the high byte, which is the order entryOffset reads
                // for an entry width of 2.
                script[1 + e * 2] = (byte) (at & 255);
                script[2 + e * 2] = (byte) (at >> 8);
            }
        }
        return script;
    }

    /**
     * The opcode is the name's position in OPS, so OPS must list the names in the same order as
     * the cases of EventQueue.runFrom.
     */
    static void instruction(ByteArrayOutputStream out, String[] line, Map<String, Integer> labels, boolean resolve) throws IOException {
        for (int op = 0; op < OPS.length; op++) {
            String[] form = OPS[op].split(" ");
            if (!form[0].equals(line[0])) {
                continue;
            }
            // The token count includes the name, just as form does, so "set 3" checked against
            // "set b w" fails here.
            if (form.length != line.length) {
                throw new IOException("wrong arguments: " + String.join(" ", line));
            }
            out.write(op);
            for (int a = 1; a < form.length; a++) {
                String arg = line[a];
                switch (form[a]) {
                    case "b":
                        // ByteArrayOutputStream.write keeps only the low eight bits, so 256 writes
                        // 0 and -1 writes 255.
                        out.write(number(arg));
                        break;
                    case "w":
                        word(out, number(arg));
                        break;
                    case "c":
                        // A colour is written as three bytes, low byte first: 0xC8B482 becomes
                        // 0x82, 0xB4, 0xC8, which EventQueue.c joins back together.
                        word(out, number(arg));
                        out.write(number(arg) >> 16);
                        break;
                    case "l":
                        Integer at = labels.get(arg);
                        if (resolve && at == null) {
                            throw new IOException("no label " + arg);
                        }
                        // In the first pass a label not yet seen is written as 0. This keeps the
                        // instruction the same width, so later offsets do not move.
                        word(out, at == null ? 0 : at);
                        break;
                    default:
                        // The quotes are cut off, and the length counts UTF-8 bytes rather than
                        // characters: three Chinese characters take 9 bytes.
                        byte[] text = arg.substring(1, arg.length() - 1).getBytes(StandardCharsets.UTF_8);
                        word(out, text.length);
                        out.write(text);
                }
            }
            return;
        }
        throw new IOException("no instruction " + line[0]);
    }

    /**
     * Splits a line at blanks, keeping a quoted text whole with its quotes.
     */
    static String[] tokens(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ' || line.charAt(i) == '\t') {
                i++;
            } else if (line.charAt(i) == '"') {
                // A quoted token runs to the next double quote, so blanks inside the quotes stay
                // in the token.
                int end = line.indexOf('"', i + 1) + 1;
                tokens.add(line.substring(i, end));
                i = end;
            } else {
                int end = i;
                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens.toArray(new String[0]);
    }

    static int number(String token) {
        // Only a one-character token that is not a digit is taken as a character code: "=" gives
        // 61, while "7" is parsed as the number 7.
        if (token.length() == 1 && !Character.isDigit(token.charAt(0))) {
            return token.charAt(0);
        }
        // Hex needs a lowercase "0x"; "0X10" reaches parseInt whole and throws.
        return token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
    }

    /**
     * Returns the tile planes (width, height, tile ids, overlay tile ids) and the collision plane
     * (width, height, collision bytes), as readTileMap and readCollisionMap read them.
     */
    static byte[][] map(List<String> lines) {
        Map<Character, int[]> keys = new HashMap<>();
        List<String> rows = new ArrayList<>();
        boolean inMap = false;
        // Before the "map" line, only lines that start with "key" are read. After it, every
        // non-empty line is a row.
        for (String line : lines) {
            String[] t = line.split("\\s+");
            if (inMap) {
                if (!line.isEmpty()) {
                    rows.add(line);
                }
            } else if (t[0].equals("map")) {
                inMap = true;
            } else if (t[0].equals("key")) {
                keys.put(t[1].charAt(0), new int[]{number(t[2]), number(t[3]), number(t[4])});
            }
        }
        // The first row sets the width, and every row is read to that width.
        int width = rows.get(0).length();
        int height = rows.size();
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        ByteArrayOutputStream collision = new ByteArrayOutputStream();
        word(tiles, width);
        word(tiles, height);
        word(collision, width);
        word(collision, height);
        // The map is walked twice, first for tile ids and then for overlay ids. The collision byte
        // is written only on the first walk, so collision holds one byte per cell. Example: one
        // row "ab", with a as 1 5 0 and b as 2 6 1, gives tiles 2 0 1 0 1 2 5 6 and collision 2 0
        // 1 0 0 1.
        for (int plane = 0; plane < 2; plane++) {
            for (String row : rows) {
                for (int x = 0; x < width; x++) {
                    int[] key = keys.get(row.charAt(x));
                    tiles.write(key[plane]);
                    if (plane == 0) {
                        collision.write(key[2]);
                    }
                }
            }
        }
        return new byte[][]{tiles.toByteArray(), collision.toByteArray()};
    }

    static void tune(File source, File target) throws Exception {
        // At 4 ticks to a quarter note, each number lasts 4 ticks. "60 0 62" plays 60 over ticks 0
        // to 4, rests over 4 to 8, and plays 62 over 8 to 12.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        long tick = 0;
        for (String line : lines(source)) {
            for (String note : line.split("\\s+")) {
                if (note.isEmpty()) {
                    continue;
                }
                int key = Integer.parseInt(note);
                if (key > 0) {
                    // Every note goes on channel 0 at velocity 96 and is switched off 4 ticks
                    // later.
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 96), tick));
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + 4));
                }
                tick += 4;
            }
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            // Type 0 writes the sequence's single track as a standard MIDI file.
            MidiSystem.write(sequence, 0, out);
        }
    }

    /**
     * Writes the low 16 bits, low byte first: 300 becomes 44, then 1, and any higher bits are
     * dropped.
     */
    static void word(ByteArrayOutputStream out, int value) {
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }
}
