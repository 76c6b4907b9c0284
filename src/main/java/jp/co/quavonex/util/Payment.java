/*
 * Drives Google Play in-app billing through the bound IInAppBillingService and reports each stage
 * to native code as named messages sent through LibAppPurchaseInvoke. bind() starts the service
 * connection. start() gets a buy intent and launches the purchase dialog under a freshly issued
 * request code, and onActivityResult() maps that code back to its product. A successful purchase
 * goes to postServer() on a background thread, which stores the purchase JSON and signature under
 * the request code and sends a Base64 receipt message. finishRequest() later consumes the purchase
 * with the stored token and drops the entry, while restoreProducts() and allConsume() walk the
 * owned-purchase list on their own threads.
 */
package jp.co.quavonex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import tordetix.continental.libapppurchase.LibAppPurchaseInvoke;
import tordetix.continental.libplatformmisc.PlatformMiscInvoke;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class Payment {
    private static final String LOG_TAG = "### Payment";
    
    /**
     * Billing API version passed as the first argument to every getBuyIntent, getPurchases and
     * consumePurchase call.
     */
    private static final int VERSION = 3;
    
    /**
     * Starting value of the requestCode counter. The counter is incremented before each use, so
     * the first code issued is 1003, then 1004, and so on.
     */
    private static final int REQUEST_CODE = 1002;
    /**
     * Filled by bind() and passed to every billing call, so bind() must have run before any of
     * them.
     */
    private static String packageName;
    private static ServiceConnection serviceConn;
    /**
     * Set asynchronously in onServiceConnected and cleared in onServiceDisconnected. Every billing
     * method checks it or relies on it being non-null.
     */
    private static IInAppBillingService service;
    /**
     * Request state keyed by the decimal string of a request code, e.g. "1003". The value starts
     * as {"productId":...} from getNewRequestCode and is replaced by postServer with the full
     * purchase JSON plus "signature". Only a successful finishRequestProc removes an entry.
     */
    private static HashMap<String,String> requestProductList = new HashMap<String,String>();
    private static int requestCode = REQUEST_CODE;

    /** ゲーム開始時に、Googleサービスへ接続
     *  ActivityにServiceConnectionを渡して、サービスに接続できるかをチェック。
     */
    public static void bind() {
        // The Cocos2d-x context is cast to Activity here and in every other method that binds,
        // unbinds or launches the dialog.
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        packageName = activity.getPackageName();

        // Google Playに接続
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(LOG_TAG, "Payment: onServiceDisconnected");
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(LOG_TAG, "Payment: onServiceConnected");
                // The raw binder is wrapped into the AIDL proxy. Until this runs, service stays
                // null, so calls made right after bind() see no service.
                Payment.service = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent i = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it an explicit service intent,
        // which Android requires for bindService from 5.0 on.
        i.setPackage("com.android.vending");
        activity.bindService(i, Payment.serviceConn,
                Context.BIND_AUTO_CREATE);
    }

    /** ゲーム終了の時
     */
    public static void unbind() {
        // serviceConn is null only if bind() never ran. service and serviceConn keep their values
        // after unbinding.
        if (serviceConn != null) {
            Activity activity = (Activity) Cocos2dxActivity.getContext();
            activity.unbindService(serviceConn);
        }
    }

    /** 購入ダイアログ表示後の結果処理
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "onActivityResult(); requestCode=" + requestCode + " resultCode=" + resultCode);
        // Stays true for every result whose request code was issued here, even when the JSON
        // parsing below fails. false tells the caller the result belongs to some other request.
        boolean result = true;

        // ----- resultDataがまだある
        String dataJson = getRequestInfo(requestCode);
        // Entries are not removed in this method, so cancelled or failed request codes stay in
        // requestProductList.
        if (dataJson == null) {
            Log.i(LOG_TAG, "onActivityResult(); not exist resultCode data");
            return false;
        }
        
        try {
            JSONObject jo = new JSONObject(dataJson);
            String productId = jo.getString("productId");
            // -1 when the dialog returned no RESPONSE_CODE extra, so a cancel message then reads
            // e.g. "gold100,-1".
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_CANCELED) {
                // ---------- キャンセル時
                Log.i(LOG_TAG, "Payment user canceled");

                String param = productId + "," + responseCode;
                LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("Android:Payment:CallCancel", param);

            } else if (purchaseData != null && dataSignature != null) {
                // ---------- データ有りの時
                if (resultCode != Activity.RESULT_OK) {

                    // Purchase data and signature are present, but the result is neither cancelled
                    // nor OK, so it is reported as an error.
                    Log.i(LOG_TAG, "Payment error resultCode=" + resultCode);

                    String param = "no INAPP_PURCHASE_DATA or INAPP_DATA_SIGNATURE";
                    LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("Android:Payment:CallError", param);
                    

                } else {

                    // 購入処理成功の場合、非同期でサーバーへデータ送信処理
                    final int requestCode0 = requestCode;
                    final Intent data0 = data;
                    // Runs postServer off the calling thread. The extras are read again from the
                    // captured Intent, which holds the same values as the locals above.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String purchaseData = data0.getStringExtra("INAPP_PURCHASE_DATA");
                            String dataSignature = data0.getStringExtra("INAPP_DATA_SIGNATURE");
                            postServer(requestCode0, purchaseData, dataSignature);
                        }
                    });
                    t.start();
                }

            } else {
                // Reached when the result is not cancelled but either extra is missing.
                Log.i(LOG_TAG, "Payment no INAPP_PURCHASE_DATA or INAPP_DATA_SIGNATURE");

                String param = "no INAPP_PURCHASE_DATA or INAPP_DATA_SIGNATURE";
                LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("Android:Payment:CallError", param);
            }
        } catch(Exception e) {
            // Parse failures, and any other exception in this block, are only logged: no message
            // reaches native code and the method still returns true.
            Log.i(LOG_TAG, "onActivityResult(); resultCode data json error");
        }

        return result;
    }

    /** アイテムが購入ができるかを確認
     * 購入ダイアログが表示して
     *
     */
    public static boolean start(String productId) {
        boolean result = false;

        // bind() only starts an asynchronous connection, so service can still be null on the next
        // line. The call on it then throws, the catch logs the error and start returns false.
        if (service == null) {
            Payment.bind();
        }
        try {
            Activity activity = (Activity) Cocos2dxActivity.getContext();
            // Asks for a buy intent for a managed ("inapp") product. A UUID from
            // PlatformMiscInvoke is passed as the developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(VERSION,
                        packageName, productId, "inapp", PlatformMiscInvoke.getUUIDC2J());
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            
            // errors which could happen here >>
            // ITEM_ALREADY_OWNED(7) 要consume
            // DEVELOPER_ERROR(5) packagenameの指定がおかしい
            if (pendingIntent != null && responseCode == 0) {
                Log.i(LOG_TAG, "Payment starts");
                // A request code is issued only on an OK response with an intent. If issuing fails
                // it returns 0, and no dialog is shown, yet result still becomes true below.
                int aRequestCode = getNewRequestCode(productId);
                if (aRequestCode > 0) {
                    String param = productId;
                    // Native code is told the product id before the dialog opens.
                    LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("CallStart", param);

                    // The issued code comes back as requestCode in onActivityResult. An empty
                    // fill-in Intent and zero flags and extra flags are passed.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        aRequestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
                }

            }else{

                // Response codes other than 0, 3 and 7 send no message and only produce the log
                // line below.
                if (responseCode == 7) {
                    // already
                    String param = "";
                    LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("Android:Payment:AlreadyOwned", param);
                }

                if (responseCode == 3) {
                    // not support
                    String param = "";
                    LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("Android:Payment:NotSupported", param);
                }

                Log.i(LOG_TAG, "Payment: Cannot start, probably there's no Google Play account or item " + productId + " has been bought but not been consumed >> response:" + responseCode);

                return result;
            }

            // Reached only through the OK branch. Every other response code returns false above.
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Payment error", e);
        }
        return result;
    }
    
    /** 購入処理正常終了の場合、
     * reponse->responseCode: 0  (BILLING_RESPONSE_RESULT_OK)
     * 購入処理の成功になったはずだけど...
     * プロダクト保持状態から消費状態へ完成した後のコマンドを送れる
     */
    public static void finishRequest(final int requestCode) {
        Log.i(LOG_TAG, "finishRequest() Payment :" + requestCode);
        
        // finishRequestProc calls the service, so it runs on a new thread. Its boolean result is
        // only logged.
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean ret = finishRequestProc(requestCode);
                Log.i(LOG_TAG, "finishRequest() Payment ret:" + ret);
            }
        });
        t.start();
    }

    /** 購入確認
     * これを使用して、すべての購入済みの商品を取得することができる。
     * コンテンツを提供していない商品は、ことして処理して追加してから
     * consumePurchase()を呼び出してください。
     */
    public static void restoreProducts() {
        // restoreProductsProc posts a receipt for every owned purchase and may take a while, so it
        // runs on a new thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                String ret = restoreProductsProc();
                Log.i(LOG_TAG, "restoreProducts() Payment ret:" + ret);
            }
        });
        t.start();
    }
    
    /** すべての消費状態へ変更
     * テスト用
     */
    public static void allConsume() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String ret = allConsumeProc();
                Log.i(LOG_TAG, "allConsume() Payment ret:" + ret);
            }
        });
        t.start();
    }
    
    // ******************************************
    // inner methods
    
    /** 購入確認
     * 購入 一度購入完了したアイテムは、consumePurchase()を呼び出して提供状態でなら、
     * この処理で、再度取得することができる。
     */
    private static String restoreProductsProc() {
        // "" is returned when the service is not connected, when the response code is non-zero, or
        // after any exception.
        String ret = "";
        
        if (service == null) {
            Log.i(LOG_TAG, "restoreProductsProc() Payment service not connected");
            return ret;
        }

        try {
            // A null continuation token asks for the first page of owned purchases. No token in
            // the response is followed, so later pages are not read.
            Bundle ownedItems = service.getPurchases(VERSION, packageName, "inapp", null);
            
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> dataSignatureList =
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                
                // The result grows like "count:2,gold100,gem50", naming only the products that got
                // a request code.
                ret = "count:" + purchaseDataList.size();
                
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    // The signature list is indexed in step with the data list, so the two lists
                    // are expected to have the same length.
                    String dataSignature = dataSignatureList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");

                    // Each restore issues a new code for every owned item, so calling restore
                    // twice creates two map entries per purchase.
                    int requestCode = getNewRequestCode(productId);
                    if (requestCode > 0) {
                        // Called directly on this worker thread. Each call stores the purchase
                        // under its new code and sends a CallPurchased message.
                        postServer(requestCode, purchaseData, dataSignature);
                        
                        ret += ",";
                        ret += productId;
                    }
                }
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "restoreProductsProc() Payment error", e);
            ret = "";
        }
        
        return ret;
    }
    
    /** すべての消費状態へ変更
     * テスト用
     */
    private static String allConsumeProc() {
        String ret = "";
        
        if (service == null) {
            Log.i(LOG_TAG, "allConsume() Payment service not connected");
            return ret;
        }

        try {
            Bundle ownedItems = service.getPurchases(VERSION, packageName, "inapp", null);
            
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                
                ret = "count:" + purchaseDataList.size();
                
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    // The purchase token from the owned-purchase JSON is what consumePurchase
                    // needs. No request-code entry is involved.
                    String purchaseToken = jo.getString("purchaseToken");

                    // Products that fail to consume are logged and left out of the result string.
                    int consumeResponse = service.consumePurchase(VERSION, packageName, purchaseToken);
                    if ( consumeResponse != 0) {
                        Log.i(LOG_TAG, "allConsume() Payment: consume failed");
                    }else{
                        ret += ",";
                        ret += productId;
                    }
                }
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "allConsume() Payment error", e);
            // An exception discards the result string, even for items already consumed earlier in
            // the loop.
            ret = "";
        }
        
        return ret;
    }
    
    /** リクエストコードを発行
     */
    private static int getNewRequestCode(String productId) {
        // The counter is incremented before the entry is stored, so the stored key and the
        // returned code always match, e.g. 1003 then "1003".
        requestCode ++;
        
        try{
            JSONObject jo = new JSONObject();
            jo.put("productId", productId);
            
            setRequestInfo(requestCode, jo.toString());
            
            return requestCode;
            
        }catch(Exception e) {
            Log.e(LOG_TAG, "getNewRequestCode() error", e);
        }
        
        // 0 marks failure. Callers test for a value greater than 0 before using the code.
        return 0;
    }
    
    private static boolean finishRequestProc(int requestCode) {
        
        if (service == null) {
            Log.i(LOG_TAG, "finishRequestProc() Payment service not connected");
            return false;
        }
        
        try {
            String requestInfo = getRequestInfo(requestCode);
            // Missing entries come from codes never issued or already consumed and removed.
            if (requestInfo == null ) { 
                Log.i(LOG_TAG, "finishRequest() no requestInfo:" + requestCode);
                return false;
            }
            
            JSONObject jo = new JSONObject(requestInfo);
            // "purchaseToken" exists only after postServer replaced the entry. Before that the
            // entry holds only productId, getString throws, and the catch returns false.
            String purchaseToken = jo.getString("purchaseToken");

            int response = service.consumePurchase(VERSION, packageName, purchaseToken);
            if (response != 0) {
                Log.i(LOG_TAG, "finishRequest() Payment: consume failed");
                return false;
            } else {
                // The entry is removed only after a successful consume. A failed consume keeps it,
                // so finishRequest can be retried with the same code.
                requestProductList.remove("" + requestCode);
                return true;
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "finishRequest() error", e);
            return false;
        }
    }

    private static void setRequestInfo(int requestCode, String dataJson) {
        // put replaces any earlier value, which is how postServer upgrades the productId-only
        // entry.
        requestProductList.put("" + requestCode, dataJson);
    }
    
    private static String getRequestInfo(int requestCode) {
        String key = "" + requestCode;
        // Checking containsKey first separates a missing key from a stored null, and logs the
        // miss.
        if (requestProductList.containsKey(key) == false ) {
            Log.i(LOG_TAG, "getRequestInfo() no requestInfo:" + requestCode);
            return null;
        }
        String dataJson = requestProductList.get(key);
        return dataJson;
    }
    
    /** 購入成功通知 ※ここから次の処理はサーバーアクセスの必要となっている
     */
    private static void postServer(int requestCode, String purchaseData, String dataSignature) {
        // With no service, no entry is stored and no message is sent, so native code hears nothing
        // for this purchase.
        if (service == null) {
            Log.i(LOG_TAG, "Payment service not connected");
            return;
        }

        try {
            Log.i(LOG_TAG, "postServer() purchase :" + purchaseData + " Signature:" + dataSignature);
            JSONObject jo = new JSONObject(purchaseData);
            String reciptCode ;
            // isNull is true both for a missing key and for a JSON null, so purchaseToken is the
            // receipt code whenever orderId is absent.
            if (!jo.isNull("orderId")) {
                reciptCode = jo.getString("orderId");
            }else{
                reciptCode = jo.getString("purchaseToken");
            }
            String productId = jo.getString("productId");

            // レシート検証のデータをSVに送信！
            if (dataSignature != null) {
                JSONObject receiptJson = new JSONObject();

                // The signature is added to the stored purchase JSON, which finishRequestProc
                // later reads for its purchaseToken.
                jo.put("signature",dataSignature);
                receiptJson.put("signature",dataSignature);

                setRequestInfo(requestCode, jo.toString());

                // レシート検証のデータをSVに送信！（送信データは暗号化等すべき）
                receiptJson.put("purchaseData",purchaseData);
                receiptJson.put("requestCode",requestCode);
                // Base64 uses no commas, so the comma-separated message below keeps the receipt as
                // one field. DEFAULT flags add line breaks to the encoded text.
                final String receiptBase64 = Base64.encodeToString(receiptJson.toString().getBytes(), Base64.DEFAULT);
                // Example: "gold100,<base64 receipt>,<orderId or token>". The receipt JSON carries
                // signature, purchaseData and requestCode.
                String param = productId + "," + receiptBase64 + "," + reciptCode;

                LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("Android:Payment:CallPurchased", param);
            }

        } catch(Exception e) {
            Log.e(LOG_TAG, "postServer() error", e);
            String param = "postServer error";
            // Parse failures are reported with a fixed error text, and the request entry keeps
            // whatever it held before.
            LibAppPurchaseInvoke.sendMessageJ2CAnotherThread("CallError", param);

        }
    }

}
