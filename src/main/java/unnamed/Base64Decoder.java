/*
 * Turns Base64 text into raw bytes. A 128-entry lookup table, filled once in the static
 * initializer, maps each input byte to its 6-bit value or to -1. decode walks the input in groups
 * of four symbols, skips any byte that maps to -1, and packs each group into up to three output
 * bytes. Decoding stops early at a padding byte in a group's third or fourth place, or when the
 * input runs out, and returns whatever bytes were completed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Base64Decoder {
    /**
     * Indexed directly by input byte value, so every byte of the decoded string must lie in
     * 0..127. An entry of -1 marks a byte that decode skips.
     */
    private static byte[] decodeTable;

    static {
        (Base64Decoder.decodeTable = new byte[128])[0] = -1;
        Base64Decoder.decodeTable[1] = -1;
        Base64Decoder.decodeTable[2] = -1;
        Base64Decoder.decodeTable[3] = -1;
        Base64Decoder.decodeTable[4] = -1;
        Base64Decoder.decodeTable[5] = -1;
        Base64Decoder.decodeTable[6] = -1;
        Base64Decoder.decodeTable[7] = -1;
        Base64Decoder.decodeTable[8] = -1;
        Base64Decoder.decodeTable[9] = -1;
        Base64Decoder.decodeTable[10] = -1;
        Base64Decoder.decodeTable[11] = -1;
        Base64Decoder.decodeTable[12] = -1;
        Base64Decoder.decodeTable[13] = -1;
        Base64Decoder.decodeTable[14] = -1;
        Base64Decoder.decodeTable[15] = -1;
        Base64Decoder.decodeTable[16] = -1;
        Base64Decoder.decodeTable[17] = -1;
        Base64Decoder.decodeTable[18] = -1;
        Base64Decoder.decodeTable[19] = -1;
        Base64Decoder.decodeTable[20] = -1;
        Base64Decoder.decodeTable[21] = -1;
        Base64Decoder.decodeTable[22] = -1;
        Base64Decoder.decodeTable[23] = -1;
        Base64Decoder.decodeTable[24] = -1;
        Base64Decoder.decodeTable[25] = -1;
        Base64Decoder.decodeTable[26] = -1;
        Base64Decoder.decodeTable[27] = -1;
        Base64Decoder.decodeTable[28] = -1;
        Base64Decoder.decodeTable[29] = -1;
        Base64Decoder.decodeTable[30] = -1;
        Base64Decoder.decodeTable[31] = -1;
        Base64Decoder.decodeTable[32] = -1;
        Base64Decoder.decodeTable[33] = -1;
        Base64Decoder.decodeTable[34] = -1;
        Base64Decoder.decodeTable[35] = -1;
        Base64Decoder.decodeTable[36] = -1;
        Base64Decoder.decodeTable[37] = -1;
        Base64Decoder.decodeTable[38] = -1;
        Base64Decoder.decodeTable[39] = -1;
        Base64Decoder.decodeTable[40] = -1;
        Base64Decoder.decodeTable[41] = -1;
        Base64Decoder.decodeTable[42] = -1;
        Base64Decoder.decodeTable[43] = 62;
        Base64Decoder.decodeTable[44] = -1;
        Base64Decoder.decodeTable[45] = -1;
        Base64Decoder.decodeTable[46] = -1;
        Base64Decoder.decodeTable[47] = 63;
        Base64Decoder.decodeTable[48] = 52;
        Base64Decoder.decodeTable[49] = 53;
        Base64Decoder.decodeTable[50] = 54;
        Base64Decoder.decodeTable[51] = 55;
        Base64Decoder.decodeTable[52] = 56;
        Base64Decoder.decodeTable[53] = 57;
        Base64Decoder.decodeTable[54] = 58;
        Base64Decoder.decodeTable[55] = 59;
        Base64Decoder.decodeTable[56] = 60;
        Base64Decoder.decodeTable[57] = 61;
        Base64Decoder.decodeTable[58] = -1;
        Base64Decoder.decodeTable[59] = -1;
        Base64Decoder.decodeTable[60] = -1;
        Base64Decoder.decodeTable[61] = -1;
        Base64Decoder.decodeTable[62] = -1;
        Base64Decoder.decodeTable[63] = -1;
        Base64Decoder.decodeTable[64] = -1;
        Base64Decoder.decodeTable[66] = 1;
        Base64Decoder.decodeTable[67] = 2;
        Base64Decoder.decodeTable[68] = 3;
        Base64Decoder.decodeTable[69] = 4;
        Base64Decoder.decodeTable[70] = 5;
        Base64Decoder.decodeTable[71] = 6;
        Base64Decoder.decodeTable[72] = 7;
        Base64Decoder.decodeTable[73] = 8;
        Base64Decoder.decodeTable[74] = 9;
        Base64Decoder.decodeTable[75] = 10;
        Base64Decoder.decodeTable[76] = 11;
        Base64Decoder.decodeTable[77] = 12;
        Base64Decoder.decodeTable[78] = 13;
        Base64Decoder.decodeTable[79] = 14;
        Base64Decoder.decodeTable[80] = 15;
        Base64Decoder.decodeTable[81] = 16;
        Base64Decoder.decodeTable[82] = 17;
        Base64Decoder.decodeTable[83] = 18;
        Base64Decoder.decodeTable[84] = 19;
        Base64Decoder.decodeTable[85] = 20;
        Base64Decoder.decodeTable[86] = 21;
        Base64Decoder.decodeTable[87] = 22;
        Base64Decoder.decodeTable[88] = 23;
        Base64Decoder.decodeTable[89] = 24;
        Base64Decoder.decodeTable[90] = 25;
        Base64Decoder.decodeTable[91] = -1;
        Base64Decoder.decodeTable[92] = -1;
        Base64Decoder.decodeTable[93] = -1;
        Base64Decoder.decodeTable[94] = -1;
        Base64Decoder.decodeTable[95] = -1;
        Base64Decoder.decodeTable[96] = -1;
        Base64Decoder.decodeTable[97] = 26;
        Base64Decoder.decodeTable[98] = 27;
        Base64Decoder.decodeTable[99] = 28;
        Base64Decoder.decodeTable[100] = 29;
        Base64Decoder.decodeTable[101] = 30;
        Base64Decoder.decodeTable[102] = 31;
        Base64Decoder.decodeTable[103] = 32;
        Base64Decoder.decodeTable[104] = 33;
        Base64Decoder.decodeTable[105] = 34;
        Base64Decoder.decodeTable[106] = 35;
        Base64Decoder.decodeTable[107] = 36;
        Base64Decoder.decodeTable[108] = 37;
        Base64Decoder.decodeTable[109] = 38;
        Base64Decoder.decodeTable[110] = 39;
        Base64Decoder.decodeTable[111] = 40;
        Base64Decoder.decodeTable[112] = 41;
        Base64Decoder.decodeTable[113] = 42;
        Base64Decoder.decodeTable[114] = 43;
        Base64Decoder.decodeTable[115] = 44;
        Base64Decoder.decodeTable[116] = 45;
        Base64Decoder.decodeTable[117] = 46;
        Base64Decoder.decodeTable[118] = 47;
        Base64Decoder.decodeTable[119] = 48;
        Base64Decoder.decodeTable[120] = 49;
        Base64Decoder.decodeTable[121] = 50;
        Base64Decoder.decodeTable[122] = 51;
        Base64Decoder.decodeTable[123] = -1;
        Base64Decoder.decodeTable[124] = -1;
        Base64Decoder.decodeTable[125] = -1;
        Base64Decoder.decodeTable[126] = -1;
        Base64Decoder.decodeTable[127] = -1;
    }

    /**
     * Returns an empty array for an empty string. The string is turned into bytes with the
     * platform default charset. The output stream is sized to the input length, which is never
     * smaller than the result, since at most three bytes come from four symbols. Worked case:
     * symbols with table values 19, 22, 5 and 46 give 19<<2|1 = 77, 6<<4|1 = 97 and 1<<6|46 = 110.
     */
    public static byte[] decode(final String s) {
        final byte[] bytes = s.getBytes();
        final int length = bytes.length;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(length);
        int i = 0;
        while (i < length) {
            // Bytes outside the alphabet, such as spaces or line breaks, map to -1 and are skipped
            // here, so wrapped input decodes like unwrapped input.
            byte b;
            do {
                b = Base64Decoder.decodeTable[bytes[i++]];
            } while (i < length && b == -1);
            // If the input ends without a valid first or second symbol, decoding stops, and a
            // partial group is dropped. Input that ends inside a group stops decoding there, with
            // the bytes its symbols complete: unpadded "TQ" gives 77.
            if (b == -1 || i == length) {
                break;
            }
            byte b2;
            do {
                b2 = Base64Decoder.decodeTable[bytes[i++]];
            } while (i < length && b2 == -1);
            if (b2 == -1) {
                break;
            }
            // b is at most 63, so b << 2 fits in eight bits. The top two bits of b2 (mask 0x30)
            // fill the low two bits of the first byte.
            byteArrayOutputStream.write(b << 2 | (b2 & 0x30) >>> 4);
            if (i == length) {
                break;
            }
            byte b3;
            do {
                // A raw byte of 61, the ASCII '=' padding, is tested before lookup because the
                // table marks it -1 and would otherwise skip it. Here it ends decoding at once,
                // even when it follows skipped bytes.
                if ((b3 = bytes[i++]) == 61) {
                    return byteArrayOutputStream.toByteArray();
                }
                b3 = Base64Decoder.decodeTable[b3];
            } while (i < length && b3 == -1);
            if (b3 == -1) {
                break;
            }
            // The low four bits of b2 and the middle four bits of b3 form the second byte. The low
            // two bits of b3 wait for the fourth symbol.
            byteArrayOutputStream.write((b2 & 0xF) << 4 | (b3 & 0x3C) >>> 2);
            if (i == length) {
                break;
            }
            byte b4;
            do {
                if ((b4 = bytes[i++]) == 61) {
                    return byteArrayOutputStream.toByteArray();
                }
                b4 = Base64Decoder.decodeTable[b4];
            } while (i < length && b4 == -1);
            if (b4 == -1) {
                break;
            }
            // b4 is 0..63 and fills the low six bits, so a full group of four symbols yields
            // exactly three bytes.
            byteArrayOutputStream.write((b3 & 3) << 6 | b4);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
