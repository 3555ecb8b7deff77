// Stand-in for the ValnoTo message server, which can't be had here: a small UDP server on 127.0.0.1
// that does the server side of MessageCreator's format and prints each message it gets.
// Run it from the repository's root: java stubs/MessageServer.java [port, 5000 unless given]
// The SDK reaches it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MessageServer {

    // the key that ByteOperations.getBlowfish encrypts with
    private static final byte[] KEY = "BLOWFISH_KEY_PLACEHOLDER".getBytes();

    // MessageType's names by code
    private static final String[] TYPES = {"RESERVED", "DEVICE_REGISTRATION", "LOCATION_UPDATE", "APP_OPEN",
            "READ_RECEIPT", "TIME_IN_APP", "ADD_TAG", "REMOVE_TAG", "CALL_TO_ACTION", "SET_BADGE", "REMOVE_ALL_TAGS",
            "ASSOCIATE_ID_WITH_TOKEN", "ASSOCIATE_TOKEN_WITH_ID", "CHANGE_INFO", "ADD_TAG_WITH_EXPIRY", "GEO_EVENT"};

    // each type's body fields in order: f a flags byte, e a one-character event type,
    // s text after a one-byte length, w text after a two-byte length
    private static final String[] BODIES = {"", "fssssssssss", "sss", "ss", "ss", "sss", "ss", "s", "sss", "s", "",
            "w", "w", "sss", "ss", "esss"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Message server stand-in listening on 127.0.0.1:" + port + " (UDP)");
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] datagram = Arrays.copyOf(packet.getData(), packet.getLength());
                try {
                    System.out.println(decode(datagram));
                    socket.send(new DatagramPacket(Arrays.copyOfRange(datagram, 4, 8), 4, packet.getSocketAddress()));
                } catch (Exception e) {
                    System.out.println("REFUSED " + datagram.length + " bytes from " + packet.getSocketAddress() + ": " + e);
                }
            }
        }
    }

    private static byte[] crc32(byte[] bytes, int from, int to) {
        CRC32 crc = new CRC32();
        crc.update(bytes, from, to - from);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
    }

    /** [xor 4][CRC32 4][type][flags][Blowfish([CRC32 4][type][platform][user][app][udid][body] + spaces)] */
    static String decode(byte[] datagram) throws Exception {
        if (datagram.length < 18 || (datagram.length - 10) % 8 != 0)
            throw new IllegalArgumentException("not a message of whole Blowfish blocks");
        if (!Arrays.equals(crc32(datagram, 8, datagram.length), Arrays.copyOfRange(datagram, 4, 8)))
            throw new IllegalArgumentException("outer CRC32 does not match");
        Cipher blowfish = Cipher.getInstance("Blowfish/ECB/NoPadding");
        blowfish.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"));
        byte[] plain = blowfish.doFinal(datagram, 10, datagram.length - 10);
        // up to 7 spaces pad the payload to whole blocks: the inner CRC32 tells where it really ends
        int end = plain.length;
        while (!Arrays.equals(crc32(plain, 4, end), Arrays.copyOfRange(plain, 0, 4))) {
            if (plain.length - end == 7 || plain[end - 1] != ' ')
                throw new IllegalArgumentException("inner CRC32 does not match");
            end--;
        }
        ByteBuffer payload = ByteBuffer.wrap(plain, 4, end - 4);
        int type = payload.get();
        if (type != datagram[8] || type < 1 || type >= TYPES.length)
            throw new IllegalArgumentException("unknown message type " + type);
        int platform = payload.get();
        String userKey = text(payload, payload.get() & 0xFF);
        String appKey = text(payload, payload.get() & 0xFF);
        String udid = text(payload, payload.getShort() & 0xFFFF);
        StringBuilder line = new StringBuilder(TYPES[type]).append(" app=").append(appKey).append(" user=")
                .append(userKey).append(" udid=").append(udid).append(" platform=").append(platform).append(" |");
        for (char field : BODIES[type].toCharArray()) {
            line.append(' ');
            if (field == 'f')
                line.append(String.format("%8s", Integer.toBinaryString(payload.get() & 0xFF)).replace(' ', '0'));
            else if (field == 'e')
                line.append(text(payload, 1));
            else
                line.append('"').append(text(payload, field == 'w' ? payload.getShort() & 0xFFFF : payload.get() & 0xFF)).append('"');
        }
        if (payload.hasRemaining())
            throw new IllegalArgumentException(payload.remaining() + " bytes left after the body");
        return line.toString();
    }

    private static String text(ByteBuffer payload, int length) {
        byte[] bytes = new byte[length];
        payload.get(bytes);
        return new String(bytes);
    }
}
