// Stand-in of the drone SDK: the header of a packet.
package dji.midware.data.b.a;

public class c {
    public int f;
    public int h;
    public int j;
    public int k;
    public int l_2;
    public int m;
    public int n;
    public int v = 1000;
}
