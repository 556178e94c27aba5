package unnamed;

/**
 * MD5 digest (RFC 1321) of the bytes given to update, read as lower-case hex.
 */
public final class Owner {
    private DigestState state = new DigestState(this);

    // Per-round shift amounts, four for each of the four rounds
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static int[] sines = null;

    /**
     * Adds the first length bytes of data to the digest.
     */
    public final void update(final byte[] data, final int length) {
        int index = (state.count[0] >>> 3) & 0x3F;
        // count holds the length in bits, low word first
        if ((state.count[0] += length << 3) < (length << 3)) state.count[1]++;
        state.count[1] += length >>> 29;
        for (int i = 0; i < length; ++i) {
            state.buffer[index++] = data[i];
            if (index == 64) {
                transform(state, state.buffer);
                index = 0;
            }
        }
    }

    /**
     * Pads a copy of the state, so more bytes may still be added afterwards.
     */
    public final String getDigest() {
        final DigestState saved = state;
        state = new DigestState(this, saved);
        final byte[] bits = new byte[8];
        Bytes.writeInt(state.count[0], bits, 0);
        Bytes.writeInt(state.count[1], bits, 4);
        final int index = (state.count[0] >>> 3) & 0x3F;
        final byte[] padding = new byte[index < 56 ? 56 - index : 120 - index];
        padding[0] = (byte) 0x80;
        update(padding, padding.length);
        update(bits, 8);
        final StringBuffer hex = new StringBuffer(32);
        final byte[] out = new byte[16];
        for (int i = 0; i < 4; ++i) Bytes.writeInt(state.state[i], out, i << 2);
        for (int i = 0; i < 16; ++i) hex.append(Integer.toHexString((out[i] & 0xFF) | 0x100).substring(1));
        state = saved;
        return hex.toString();
    }

    private static void transform(final DigestState digest, final byte[] block) {
        if (sines == null) {
            sines = new int[64];
            for (int i = 0; i < 64; ++i) sines[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
        final int[] x = new int[16];
        for (int i = 0; i < 16; ++i) x[i] = Bytes.readInt(block, i << 2);
        int a = digest.state[0], b = digest.state[1], c = digest.state[2], d = digest.state[3];
        for (int i = 0; i < 64; ++i) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            final int sum = a + f + sines[i] + x[g];
            final int shift = SHIFTS[((i >> 4) << 2) + (i & 3)];
            a = d;
            d = c;
            c = b;
            b += (sum << shift) | (sum >>> (32 - shift));
        }
        digest.state[0] += a;
        digest.state[1] += b;
        digest.state[2] += c;
        digest.state[3] += d;
    }
}
