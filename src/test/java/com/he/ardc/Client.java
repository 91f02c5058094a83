package com.he.ardc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/** A PC client of the app on this machine's loopback. */
class Client implements Closeable {
    static final int SCREEN_PORT = 9851, AUDIO_PORT = 9852, BROADCAST_PORT = 9873;
    static final String ANNOUNCEMENT = Build.PRODUCT + "is ready now...";
    final Socket socket;
    final DataInputStream in;
    /** The last screen state (1) and rotation (2) messages. */
    final Map<Integer, Integer> last = new HashMap<>();

    Client(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    void send(String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    int readInt() throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    /** Reads one message of the screen stream: a JPEG's bytes, or null for another message. */
    byte[] next() throws IOException {
        int type = readInt();
        if (type != 0) {
            last.put(type, readInt());
            return null;
        }
        byte[] jpeg = new byte[readInt()];
        in.readFully(jpeg);
        return jpeg;
    }

    byte[] jpeg() throws IOException {
        byte[] jpeg;
        while ((jpeg = next()) == null) { }
        return jpeg;
    }

    BufferedImage frame() throws IOException {
        return ImageIO.read(new ByteArrayInputStream(jpeg()));
    }

    /** Reads the screen stream for this long, or to its end; returns how many frames came. */
    int frames(long millis) throws IOException {
        return reading(millis, timeout -> next() == null ? 0 : 1);
    }

    /** Reads raw bytes for this long; returns how many came. */
    int bytes(long millis) throws IOException {
        return reading(millis, timeout -> in.read(new byte[4096]));
    }

    private int reading(long millis, Step step) throws IOException {
        int total = during(millis, timeout -> {
            socket.setSoTimeout(timeout);
            return step.take(timeout);
        });
        socket.setSoTimeout(5000);
        return total;
    }

    interface Step {
        /** Waits at most this long for something; returns how much came, or -1 at the end. */
        int take(int timeout) throws IOException;
    }

    static int during(long millis, Step step) throws IOException {
        int total = 0;
        long end = System.currentTimeMillis() + millis;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            try {
                int n = step.take((int) left);
                if (n < 0) {
                    break;
                }
                total += n;
            } catch (SocketTimeoutException | EOFException e) {
                break;
            }
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    static void assertColour(int rgb, BufferedImage image, int x, int y) {
        int got = image.getRGB(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(String.format("%06x at %d,%d, not %06x", got & 0xffffff, x, y, rgb),
                    Math.abs((got >> shift & 0xff) - (rgb >> shift & 0xff)) < 24);
        }
    }

    static DatagramSocket listen() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(BROADCAST_PORT));
        return socket;
    }

    /** Counts the broadcasts heard for this long, each of which must be the app's announcement. */
    static int broadcasts(DatagramSocket socket, long millis) throws IOException {
        return during(millis, timeout -> {
            socket.setSoTimeout(timeout);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            socket.receive(packet);
            assertEquals(ANNOUNCEMENT, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            return 1;
        });
    }
}
