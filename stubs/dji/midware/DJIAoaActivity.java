// Stand-in of the drone SDK: the accessory entry activity; hands on to the app's launcher activity.
package dji.midware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DJIAoaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
