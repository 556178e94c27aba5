/*
 * Holds four 32-bit words seeded with fixed starting values, a two-int counter starting at zero
 * and a 64-byte buffer. The copying constructor first builds those fresh arrays, then copies each
 * element from the source, so the two instances share no array.
 */
package unnamed;

final class DigestState {
    int[] state;
    int[] count;
    byte[] buffer;

    public DigestState(Owner enclosingOwner) {
        buffer = new byte[64];
        count = new int[2];
        state = new int[4];
        state[0] = 1732584193;
        state[1] = -271733879;
        state[2] = -1732584194;
        state[3] = 271733878;
        this.count[1] = 0;
        count[0] = 0;
    }

    public DigestState(Owner enclosingOwner, DigestState digestState) {
        this(enclosingOwner);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = digestState.buffer[i];
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = digestState.state[i];
        }
        for (int i = 0; i < count.length; i++) {
            count[i] = digestState.count[i];
        }
    }
}
