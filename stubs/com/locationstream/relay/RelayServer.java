// Replacement location relay server (127.0.0.1 only): pairs the app with a tracker by PIN and passes the tracker's GPS frames to it.
package com.locationstream.relay;

import com.locationstream.protocol.message.LscMessage.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frames both ways are int type, int size, payload (big-endian). Every connection is welcomed with
 * its user id. One that answers INIT is an app waiting for its subject: it gets a PIN and a PING
 * every few seconds. One that answers PIN with that number is the subject's tracker: both sides get
 * PAIRED, then the tracker's GPS_PASSTHROUGH frames go to the app, and its STOP or leaving stops
 * the app.
 */
public class RelayServer {
    private static final int PING_INTERVAL_MS = 5000;

    private ServerSocket server;
    private final Map<Integer, Peer> waiting = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = new RelayServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 45678);
        System.out.println("location relay listening on 127.0.0.1:" + port);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "relay-accept").start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket socket : sockets)
            socket.close();
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = server.accept();
                sockets.add(socket);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "relay-peer");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    private static class Peer {
        final int userId;
        final DataOutputStream out;
        volatile Peer partner;

        Peer(int userId, DataOutputStream out) {
            this.userId = userId;
            this.out = out;
        }

        synchronized void send(MessageType type, byte[] payload) throws IOException {
            out.writeInt(type.getCode());
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        void sendInt(MessageType type, int value) throws IOException {
            send(type, ByteBuffer.allocate(4).putInt(value).array());
        }

        void stop() {
            try {
                send(MessageType.STOP, new byte[0]);
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Peer peer = new Peer(nextUserId.getAndIncrement(), new DataOutputStream(socket.getOutputStream()));
            peer.sendInt(MessageType.WELCOME, peer.userId);
            int type = in.readInt();
            byte[] payload = readPayload(in);
            if (type == MessageType.INIT.getCode())
                serveApp(socket, in, peer);
            else if (type == MessageType.PIN.getCode() && payload.length >= 4)
                serveTracker(in, peer, ByteBuffer.wrap(payload).getInt());
            else
                peer.stop();
        } catch (IOException e) {
            // the peer left
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private static byte[] readPayload(DataInputStream in) throws IOException {
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    private void serveApp(Socket socket, DataInputStream in, Peer app) throws IOException {
        int pin;
        do {
            pin = 1000 + random.nextInt(9000);
        } while (waiting.putIfAbsent(pin, app) != null);
        try {
            app.sendInt(MessageType.PIN, pin);
            socket.setSoTimeout(PING_INTERVAL_MS);
            while (true) {
                try {
                    int type = in.readInt();
                    readPayload(in);
                    if (type == MessageType.STOP.getCode())
                        break;
                } catch (SocketTimeoutException e) {
                    app.sendInt(MessageType.PING, 0);
                }
            }
        } finally {
            waiting.remove(pin, app);
            Peer tracker = app.partner;
            if (tracker != null)
                tracker.stop();
        }
    }

    private void serveTracker(DataInputStream in, Peer tracker, int pin) throws IOException {
        Peer app = waiting.remove(pin);
        if (app == null) {
            tracker.stop();
            return;
        }
        app.partner = tracker;
        tracker.partner = app;
        try {
            app.sendInt(MessageType.PAIRED, tracker.userId);
            tracker.sendInt(MessageType.PAIRED, app.userId);
            while (true) {
                int type = in.readInt();
                byte[] payload = readPayload(in);
                if (type == MessageType.STOP.getCode())
                    break;
                if (type == MessageType.GPS_PASSTHROUGH.getCode())
                    app.send(MessageType.GPS_PASSTHROUGH, payload);
            }
        } finally {
            app.partner = null;
            app.stop();
        }
    }
}
