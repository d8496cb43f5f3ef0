// Stands in for the SQLite engine that the vendor's catalogue server builds its per-organisation .sqlite3 files
// with: writes one table (at most one page of rows) in the SQLite 3 file format, so the stub server needs no native library.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class SqliteFile {
    private static final int PAGE_SIZE = 4096;

    private SqliteFile() {}

    /** A database holding the table {@code name} created by {@code createSql}, with {@code rows} (Long, String or null values). */
    static byte[] table(String name, String createSql, List<Object[]> rows) {
        byte[] file = new byte[PAGE_SIZE * 2];
        byte[] header = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, file, 0, header.length);
        putInt(file, 16, PAGE_SIZE, 2);
        file[18] = 1;
        file[19] = 1;
        file[21] = 64;
        file[22] = 32;
        file[23] = 32;
        putInt(file, 24, 1, 4);
        putInt(file, 28, 2, 4);
        putInt(file, 40, 1, 4);
        putInt(file, 44, 4, 4);
        putInt(file, 56, 1, 4);
        putInt(file, 92, 1, 4);
        putInt(file, 96, 3046001, 4);
        List<Object[]> master = new ArrayList<>();
        master.add(new Object[] {"table", name, name, 2L, createSql});
        leafPage(file, 0, 100, master);
        // Unlike SQLite, which spreads a table over further b-tree and overflow pages, this keeps
        // every row on the one page after the schema page.
        leafPage(file, PAGE_SIZE, 0, rows);
        return file;
    }

    private static void leafPage(byte[] file, int pageStart, int headerOffset, List<Object[]> rows) {
        int h = pageStart + headerOffset;
        int pointer = h + 8;
        int content = pageStart + PAGE_SIZE;
        long rowid = 1;
        for (Object[] row : rows) {
            byte[] record = record(row);
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, record.length);
            varint(cell, rowid++);
            cell.writeBytes(record);
            byte[] bytes = cell.toByteArray();
            content -= bytes.length;
            // Rows that don't fit that page throw here, where SQLite would add pages.
            if (content < pointer + 2 || record.length > PAGE_SIZE - 35) {
                throw new IllegalArgumentException("rows of " + rows.size() + " do not fit one page");
            }
            System.arraycopy(bytes, 0, file, content, bytes.length);
            putInt(file, pointer, content - pageStart, 2);
            pointer += 2;
        }
        file[h] = 0x0D;
        putInt(file, h + 3, rows.size(), 2);
        putInt(file, h + 5, content - pageStart, 2);
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                varint(types, 0);
            } else if (value instanceof Number) {
                // Each integer gets the eight-byte type; SQLite picks the smallest type that holds
                // it.
                varint(types, 6);
                long v = ((Number) value).longValue();
                for (int i = 7; i >= 0; i--) body.write((int) (v >>> (8 * i)));
            } else {
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * text.length);
                body.writeBytes(text);
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        int headerSize = types.size() + 1;
        if (headerSize > 127) headerSize++;
        varint(record, headerSize);
        record.writeBytes(types.toByteArray());
        record.writeBytes(body.toByteArray());
        return record.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        int n = 1;
        while (n < 8 && (value >>> (7 * n)) != 0) n++;
        for (int i = n - 1; i >= 0; i--) {
            int group = (int) ((value >>> (7 * i)) & 0x7f);
            out.write(i > 0 ? group | 0x80 : group);
        }
    }

    private static void putInt(byte[] file, int offset, int value, int size) {
        for (int i = 0; i < size; i++) file[offset + i] = (byte) (value >>> (8 * (size - 1 - i)));
    }
}
