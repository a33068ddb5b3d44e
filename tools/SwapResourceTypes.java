/*
 * Build step, run by pom.xml after aapt: Debian's aapt (aapt1) requires resource type 0x01 to be
 * attr, while R.java of this library has anim at 0x7f01 and attr at 0x7f02. public.xml pins them
 * the other way round, and this swaps the two type ids back in the packaged resources.arsc and in
 * the references of every compiled XML file.
 * Usage: java tools/SwapResourceTypes.java target/resources.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites an Android resource package in place: main loads every zip entry into memory, swap
 * edits resources.arsc, swapXml edits each binary XML file, and then all entries are written back.
 * The edits go through ByteBuffers that wrap the entries' own arrays, so every change lands
 * directly in the map. swapped is the shared rule both use to exchange types 1 and 2 of package
 * 0x7f.
 */
public class SwapResourceTypes {
    public static void main(String[] args) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The LinkedHashMap keeps the original entry order for the rewrite below.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(e.getName(), out.toByteArray());
            }
        }
        swap(ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            ByteBuffer xml = ByteBuffer.wrap(e.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            // Only binary XML, whose first chunk type is 0x0003, is parsed; plain-text .xml
            // entries are copied unchanged.
            if (e.getKey().endsWith(".xml") && xml.getShort(0) == 0x0003) {
                swapXml(xml);
            }
        }
        Files.delete(Paths.get(args[0]));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[0]))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                // STORED entries need their size and CRC set before putNextEntry, or
                // ZipOutputStream rejects them.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(e.getValue().length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(e.getValue());
            }
        }
    }

    private static void swap(ByteBuffer arsc) {
        // The table header's size is where the global string pool starts, and adding the pool's
        // size lands on the package chunk.
        int pkg = arsc.getShort(2);
        pkg += arsc.getInt(pkg + 4); // skip the global string pool
        // 268 is the package header's 12 fixed bytes plus its 256-byte name, where the offset of
        // the type string pool is stored.
        int typeStrings = pkg + arsc.getInt(pkg + 268);
        int offsets = typeStrings + arsc.getShort(typeStrings + 2);
        // Swapping the first two string offsets exchanges the names of type ids 1 and 2.
        int first = arsc.getInt(offsets);
        arsc.putInt(offsets, arsc.getInt(offsets + 4));
        arsc.putInt(offsets + 4, first);
        // Walks the package's chunks by their own sizes until the package's end.
        for (int chunk = pkg + arsc.getShort(pkg + 2); chunk < pkg + arsc.getInt(pkg + 4); chunk += arsc.getInt(chunk + 4)) {
            int type = arsc.getShort(chunk);
            // For type (0x0201) and type-spec (0x0202) chunks, the id byte at offset 8 is mapped
            // by 3 - id, so 1 becomes 2 and 2 becomes 1.
            if ((type == 0x0201 || type == 0x0202) && arsc.get(chunk + 8) <= 2) {
                arsc.put(chunk + 8, (byte) (3 - arsc.get(chunk + 8)));
            }
        }
    }

    /**
     * The resource map (0x0180) and the attribute values that are references (0x01) or attribute
     * references (0x02).
     */
    private static void swapXml(ByteBuffer xml) {
        for (int chunk = xml.getShort(2); chunk < xml.limit(); chunk += xml.getInt(chunk + 4)) {
            int type = xml.getShort(chunk);
            if (type == 0x0180) {
                for (int at = chunk + 8; at < chunk + xml.getInt(chunk + 4); at += 4) {
                    xml.putInt(at, swapped(xml.getInt(at)));
                }
            } else if (type == 0x0102) {
                // The attribute extension follows the element header, and its fields give the
                // attribute start, size and count.
                int ext = chunk + xml.getShort(chunk + 2);
                int start = ext + xml.getShort(ext + 8);
                int size = xml.getShort(ext + 10);
                for (int attr = start; attr < start + size * xml.getShort(ext + 12); attr += size) {
                    // Byte 15 of each attribute is its value's data type, and bytes 16 to 19 hold
                    // the data.
                    if (xml.get(attr + 15) == 0x01 || xml.get(attr + 15) == 0x02) {
                        xml.putInt(attr + 16, swapped(xml.getInt(attr + 16)));
                    }
                }
            }
        }
    }

    private static int swapped(int id) {
        // Example: 0x7f010005 XOR 0x00030000 gives 0x7f020005, and the reverse also holds; ids in
        // other packages or types pass through unchanged.
        int type = id & 0xffff0000;
        return type == 0x7f010000 || type == 0x7f020000 ? id ^ 0x00030000 : id;
    }
}
