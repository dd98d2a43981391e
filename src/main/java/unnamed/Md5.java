/*
 * Computes the MD5 digest of a byte array and returns it as 32 uppercase hex characters. hexDigest
 * drives a new instance: update buffers the input and runs transform on each full 64-byte block,
 * then the padding and the bit count go through update so the last block completes, and encode
 * writes the state words out least significant byte first. State is held in longs, but only the
 * low 32 bits of any value count, because each step cuts its sum to int and encode masks bytes.
 * hexDigest is the only public method besides the constructor, and it builds its own instance, so
 * no state carries over between calls.
 */
package unnamed;

public final class Md5
{
    /**
     * Rotate amounts: row r holds the four shifts that round r cycles through over its sixteen
     * steps.
     */
    private static int[][] shiftTable = new int[][]
    {
        {7, 12, 17, 22},
        {5, 9, 14, 20},
        {4, 11, 16, 23},
        {6, 10, 15, 21}
    };

    /**
     * A single 0x80 byte followed by zeros, fed in to pad the message.
     */
    private static byte[] padding = new byte[64];

    /**
     * Four chaining words, each meaningful only in its low 32 bits.
     */
    private long[] state = new long[4];
    /**
     * Bit count of the input so far: low half first, then high half.
     */
    private long[] count = new long[2];
    /**
     * Bytes of an unfinished block, waiting until 64 have arrived.
     */
    private byte[] buffer = new byte[64];
    /**
     * Output bytes, filled from state by encode.
     */
    private byte[] digest = new byte[16];

    static
    {
        padding[0] = (byte)0x80;
    }

    public Md5()
    {
        reset();
    }

    /**
     * Loads the standard MD5 starting words and sets the bit count to zero.
     */
    private void reset()
    {
        this.count[0] = 0L;
        this.count[1] = 0L;
        this.state[0] = 0x67452301L;
        this.state[1] = 0xEFCDAB89L;
        this.state[2] = 0x98BADCFEL;
        this.state[3] = 0x10325476L;
    }

    /**
     * Each step adds the mixing value, the message word and the constant to a, cuts the sum to
     * int, rotates it left by s, then adds b; here the mixing takes each bit from c where b has a
     * 1 and from d where it has a 0.
     */
    private static long roundF(long a, long b, long c, long d, long x, long s, long t)
    {
        long aa = a + ((b & c) | (~b & d)) + x + t;
        return (((int)aa << (int)s | (int)aa >>> (int)(32L - s)) + b);
    }

    /**
     * Same step as roundF, but each bit comes from b where d has a 1 and from c where it has a 0.
     */
    private static long roundG(long a, long b, long c, long d, long x, long s, long t)
    {
        long aa = a + ((b & d) | (c & ~d)) + x + t;
        return (((int)aa << (int)s | (int)aa >>> (int)(32L - s)) + b);
    }

    /**
     * Same step, with the bitwise parity of b, c and d as the mixing value.
     */
    private static long roundH(long a, long b, long c, long d, long x, long s, long t)
    {
        long aa = a + (b ^ c ^ d) + x + t;
        return (((int)aa << (int)s | (int)aa >>> (int)(32L - s)) + b);
    }

    /**
     * Same step, mixing with c xor (b or not d).
     */
    private static long roundI(long a, long b, long c, long d, long x, long s, long t)
    {
        long aa = a + (c ^ (b | ~d)) + x + t;
        return (((int)aa << (int)s | (int)aa >>> (int)(32L - s)) + b);
    }

    /**
     * Appends length bytes: idx is the number of bytes already in buffer, taken from the bit
     * count; if the input completes the buffer, that block and each further full block are
     * transformed, and the tail waits in buffer. Example: idx 10 and length 100 fill 54 bytes,
     * transform once, then store the remaining 46 at buffer offset 0.
     */
    private void update(byte[] data, int length)
    {
        byte[] block = new byte[64];
        int idx = (int)(this.count[0] >>> 3) & 0x3F;
        // The bit count grows by length times 8; a result smaller than the amount added means the
        // low half wrapped, so one is carried into the high half, and length >>> 29 adds the bits
        // that length times 8 pushes past 32.
        if ((this.count[0] += (long)(length << 3)) < (long)(length << 3))
        {
            this.count[1]++;
        }
        this.count[1] += (long)(length >>> 29);
        int partLen = 64 - idx;
        int i = 0;
        if (length >= partLen)
        {
            copyBytes(this.buffer, data, idx, 0, partLen);
            transform(this.buffer);
            i = partLen;
            // i + 63 < length holds only while a whole 64-byte block remains from i.
            while (i + 63 < length)
            {
                copyBytes(block, data, 0, i, 64);
                transform(block);
                i += 64;
            }
            idx = 0;
        }
        int remaining = length - i;
        copyBytes(this.buffer, data, idx, i, remaining);
    }

