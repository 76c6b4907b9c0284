package tordetix.continental.libapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import jp.co.quavonex.util.Payment;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BillingManager {
    private static final String TAG = "### BillingManager";

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase
                                         // flow
    private static BillingManager ins = null;

    public static BillingManager getInstance() {
        if (ins == null) {
            ins = new BillingManager();
        }

        return ins;
    }

    // The helper object
    IabHelper mHelper;

    // Listener that's called when we finish querying the items and subscriptions
    // we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    String m_publicKey;

    /**
     * Singleton
     */
    private BillingManager () {

    }
    
    /**
     * instanceを解放する
     */
    public static void purge () {
        
        /**
         * 大元のmHelperを解放する
         */
        BillingManager instance = getInstance();
        
        if (instance.mHelper != null) {
            instance.mHelper.dispose ();
            instance.mHelper = null;
        }

        instance.mPurchaseFinishedListener = null;

        instance.mGotInventoryListener = null;
    }

    /**
     * ゲーム開始時: 課金サービスへ接続し、IabHelperを準備する
     */
    public void initialize() {
        Payment.bind();
        init(m_publicKey, false);
    }

    /**
     * ゲーム終了時: IabHelperを解放し、課金サービスから切断する
     */
    @Override
    public void finalize() {
        purge();
        Payment.unbind();
    }

    /**
     * Initialize
     */
    public void init(String publicKey, boolean enableDebugLogging) {

        Log.d(TAG, "init : publicKey = " + publicKey);

        m_publicKey = publicKey;

        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.d(TAG, "onQueryInventoryFinished : Query inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    Log.e(TAG, "<<<ERROR>>> mHelper is null: " + result);
                    return;
                }
                
                // Is it a failure?
                if (result.isFailure()) {
                    Log.e(TAG, "<<<ERROR>>> Failed to query inventory: " + result);
                    return;
                }
            }
        };

        mHelper = new IabHelper(Cocos2dxActivity.getContext(), publicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(enableDebugLogging);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "onIabSetupFinished : Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "<<<ERROR>>> Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    Log.e(TAG, "<<<ERROR>>> mHelper is null: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // Callback for when a purchase is finished
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(TAG, "onIabPurchaseFinished : result = " + result + ", purchase = " + purchase);

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) {
                    return;
                }
                
                if (result.isFailure()) {
                    return;
                }
            }
        };
    }

    public boolean onActivityResultReceiver(int requestCode, int resultCode, Intent data) {

        if (mHelper != null) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * Request billing
     */
    protected void requestBilling(String itemName) {

        mHelper.launchPurchaseFlow((Activity) Cocos2dxActivity.getContext(), itemName, RC_REQUEST, mPurchaseFinishedListener);
    }

    public void requestPurchasing(String productID) {
        requestBilling(productID);
    }
}
