/*
 * Bridges Android lifecycle events, Google Play Games sign-in results and in-app broadcasts to
 * native cocos2d-x code through LibAppDelegateInvoke's native methods. onCreate stores the
 * activity in a static field so that static entry points called from native code can reach it.
 * Lifecycle and sign-in events are queued onto the GL renderer thread before they are sent to
 * native code. A broadcast receiver lives from onCreate to onDestroy. Each of the remaining
 * overrides simply delegates to the superclass.
 */
package tordetix.continental.libappdelegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.BaseGameCocos2dxActivity;
import com.google.example.games.basegameutils.GameHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class LibAppDelegateActivity extends BaseGameCocos2dxActivity {
    static final String TAG = "### LibAppDelegateActivity";
    
    /**
     * Holds the most recently created instance and is never cleared, so it is null only until the
     * first onCreate.
     */
    private static Context s_context = null;

    public static Context getContext() {
        return s_context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The field is set before super.onCreate, so any code triggered during superclass creation
        // that calls getContext already sees this activity.
        s_context = this;
        super.onCreate(savedInstanceState);
        
        // For a package named x.y, the action is x.y.NOTIFICATION, so only broadcasts aimed at
        // this app's package match the filter.
        String actionName = this.getPackageName() + ".NOTIFICATION";
        Log.d(TAG, "### IntentFilter actionName = " + actionName);

        IntentFilter intentFilter = new IntentFilter(actionName);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Leaving a receiver registered after the
        // activity is destroyed makes Android report a leaked receiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "call onResume");
        super.onResume();
        
        // queueEvent runs the runnable on the GL thread, so native code receives the event on its
        // rendering thread rather than on the UI thread. The other three lifecycle and sign-in
        // callbacks follow the same pattern.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                LibAppDelegateInvoke.sendMessageJ2C("onResume");
            }
        });
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "call onPause");
        super.onPause();
        
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                LibAppDelegateInvoke.sendMessageJ2C("onPause");
            }
        });
        
    }
    
    @Override
    public void onSignInSucceeded() {
        Log.d(TAG, "call onSignInSucceeded");
        
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                LibAppDelegateInvoke.sendMessageJ2C("onSignInSucceeded");
            }
        });
    }
    
    @Override
    public void onSignInFailed() {
        Log.d(TAG, "call onSignInFailed");
        
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                LibAppDelegateInvoke.sendMessageJ2C("onSignInFailed");
            }
        });
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive : " + intent);

            Bundle extras = intent.getExtras();
            // Without extras the name is null, and the broadcast is ignored.
            String name = extras != null ? extras.getString("name") : null;

            // Only the "urischeme" name is handled. Unlike the lifecycle events, it is sent to
            // native code directly on the receiver's thread, not queued on the GL thread.
            if ("urischeme".equals(name)) {
                final String param1 = extras.getString("param1");
                LibAppDelegateInvoke.sendMessageStringJ2C("launchWidthURIScheme", param1);
            }
        }
    };

    // ==================================================================================================================================================
    // [Delegate Method Replace]
    // ==================================================================================================================================================
    
    @Override
    public GoogleApiClient getApiClient() {
        return super.getApiClient();
    }

    @Override
    public boolean isSignedIn() {
        return super.isSignedIn();
    }

    @Override
    public void beginUserInitiatedSignIn() {
        super.beginUserInitiatedSignIn();
    }
    
    @Override
    public void signOut() {
        super.signOut();
    }

    @Override
    public void showAlert(String message) {
        super.showAlert(message);
    }

    @Override
    public void showAlert(String title, String message) {
        super.showAlert(title, message);
    }

    @Override
    public void enableDebugLog(boolean enabled) {
        super.enableDebugLog(enabled);
    }

    @Override
    public String getInvitationId() {
        return super.getInvitationId();
    }

    @Override
    public void reconnectClient() {
        super.reconnectClient();
    }

    @Override
    public boolean hasSignInError() {
        return super.hasSignInError();
    }

    @Override
    public GameHelper.SignInFailureReason getSignInError() {
        return super.getSignInError();
    }
}
