package com.quaviro.sled.tcp.receive;

import static org.junit.Assert.assertEquals;

import com.quaviro.sled.tcp.send.SendPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The link's framing as the receive side reads it from the socket, however the bytes are cut. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveThreadTest {

    static byte[] frame(int cmd, String... blocks) throws Exception {
        SendPackage pkg = new SendPackage((byte) cmd, (byte) 0);
        if (blocks.length == 1)
            pkg.setDataContent(blocks[0]);
        return pkg.pack();
    }

    /** Feeds the bytes in pieces of the given size and returns "cmd:block" of each package read. */
    static List<String> read(byte[] bytes, int piece) throws Throwable {
        final List<String> got = new ArrayList<String>();
        ReceiveThread thread = new ReceiveThread(null, null) {
            @Override
            protected void receivePackage(ReceivePackage pkg) {
                try {
                    got.add(pkg.getCommandCode() + ":" + pkg.getDataString(0));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        for (int i = 0; i < bytes.length; i += piece)
            thread.receive(bytes, i, Math.min(piece, bytes.length - i));
        return got;
    }

    @Test
    public void framesAreReadWhateverTheChunks() throws Throwable {
        char[] big = new char[1300];
        Arrays.fill(big, 'x');
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(frame(0x10));                                   // heartbeat answer: no block
        stream.write(frame(0x03, "{\"msg_id\":\"a\",\"content\":\"h\u00e9\"}"));
        stream.write(frame(0xc8));                                   // server ok: a negative command byte
        stream.write(frame(0x03, new String(big)));                  // longer than one 512-byte read
        stream.write(frame(0x0d, ""));                               // an empty block
        byte[] bytes = stream.toByteArray();
        List<String> expected = Arrays.asList("16:null", "3:{\"msg_id\":\"a\",\"content\":\"h\u00e9\"}", "-56:null",
                "3:" + new String(big), "13:");
        for (int piece : new int[]{bytes.length, 512, 7, 3, 1})
            assertEquals("pieces of " + piece, expected, read(bytes, piece));
    }

    @Test(expected = Exception.class)
    public void negativeLengthIsAnError() throws Throwable {
        read(new byte[]{5, 3, 0, 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, 8);
    }
}
