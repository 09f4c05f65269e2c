// Stand-in of the drone SDK: a command that can be sent.
package dji.midware.a;

public interface e {
    void start(d callback);
}
