package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestTest {
    private static String md5(final String text) {
        final Owner owner = new Owner();
        owner.update(text.getBytes(), text.length());
        return owner.getDigest();
    }

    @Test
    public void md5OfOneAndOfSeveralBlocks() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
