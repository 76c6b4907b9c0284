/*
 * Checks on every resume whether Google Play services is usable on the device. When it is, the
 * activity starts the castleanddragon activity and finishes itself; when it is not, it shows the
 * Play services dialog for the stored error code. isGooglePlayServicesAvailable writes its result
 * into the static s_resultCode, and createGooglePlayServicesUpdateDialog reads that value, so the
 * check must run before the dialog is built. Cancelling the dialog finishes this activity.
 */
package jp.co.brasatra.libplatformmisc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.brasatra.castleanddragon;

public class GooglePlayServicesUpdateActivity extends Activity
{
    final static String TAG = "### GooglePlayServicesUpdateActivity";

    /**
     * Holds the status from the last availability check. It is static, so it is shared by every
     * caller and instance, and the dialog method reads it later.
     */
    static int s_resultCode;

    /**
     * Request code passed to the error dialog; the result of the resolution screen it opens comes
     * back to onActivityResult under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static void createActivity(Activity activity) {
        activity.startActivity(new Intent(activity, GooglePlayServicesUpdateActivity.class));
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) 
    {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        s_resultCode = api.isGooglePlayServicesAvailable(activity); 
        if(s_resultCode == ConnectionResult.SUCCESS) 
            return true;
        
        return false;
    }

    protected void createGooglePlayServicesUpdateDialog() {
        Log.d(TAG, "### createGooglePlayServicesUpdateDialog");

        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        };

        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // For errors the user cannot resolve, no dialog is shown and the activity stays as it is.
        if (api.isUserResolvableError(s_resultCode)) {
            Dialog dialog = api.getErrorDialog(this, s_resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, dialogCancelListener);
            if(dialog != null)
                dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "### onActivityResult");
        Log.d(TAG, "     requestCodet : " + requestCode);
        Log.d(TAG, "     resultCode : " + resultCode);
        Log.d(TAG, "     data : " + data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "### onCreate : " + savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "### onResume");

        // The check sits in onResume rather than onCreate, so it runs again when the user comes
        // back from the update or settings screen; once Play services reports success, the app
        // moves on to the main activity.
        if (!isGooglePlayServicesAvailable(this))
            createGooglePlayServicesUpdateDialog();
        else {
            // start main activity
            final Intent intent = new Intent(this, castleanddragon.class);
            startActivity(intent);
            finish();
        }
    }
}
