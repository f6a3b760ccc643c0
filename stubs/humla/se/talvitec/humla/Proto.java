/*
 * Replaces Humla (the Mumble client library, not served by any registry): the protobuf wire
 * format of Mumble.proto's control messages, and the varints of Mumble's voice packets.
 */
package se.talvitec.humla;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Proto {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Map<Integer, List<Object>> fields = new HashMap<>();

    Proto() {}

    /** Reads varint (Long) and length-delimited (byte[]) fields; fixed-size ones are skipped. */
    Proto(byte[] data) {
        int[] at = {0};
        while (at[0] < data.length) {
            long key = varint(data, at);
            Object value;
            switch ((int) key & 7) {
                case 0: value = varint(data, at); break;
                case 2: int n = (int) varint(data, at);
                    byte[] bytes = new byte[n]; System.arraycopy(data, at[0], bytes, 0, n);
                    at[0] += n; value = bytes; break;
                case 1: at[0] += 8; continue;
                case 5: at[0] += 4; continue;
                default: throw new IllegalArgumentException("wire type " + (key & 7));
            }
            fields.computeIfAbsent((int) (key >>> 3), k -> new ArrayList<>()).add(value);
        }
    }

    private static long varint(byte[] data, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = data[at[0]++];
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) return value;
        }
    }

    private void raw(long value) {
        while ((value & ~0x7fL) != 0) { out.write((int) (value & 0x7f) | 0x80); value >>>= 7; }
        out.write((int) value);
    }

    Proto num(int field, long value) { raw(field << 3); raw(value); return this; }

    Proto bytes(int field, byte[] value) {
        raw(field << 3 | 2); raw(value.length); out.write(value, 0, value.length); return this;
    }

    Proto text(int field, String value) { return bytes(field, value.getBytes(StandardCharsets.UTF_8)); }

    byte[] toBytes() { return out.toByteArray(); }

    boolean has(int field) { return fields.containsKey(field); }

    long get(int field, long otherwise) {
        List<Object> values = fields.get(field);
        return values == null ? otherwise : (Long) values.get(values.size() - 1);
    }

    byte[] bytes(int field) {
        List<Object> values = fields.get(field);
        return values == null ? null : (byte[]) values.get(values.size() - 1);
    }

    String text(int field) {
        byte[] value = bytes(field);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    List<Integer> nums(int field) {
        List<Integer> result = new ArrayList<>();
        for (Object value : fields.getOrDefault(field, new ArrayList<>())) result.add(((Long) value).intValue());
        return result;
    }

    /** Mumble's voice varint: 7, 14, 21 or 28 bits in a prefix-coded form, or a 4-byte value after 0xF0. */
    static void voiceVarint(ByteArrayOutputStream out, long value) {
        if (value < 0x80) out.write((int) value);
        else if (value < 0x4000) { out.write((int) (value >> 8) | 0x80); out.write((int) value); }
        else if (value < 0x200000) {
            out.write((int) (value >> 16) | 0xc0); out.write((int) (value >> 8)); out.write((int) value);
        } else if (value < 0x10000000) {
            out.write((int) (value >> 24) | 0xe0); out.write((int) (value >> 16));
            out.write((int) (value >> 8)); out.write((int) value);
        } else {
            out.write(0xf0);
            for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (value >> shift));
        }
    }

    static long voiceVarint(byte[] data, int[] at) {
        int b = data[at[0]++] & 0xff;
        if ((b & 0x80) == 0) return b;
        if ((b & 0xc0) == 0x80) return (b & 0x3f) << 8 | next(data, at, 1);
        if ((b & 0xe0) == 0xc0) return (long) (b & 0x1f) << 16 | next(data, at, 2);
        if ((b & 0xf0) == 0xe0) return (long) (b & 0x0f) << 24 | next(data, at, 3);
        if ((b & 0xfc) == 0xf0) return next(data, at, 4);
        if ((b & 0xfc) == 0xf4) return next(data, at, 8);
        throw new IllegalArgumentException("voice varint " + b);
    }

    private static long next(byte[] data, int[] at, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) value = value << 8 | (data[at[0]++] & 0xff);
        return value;
    }
}
