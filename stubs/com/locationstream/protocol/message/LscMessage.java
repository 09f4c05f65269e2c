// Replacement for the location stream's message: a type, a payload size and the payload bytes.
package com.locationstream.protocol.message;

public class LscMessage {
    // The wire code is the ordinal; code 0 ends a stream, so NONE holds it.
    public enum MessageType {
        NONE, WELCOME, INIT, PIN, PAIRED, PING, GPS_PASSTHROUGH, STOP;

        public int getCode() {
            return ordinal();
        }
    }

    private MessageType type;
    private int size;
    private byte[] data;

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
