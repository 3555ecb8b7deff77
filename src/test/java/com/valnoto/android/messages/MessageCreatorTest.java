/*
 * Decodes messages built by MessageCreator, checks their framing byte by byte, and tests the
 * ByteOperations helpers. A message is a 10-byte outer header followed by a Blowfish-encrypted
 * block. The body helper checks the outer CRC32, decrypts, checks the inner CRC32 and key header,
 * and returns only the payload, so each test can assert on field encodings.
 */
package com.valnoto.android.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MessageCreatorTest {

    private static final String UDID = "0123456789abcdef";
    private final MessageCreator creator = new MessageCreator("userKey", "appKey", UDID);

    /**
     * CRC32 over bytes from inclusive to exclusive, as four little-endian bytes, the order both
     * checksums are stored in.
     */
    private static byte[] crc32(byte[] bytes, int from, int to) {
        CRC32 crc = new CRC32();
        crc.update(bytes, from, to - from);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
    }

    /** Checks both headers and both CRC32s of a message, and gives its decrypted body, padding taken off. */
    private static byte[] body(Message message, MessageType type) throws Exception {
        byte[] bytes = message.getBytes();
        // Outer layout: bytes 4 to 8 hold the CRC32 of everything from byte 8 on, byte 8 the type
        // code and byte 9 a fixed value; the first four bytes may only have bits that are set in
        // the mask.
        assertArrayEquals("outer CRC32", crc32(bytes, 8, bytes.length), Arrays.copyOfRange(bytes, 4, 8));
        assertEquals(type.code, bytes[8]);
        assertEquals((byte) 0x84, bytes[9]);
        byte[] xorMask = {0x6F, 0x65, (byte) 0xF5, (byte) 0xFF};
        for (int i = 0; i < 4; i++)
            assertEquals(0, bytes[i] & ~xorMask[i]);

        Cipher blowfish = Cipher.getInstance("Blowfish/ECB/NoPadding");
        blowfish.init(Cipher.DECRYPT_MODE, new SecretKeySpec("BLOWFISH_KEY_PLACEHOLDER".getBytes(), "Blowfish"));
        // The ciphertext starts at byte 10. In the plain text, the inner CRC32 takes four bytes,
        // followed by the type and platform codes, each key after its length byte, and the UDID
        // after a two-byte length of 0 and 16.
        byte[] plain = blowfish.doFinal(bytes, 10, bytes.length - 10);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[] {type.code, PlatformType.ANDROID.code, 7});
        header.write("userKey".getBytes());
        header.write(6);
        header.write("appKey".getBytes());
        header.write(new byte[] {0, 16});
        header.write(UDID.getBytes());
        byte[] expectedHeader = header.toByteArray();
        assertArrayEquals(expectedHeader, Arrays.copyOfRange(plain, 4, 4 + expectedHeader.length));

        int end = plain.length;
        // Spaces are stripped from the end until the inner CRC32 matches, so padding is never part
        // of the checksum; a non-space reached before a match fails the test.
        while (!Arrays.equals(crc32(plain, 4, end), Arrays.copyOfRange(plain, 0, 4))) {
            assertEquals("only space padding follows the message", ' ', plain[end - 1]);
            end--;
        }
        // Blowfish works on 8-byte blocks, so the padded plain text is a multiple of 8.
        assertEquals(0, plain.length % 8);
        return Arrays.copyOfRange(plain, 4 + expectedHeader.length, end);
    }

    @Test
    public void aMessageDecodesBackToItsHeadersAndBody() throws Exception {
        byte[] body = body(creator.createAddTag("news", "7"), MessageType.ADD_TAG);
        // Each string follows a one-byte length: 4 then news, 1 then 7.
        assertArrayEquals(new byte[] {4, 'n', 'e', 'w', 's', 1, '7'}, body);
    }

    @Test
    public void registrationFlagsAndTokensHaveTheirOwnFields() throws Exception {
        byte[] registration = body(creator.createDeviceRegistrarion("00000101", "Brand phone", "35", "3.3.7", "1.0",
                "English", "Spain", "Brand phone", "1", "", "1700000000"), MessageType.DEVICE_REGISTRATION);
        // The flag string 00000101 is sent as the byte 5, and the brand after its length 11.
        assertEquals(5, registration[0]);
        assertEquals(11, registration[1]);

        char[] token = new char[300];
        Arrays.fill(token, 't');
        byte[] association = body(creator.createAssociateTokenWithId(new String(token)), MessageType.ASSOCIATE_TOKEN_WITH_ID);
        // A 300-character token takes a two-byte length: 300 is 0x012C, sent as 1 and 44, so the
        // body is 302 bytes.
        assertEquals(302, association.length);
        assertEquals(1, association[0]);
        assertEquals(44, association[1]);

        byte[] geoEvent = body(creator.createGeoEvent("2", "7", "1700000000", "alice"), MessageType.GEO_EVENT);
        // The event code 2 is written as the character itself with no length, and the id 7 follows
        // a length of 1.
        assertEquals('2', geoEvent[0]);
        assertEquals(1, geoEvent[1]);
    }

    @Test
    public void byteOperations() throws Exception {
        // Binary strings of up to eight digits parse, so 11 gives 3; nine digits or a non-binary
        // character throw MessageException.
        assertEquals((byte) 0x84, ByteOperations.createByteByBinaryString("10000100"));
        assertEquals(3, ByteOperations.createByteByBinaryString("11"));
        assertThrows(MessageException.class, () -> ByteOperations.createByteByBinaryString("100000000"));
        assertThrows(MessageException.class, () -> ByteOperations.createByteByBinaryString("10a"));

        // Integers and longs are written big-endian, top byte first.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ByteOperations.intToByteArray(0x01020304));
        assertArrayEquals(new byte[] {(byte) 0xFF, 0, 0, 1}, ByteOperations.intToByteArray(0xFF000001));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0x88}, ByteOperations.longToByteArray(0x0102030405060788L));

        // Padding fills with spaces up to the next multiple of 8: 5 bytes become 8, 13 become 16,
        // and 8 stay 8.
        assertArrayEquals("abcde   ".getBytes(), ByteOperations.createPadding("abcde".getBytes()));
        assertEquals(16, ByteOperations.getBlowfish(new byte[13]).length);
        assertEquals(8, ByteOperations.getBlowfish(new byte[8]).length);
    }
}
