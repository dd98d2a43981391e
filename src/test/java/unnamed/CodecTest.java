package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest {
    @Test
    public void md5GivesTheKnownHexDigests() {
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5.hexDigest(new byte[0]));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5.hexDigest("abc".getBytes()));
        // 80 bytes: a full block, then padding that spills into a second one.
        assertEquals("57EDF4A22BE3C955AC49DA2E2107B67A",
                Md5.hexDigest("12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes()));
    }

    @Test
    public void base64DecodesFullAndPaddedGroups() {
        assertArrayEquals("Man".getBytes(), Base64Decoder.decode("TWFu"));
        assertArrayEquals("Ma".getBytes(), Base64Decoder.decode("TWE="));
        assertArrayEquals("M".getBytes(), Base64Decoder.decode("TQ=="));
        assertArrayEquals(new byte[] { (byte) 0xFB, (byte) 0xFF }, Base64Decoder.decode("+/8="));
    }

    @Test
    public void base64SkipsInvalidCharactersAndStopsWithoutAFirstSymbol() {
        assertArrayEquals("Man".getBytes(), Base64Decoder.decode("TW\nFu"));
        assertArrayEquals("Man".getBytes(), Base64Decoder.decode("TWFu\n="));
    }

    @Test
    public void base64EndsUnpaddedInputWithTheBytesItsSymbolsComplete() {
        assertArrayEquals("M".getBytes(), Base64Decoder.decode("TQ"));
        assertArrayEquals("Ma".getBytes(), Base64Decoder.decode("TWE"));
        assertArrayEquals("Man".getBytes(), Base64Decoder.decode("TWFuT"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void base64RejectsNonAsciiInput() {
        Base64Decoder.decode(new String(new char[] { 'T', '\u00e9' }));
    }
}
