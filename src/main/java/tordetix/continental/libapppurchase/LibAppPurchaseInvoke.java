package tordetix.continental.libapppurchase;

import android.content.Context;
import android.util.Log;

import jp.co.quavonex.util.Payment;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Static entry points called from native code for in-app purchases. Each logs the call and
 * forwards it to Payment: start a purchase, finish a request, restore products, consume all, or
 * unbind. sendMessageJ2CAnotherThread sends results back to native code by posting them onto the
 * cocos2d-x GL thread, so callers on any thread can report results. purgeInstanceC2J only unbinds
 * Payment.
 */
public class LibAppPurchaseInvoke {
    private static final String TAG = "### LibAppPurchaseInvoke";

    /**
     * 別スレッドから sendMessageJ2C を呼ぶ
     */
    public static void sendMessageJ2CAnotherThread (final String m_name, final String m_value) {

        // The context must be a Cocos2dxActivity, because it is cast to one before posting.
        Context context = Cocos2dxActivity.getContext();
        
        // The name and value are copied into fields so the runnable carries them to the GL thread,
        // where run executes later.
        class MyRunnable implements Runnable {
            
            String m_name;
            String m_value;
            
            MyRunnable (String name, String value) {
                m_name  = name;
                m_value = value;
            }
            
            @Override
            public void run () {
                sendMessageJ2C (m_name, m_value);
            }
        }
        
        Cocos2dxActivity gl_activity = (Cocos2dxActivity) context;
        // The native call happens on the GL thread when the runnable runs, not on the calling
        // thread.
        gl_activity.runOnGLThread (new MyRunnable (m_name, m_value));
    }

    /**
     * From C++
     */
    public static void purchaseProductRequestC2J (String product_id) {

        Log.d (TAG, "call purchaseProductRequestC2J : " + product_id);

        Payment.start (product_id);

    }
 
    /**
     * From C++
     */
    public static void finishTransactionAndroidC2J (int requestCode) {
        Log.d (TAG, "call finishTransactionAndroidC2J : " + requestCode);
        // The request code from native code is passed to Payment unchanged.
        Payment.finishRequest (requestCode);
    }

    /**
     * From C++
     */
    public static void purchaseProductRestoreC2J () {
        Log.d (TAG, "call purchaseProductRestoreC2J");
        Payment.restoreProducts ();
    }
    
    /**
     * From C++
     */
    public static void purgeInstanceC2J () {
        
        Log.d (TAG, "call purgeInstanceC2J");
        
        Payment.unbind ();
    }    
    
    /**
     * From C++
     */
    public static void allConsumeC2J () {
        Log.d (TAG, "call allConsumeC2J");
        Payment.allConsume ();
    }

    public static native void sendMessageJ2C (String m_name, String m_value);
}
