/*
 * Reads resources packed in the application: open turns a resource path into a data stream and
 * fails with that path when it is absent, readList and readEntry walk a pak's header through it,
 * and readImage decodes one entry as an image. Each reader opens a fresh stream and reads from the
 * start, so fetching an entry means reading the whole header and every earlier entry's bytes. Read
 * errors become RuntimeExceptions that name the pak.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource and log helpers. A .pak is a resource archive: an int entry count, then each entry's
 * UTF name and int length, then the entries' bytes in the same order.
 */
public final class GameUtil {

    public static String[] readList(String pak) {
        DataInputStream in = GameUtil.open(pak);
        try {
            String[] names = new String[in.readInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
                // The length is read only to move on to the next name.
                in.readInt();
            }
            in.close();
            return names;
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append(pak).append(": ").append(e).toString());
        }
    }

    public static byte[] readEntry(String pak, String name) {
        DataInputStream in = GameUtil.open(pak);
        try {
            int count = in.readInt();
            // Bytes of the entries before the wanted one, and its own length.
            int skip = 0;
            int length = -1;
            for (int i = 0; i < count; i++) {
                String entry = in.readUTF();
                int size = in.readInt();
                // Once the entry is found, the rest of the header is still read so that the stream
                // stops at the first entry's bytes; later sizes are not added to skip. With
                // duplicate names the first wins. Example: entries a (10), b (4), c (7), wanting
                // b: skip 10, length 4, then 10 bytes dropped and 4 read.
                if (length >= 0) {
                    continue;
                }
                if (entry.equals(name)) {
                    length = size;
                } else {
                    skip += size;
                }
            }
            if (length < 0) {
                // Thrown as an IOException so the catch below adds the pak name, as for any read
                // failure.
                throw new IOException(new StringBuffer().append("no entry ").append(name).toString());
            }
            in.readFully(new byte[skip]);
            byte[] data = new byte[length];
            in.readFully(data);
            in.close();
            return data;
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append(pak).append(": ").append(e).toString());
        }
    }

    public static Image readImage(String pak, String name) {
        byte[] data = GameUtil.readEntry(pak, name);
        return Image.createImage(data, 0, data.length);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void separator() {
        GameUtil.log("----------------------------------------");
    }

    static DataInputStream open(String path) {
        // getResourceAsStream gives null for a missing resource; the check turns that into an
        // error naming the path.
        InputStream in = GameUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException(new StringBuffer().append(path).append(": not found").toString());
        }
        return new DataInputStream(in);
    }
}
