// Stand-in of the drone SDK: packet result callback.
package dji.midware.a;

import dji.midware.data.a.a.a_2;

public interface d {
    void onSuccess(Object response);

    void onFailure(a_2 failure);
}
