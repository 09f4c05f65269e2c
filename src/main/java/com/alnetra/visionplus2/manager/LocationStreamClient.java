/*
 * Connects a TCP socket to a relay whose host and port come from system properties, then spreads
 * the work over three threads: this thread writes queued messages, a reader thread parses incoming
 * ones and posts results on the EventBus, and a timer pings the host every 8 seconds. A WELCOME
 * reply queues an INIT message with the starting location, GPS_PASSTHROUGH messages become
 * LocationEvents, and PAIRED and PIN post status counts. Messages pass from reader to writer
 * through messageQueue under lock; shutdown sets finished and wakes the writer so run can close
 * the socket.
 */
package com.alnetra.visionplus2.manager;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.alnetra.visionplus2.NetworkUtils;
import com.alnetra.visionplus2.VisionPlusActivity;

import com.locationstream.protocol.message.LscMessage;
import com.locationstream.protocol.message.LscMessage.MessageType;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationStreamClient extends Thread {
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    public Socket socket;
    private Timer heartbeatTimer;

    /**
     * Monitor for the wait/notify between enqueueMessage or shutdown and the writer loop.
     */
    private final Object lock = new Object();
    private Queue<LscMessage> messageQueue;

    /**
     * Starting location, sent in INIT and used as the template for received locations.
     */
    private Location location;

    /**
     * stopped is set when the reader thread ends, finished by shutdown; the writer checks them
     * only after it takes a message.
     */
    private boolean stopped;
    private boolean finished = false;

    private int userId, pin;

    public int getPin() { return pin; }

    public LocationStreamClient(Location location) {
        Log.d("LSCon", "lsc constructor");
        this.location = location;
        socket = new Socket();
        messageQueue = new ConcurrentLinkedQueue<>();
        stopped = false;
        finished = false;
    }

    public void run()
    {
        try {
            socket.setKeepAlive(true);
            Log.d("LSCon", "lsc connecting...");
            // Blocks until connected; a failure falls to the catch blocks and the finally still
            // posts count 0.
            socket.connect(new InetSocketAddress(System.getProperty("visionplus.relay.host", "location-relay.example"), Integer.getInteger("visionplus.relay.port", 45678)));
            Log.d("LSCon", "lsc connected...");

            inputStream = new DataInputStream(socket.getInputStream());
            outputStream = new DataOutputStream(socket.getOutputStream());

            // Heartbeat and reader start only after both streams exist.
            startHeartbeat();
            startReader(inputStream);

            LscMessage message;
            while (!finished) {
                synchronized (lock) {
                    // Waits while the queue is empty; the loop re-checks after each wake-up.
                    while ((message = pollMessage()) == null)
                        lock.wait();
                }
                // Once shutdown has run, any message taken is dropped, including the empty one it
                // queues.
                if (finished || stopped)
                    break;

                Log.d("LSCon", "sending "+ message.getType());
                // Frame: type code and size as big-endian ints, then the payload bytes.
                outputStream.writeInt(message.getType().getCode());
                outputStream.writeInt(message.getSize());
                outputStream.write(message.getData());

                outputStream.flush();
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            Log.d("LSCon", "in finally lcs");
            // The socket is closed only if it connected and is still open.
            if (!socket.isConnected()) {
                Log.d("LSCon", "socket not connected");
            } else if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.d("LSCon", "failed to close the socket tcp", e);
                    e.printStackTrace();
                }
            }

            // Count 0 is posted however the loop ended, including a failed connect.
            EventBus.getDefault().post(new VisionPlusActivity.CountHolder(0));
        }
    }

    private void startHeartbeat() {
        heartbeatTimer = new Timer();
        // First ping after 500 ms, then every 8000 ms.
        heartbeatTimer.schedule(new HeartbeatTask(), 500, 8000);
    }

    class HeartbeatTask extends TimerTask {
        public void run() {
            int ping = NetworkUtils.ping(System.getProperty("visionplus.relay.host", "location-relay.example"));

            EventBus.getDefault().post(new VisionPlusActivity.IntHolder(ping));
        }
    }

    private void startReader(final DataInputStream inputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean stop = false;
                    while (true) {
                        // Type 0 ends reading; other codes index MessageType.values(), so they
                        // follow the enum's order.
                        int msgTypeAsInt = inputStream.readInt();
                        if (msgTypeAsInt == 0)
                            break;

                        Log.d("LSCon", "Received: " + MessageType.values()[msgTypeAsInt]);
                        // The size field is read only to log it; each case reads its own payload.
                        Log.d("LSCon", "size: "+ inputStream.readInt());

                        switch (MessageType.values()[msgTypeAsInt]) {
                            case WELCOME:
                                setUserId(inputStream.readInt());
                                // Answers WELCOME with INIT, protocol version 1, and the starting
                                // location.
                                enqueueMessage(MessageType.INIT, 1, location.getLatitude(), location.getLongitude(), location.getBearing(),
                                        location.getSpeed(), location.getTime(), location.getAccuracy());
                                break;
                            case PAIRED:
                                // PAIRED and PING carry one int that is read and ignored to keep
                                // the stream aligned.
                                inputStream.readInt();
                                EventBus.getDefault().post(new VisionPlusActivity.CountHolder(2));
                                break;
                            case PING:
                                inputStream.readInt();
                                break;
                            case GPS_PASSTHROUGH:
                                readLocation(inputStream);
                                break;
                            case PIN:
                                pin = inputStream.readInt();
                                EventBus.getDefault().post(new VisionPlusActivity.CountHolder(3));
                                break;
                            case STOP:
                                EventBus.getDefault().post(new VisionPlusActivity.CountHolder(0));
                                stop = true;
                                break;
                        }
                        if (stop)
                            break;
                    }
                    // Reached after type 0 or STOP; shutdown then wakes the writer.
                    shutdown();
                } catch (IOException e) {
                    Log.d("LSCon", "ioexception", e);
                    e.printStackTrace();
                    shutdown();
                } finally {
                    Log.d("LSCon", "lcs serverreader died");
                    // Set however the reader ends, so the writer stops after its next message.
                    stopped = true;
                }
            }
        }).start();
    }

    private void readLocation(DataInputStream inputStream) throws IOException {
        // Copies the starting location, then overwrites fields in wire order: latitude, longitude,
        // bearing and speed as doubles, time as a long, accuracy as a double.
        Location loc = new Location(location);
        loc.setLatitude(inputStream.readDouble());
        loc.setLongitude(inputStream.readDouble());
        loc.setBearing((float)inputStream.readDouble());
        loc.setSpeed((float)inputStream.readDouble());
        loc.setTime(inputStream.readLong());
        loc.setAccuracy((float)inputStream.readDouble());
        loc.setProvider(LocationManager.GPS_PROVIDER);

        Log.d("LSCon",  "received new location: " + loc.toString());

        EventBus.getDefault().post(new LocationService.LocationEvent(loc));
    }

    private void enqueueMessage(MessageType messageType, int protocolVersion, double lat, double lon, double bearing, double speed, long time, double accuracy) {
        Log.d("LSCon", "setting next message: "+ messageType);
        LscMessage message = new LscMessage();
        message.setType(messageType);
        // 52 bytes: one int (4), five doubles (40) and one long (8).
        message.setSize(52);

        byte[] data = ByteBuffer.allocate(52)
                .putInt(protocolVersion)
                .putDouble(lat).putDouble(lon).putDouble(bearing).putDouble(speed).putLong(time).putDouble(accuracy).array();

        message.setData(data);

        // Offer and notify under lock, so the writer cannot miss the wake-up between its empty
        // check and wait.
        synchronized (lock) {
            messageQueue.offer(message);
            lock.notify();
        }
    }

    /**
     * Returns the head or null; the writer treats null as keep waiting.
     */
    private synchronized LscMessage pollMessage() {
        if (!messageQueue.isEmpty()) {
            return messageQueue.poll();
        } else {
            return null;
        }
    }

    public void setUserId(int userId) {
        Log.d("LSCon", "new user ID: "+ userId);
        this.userId = userId;
    }

    public void shutdown() {
        // The heartbeat is cancelled before -1 is posted, so no ping result follows it.
        // The reader thread and the caller may both shut down: each works on its own copy.
        Timer timer = heartbeatTimer;
        heartbeatTimer = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        EventBus.getDefault().post(new VisionPlusActivity.IntHolder(-1));

        synchronized (lock) {
            finished = true;
            // an empty message wakes the sender loop so it can exit
            messageQueue.offer(new LscMessage());
            lock.notify();
        }
    }
}
