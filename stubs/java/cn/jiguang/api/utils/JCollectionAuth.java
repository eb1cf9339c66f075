// Stand-in for JCollectionAuth of the JCore SDK (JIGUANG/Aurora), which is not served: it keeps
// and logs whether the app allows data collection.
package cn.jiguang.api.utils;

import android.content.Context;
import android.util.Log;

public class JCollectionAuth {
    private static boolean auth;

    public static void setAuth(Context context, boolean auth) {
        JCollectionAuth.auth = auth;
        Log.i("JCollectionAuth", "collection auth: " + auth);
    }
}