    private static void copyBytes(byte[] dst, byte[] src, int dstOff, int srcOff, int len)
    {
        for (int i = 0; i < len; i++)
        {
            dst[dstOff + i] = src[srcOff + i];
        }
    }

    /**
     * Runs the 64 MD5 steps on one 64-byte block and adds the results into state.
     */
    private void transform(byte[] block)
    {
        long ta = state[0], tb = state[1], tc = state[2], td = state[3];
        long[] x = new long[16];
        int j = 0;
        for (int i = 0; i < 64; i += 4, j++)
        {
            // Words are built least significant byte first: bytes 01 02 03 04 become 0x04030201.
            x[j] = toUnsigned(block[i]) | (toUnsigned(block[i + 1]) << 8) | (toUnsigned(block[i + 2]) << 16) | (toUnsigned(block[i + 3]) << 24);
        }

        // Round 1
        long a = roundF(ta, tb, tc, td, x[0], shiftTable[0][0], 0xD76AA478L);
        long d = roundF(td, a, tb, tc, x[1], shiftTable[0][1], 0xE8C7B756L);
        long c = roundF(tc, d, a, tb, x[2], shiftTable[0][2], 0x242070DBL);
        long b = roundF(tb, c, d, a, x[3], shiftTable[0][3], 0xC1BDCEEEL);
        a = roundF(a, b, c, d, x[4], shiftTable[0][0], 0xF57C0FAFL);
        d = roundF(d, a, b, c, x[5], shiftTable[0][1], 0x4787C62AL);
        c = roundF(c, d, a, b, x[6], shiftTable[0][2], 0xA8304613L);
        b = roundF(b, c, d, a, x[7], shiftTable[0][3], 0xFD469501L);
        a = roundF(a, b, c, d, x[8], shiftTable[0][0], 0x698098D8L);
        d = roundF(d, a, b, c, x[9], shiftTable[0][1], 0x8B44F7AFL);
        c = roundF(c, d, a, b, x[10], shiftTable[0][2], 0xFFFF5BB1L);
        b = roundF(b, c, d, a, x[11], shiftTable[0][3], 0x895CD7BEL);
        a = roundF(a, b, c, d, x[12], shiftTable[0][0], 0x6B901122L);
        d = roundF(d, a, b, c, x[13], shiftTable[0][1], 0xFD987193L);
        c = roundF(c, d, a, b, x[14], shiftTable[0][2], 0xA679438EL);
        b = roundF(b, c, d, a, x[15], shiftTable[0][3], 0x49B40821L);

        // Round 2
        a = roundG(a, b, c, d, x[1], shiftTable[1][0], 0xF61E2562L);
        d = roundG(d, a, b, c, x[6], shiftTable[1][1], 0xC040B340L);
        c = roundG(c, d, a, b, x[11], shiftTable[1][2], 0x265E5A51L);
        b = roundG(b, c, d, a, x[0], shiftTable[1][3], 0xE9B6C7AAL);
        a = roundG(a, b, c, d, x[5], shiftTable[1][0], 0xD62F105DL);
        d = roundG(d, a, b, c, x[10], shiftTable[1][1], 0x02441453L);
        c = roundG(c, d, a, b, x[15], shiftTable[1][2], 0xD8A1E681L);
        b = roundG(b, c, d, a, x[4], shiftTable[1][3], 0xE7D3FBC8L);
        a = roundG(a, b, c, d, x[9], shiftTable[1][0], 0x21E1CDE6L);
        d = roundG(d, a, b, c, x[14], shiftTable[1][1], 0xC33707D6L);
        c = roundG(c, d, a, b, x[3], shiftTable[1][2], 0xF4D50D87L);
        b = roundG(b, c, d, a, x[8], shiftTable[1][3], 0x455A14EDL);
        a = roundG(a, b, c, d, x[13], shiftTable[1][0], 0xA9E3E905L);
        d = roundG(d, a, b, c, x[2], shiftTable[1][1], 0xFCEFA3F8L);
        c = roundG(c, d, a, b, x[7], shiftTable[1][2], 0x676F02D9L);
        b = roundG(b, c, d, a, x[12], shiftTable[1][3], 0x8D2A4C8AL);

        // Round 3
        a = roundH(a, b, c, d, x[5], shiftTable[2][0], 0xFFFA3942L);
        d = roundH(d, a, b, c, x[8], shiftTable[2][1], 0x8771F681L);
        c = roundH(c, d, a, b, x[11], shiftTable[2][2], 0x6D9D6122L);
        b = roundH(b, c, d, a, x[14], shiftTable[2][3], 0xFDE5380CL);
        a = roundH(a, b, c, d, x[1], shiftTable[2][0], 0xA4BEEA44L);
        d = roundH(d, a, b, c, x[4], shiftTable[2][1], 0x4BDECFA9L);
        c = roundH(c, d, a, b, x[7], shiftTable[2][2], 0xF6BB4B60L);
        b = roundH(b, c, d, a, x[10], shiftTable[2][3], 0xBEBFBC70L);
        a = roundH(a, b, c, d, x[13], shiftTable[2][0], 0x289B7EC6L);
        d = roundH(d, a, b, c, x[0], shiftTable[2][1], 0xEAA127FAL);
        c = roundH(c, d, a, b, x[3], shiftTable[2][2], 0xD4EF3085L);
        b = roundH(b, c, d, a, x[6], shiftTable[2][3], 0x04881D05L);
        a = roundH(a, b, c, d, x[9], shiftTable[2][0], 0xD9D4D039L);
        d = roundH(d, a, b, c, x[12], shiftTable[2][1], 0xE6DB99E5L);
        c = roundH(c, d, a, b, x[15], shiftTable[2][2], 0x1FA27CF8L);
        b = roundH(b, c, d, a, x[2], shiftTable[2][3], 0xC4AC5665L);

        // Round 4
        a = roundI(a, b, c, d, x[0], shiftTable[3][0], 0xF4292244L);
        d = roundI(d, a, b, c, x[7], shiftTable[3][1], 0x432AFF97L);
        c = roundI(c, d, a, b, x[14], shiftTable[3][2], 0xAB9423A7L);
        b = roundI(b, c, d, a, x[5], shiftTable[3][3], 0xFC93A039L);
        a = roundI(a, b, c, d, x[12], shiftTable[3][0], 0x655B59C3L);
        d = roundI(d, a, b, c, x[3], shiftTable[3][1], 0x8F0CCC92L);
        c = roundI(c, d, a, b, x[10], shiftTable[3][2], 0xFFEFF47DL);
        b = roundI(b, c, d, a, x[1], shiftTable[3][3], 0x85845DD1L);
        a = roundI(a, b, c, d, x[8], shiftTable[3][0], 0x6FA87E4FL);
        d = roundI(d, a, b, c, x[15], shiftTable[3][1], 0xFE2CE6E0L);
        c = roundI(c, d, a, b, x[6], shiftTable[3][2], 0xA3014314L);
        b = roundI(b, c, d, a, x[13], shiftTable[3][3], 0x4E0811A1L);
        a = roundI(a, b, c, d, x[4], shiftTable[3][0], 0xF7537E82L);
        d = roundI(d, a, b, c, x[11], shiftTable[3][1], 0xBD3AF235L);
        c = roundI(c, d, a, b, x[2], shiftTable[3][2], 0x2AD7D2BBL);
        b = roundI(b, c, d, a, x[9], shiftTable[3][3], 0xEB86D391L);

        // Adding into state carries this block's result into the next block; bits above 32 may
        // pile up but are never read.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
    }

