/*
 * Declares an activity whose onCreate and onBackPressed bodies are native methods. Its static
 * initializer calls NativeLib.classesab0(0), and the JVM runs that initializer before any instance
 * exists, so the call always comes before either native method.
 */
package jp.co.brasatra;

import android.app.Activity;
import android.os.Bundle;

import com.nativelib.NativeLib;

public class IntentReceiveActivity extends Activity {
    // Flattened control flow: calls the native loader once, then leaves the loop
    static {
        String state = "\u06e1\u06d8\u06e6\u06d8\u06db\u06da\u06d7\u06e1\u06d8\u06db\u06df\u06e7\u06e8\u06d8\u06e2\u06ec\u06d9\u06eb\u06e4\u06e6\u06e4\u06e0\u06dc\u06d8\u06e6\u06da\u06eb\u06dc\u06dc\u06e5\u06ec\u06d7\u06db\u06dc\u06e5\u06d7\u06d8\u06e2\u06d6\u06d8\u06ec\u06e8\u06d8\u06da\u06e6\u06db";
        while (true) {
            switch (state.hashCode() ^ 0xf0 ^ 899 ^ 950 ^ 0xb88e594b) {
                case -1895733412:
                    break;
                case 1251675072:
                    NativeLib.classesab0(0);
                    state = "\u06e0\u06d8\u06e4\u06db\u06eb\u06e8\u06d8\u06e4\u06eb\u06df\u06e8\u06d8\u06e8\u06da\u06ec\u06da\u06d8\u06e2\u06d8\u06d8\u06d9\u06e6\u06d6\u06d8\u06df\u06e1\u06d8\u06e7\u06e5\u06e0\u06e7\u06d6\u06e2";
                    continue;
                default:
                    continue;
            }
            break;
        }
    }

    static final String TAG = "### IntentReceiveActivity";

    /**
     * The body is in native code, so no Java super.onCreate call appears here; it runs only after
     * the static initializer above has finished.
     */
    @Override
    protected native void onCreate(Bundle savedInstanceState);

    @Override
    public native void onBackPressed();
}
