/*
 * Gives the game access to the entries of one resource pack. open reads the resource through the
 * screen and splits it into an offsets table, a lengths table and the data. readBytes copies one
 * entry out and hands the copy to GameScreen.decryptResource, and readImage and loadImage build an
 * Image from that copy. While the pack is open, reads reuse its data; otherwise each read loads
 * the resource again.
 */
import javax.microedition.lcdui.Image;

/**
 * One resource pack, the resource "/n". Its layout is the entry count as a 16-bit value, then
 * the offsets table and the lengths table, two bytes an entry each, then the data. Every 16-bit
 * value is stored low byte first; entry e is the lengths[e] bytes at offsets[e] in the data.
 */
public class SpriteSheet {
    /**
     * The pack's data while it is open, else null.
     */
    public byte[] data;
    /**
     * Each entry's offset in data, two bytes an entry, low byte first.
     */
    public byte[] offsets;
    /**
     * Each entry's length, two bytes an entry, low byte first.
     */
    public byte[] lengths;

    private int id;

    /**
     * Stands for the pack resource "/id"; nothing is read until open.
     */
    public SpriteSheet(int id) {
        this.id = id;
    }

    /**
     * Reads the whole pack and fills data, offsets and lengths.
     */
    public void open() {
        byte[] pack = EventQueue.screen.loadResource("/" + id);
        int count = BJGame.readShort(pack[0], pack[1]);
        offsets = new byte[count * 2];
        lengths = new byte[count * 2];
        // The two tables take count * 4 bytes after the 2-byte count, so with 3 entries the data
        // starts at byte 14 of the resource.
        data = new byte[pack.length - 2 - count * 4];
        System.arraycopy(pack, 2, offsets, 0, count * 2);
        System.arraycopy(pack, 2 + count * 2, lengths, 0, count * 2);
        System.arraycopy(pack, 2 + count * 4, data, 0, data.length);
    }

    /**
     * Lets the pack's data and tables go.
     */
    public void close() {
        data = null;
        offsets = null;
        lengths = null;
    }

    /**
     * Returns a copy of entry index after GameScreen.decryptResource(copy, headerSize). A pack
     * that is not open is opened and closed again for the call.
     */
    public byte[] readBytes(int index, int headerSize) {
        boolean wasOpen = data != null;
        if (!wasOpen) {
            open();
        }
        // Offsets count from the start of data, not from the start of the resource.
        int offset = BJGame.readShort(offsets[index * 2], offsets[index * 2 + 1]);
        byte[] copy = new byte[BJGame.readShort(lengths[index * 2], lengths[index * 2 + 1])];
        System.arraycopy(data, offset, copy, 0, copy.length);
        // The pack is closed before decryptResource runs, and only the copy is handed over, so
        // data itself is never passed on.
        if (!wasOpen) {
            close();
        }
        EventQueue.screen.decryptResource(copy, headerSize);
        return copy;
    }

    /**
     * Creates the image held in entry index, read as readBytes does.
     */
    public Image readImage(int index, int headerSize) {
        byte[] bytes = readBytes(index, headerSize);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Creates the image of entry index with the 19-byte header, whether the pack is open or not.
     */
    public Image loadImage(int index) {
        return readImage(index, 19);
    }
}
