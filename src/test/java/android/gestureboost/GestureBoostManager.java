/*
 * Keeps one Context in a static singleton's field, so a test can place a reference and later see
 * whether the activity's teardown cleared it.
 */
package android.gestureboost;

import android.content.Context;

/**
 * Test double of the device class whose singleton PermissionCompatActivity.onDestroy clears.
 */
public class GestureBoostManager {
    /**
     * Created when the class loads and never replaced; only its mContext changes.
     */
    static GestureBoostManager sGestureBoostManager = new GestureBoostManager();
    Context mContext;

    public static void hold(Context context) {
        sGestureBoostManager.mContext = context;
    }

    public static Context held() {
        return sGestureBoostManager.mContext;
    }
}