    /**
     * Writes the low 32 bits of each long as four bytes, least significant first; len counts
     * bytes, so len 16 writes four words.
     */
    private static void encode(byte[] dst, long[] src, int len)
    {
        int j = 0;
        for (int i = 0; i < len; i += 4, j++)
        {
            dst[i] = (byte)(src[j] & 0xFFL);
            dst[i + 1] = (byte)((src[j] >>> 8) & 0xFFL);
            dst[i + 2] = (byte)((src[j] >>> 16) & 0xFFL);
            dst[i + 3] = (byte)((src[j] >>> 24) & 0xFFL);
        }
    }

    /**
     * Maps a byte to 0 through 255, for example (byte)0xF0, which is -16, becomes 240.
     */
    private static long toUnsigned(byte b)
    {
        return (b < 0) ? ((int)b & 0xFF) : (long)b;
    }

    /**
     * An empty array skips straight to padding: index 0, so padLen is 56 and one block is
     * transformed.
     */
    public static String hexDigest(byte[] data)
    {
        Md5 md5 = new Md5();
        md5.reset();
        md5.update(data, data.length);
        byte[] bits = new byte[8];
        // The bit count is saved before padding, so the appended length covers only the message
        // bytes.
        encode(bits, md5.count, 8);
        int index = (int)(md5.count[0] >>> 3) & 0x3F;
        // Padding brings the buffered length to 56 mod 64, leaving 8 bytes for the count: 3
        // buffered bytes get 53 bytes of padding, while 60 get 60, spilling into a second block.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        md5.update(padding, padLen);
        md5.update(bits, 8);
        encode(md5.digest, md5.state, 16);
        byte[] raw = md5.digest;
        StringBuffer hex = new StringBuffer(16);
        for (int i = 0; i < 16; i++)
        {
            // value is the signed byte, but masking each nibble with 0x0F gives 0 to 15 either
            // way, so -1 prints as FF.
            int value = raw[i];
            char[] hexChars = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
            };
            char[] buf = new char[2];
            buf[0] = hexChars[(value >>> 4) & 0x0F];
            buf[1] = hexChars[value & 0x0F];
            hex.append(new String(buf));
        }
        return hex.toString();
    }
}
