package jp.co.brasatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.quavonex.util.Payment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import tordetix.continental.libapppurchase.BillingManager;
import tordetix.continental.libapppurchase.LibAppPurchaseInvoke;

@RunWith(AppRunner.class)
public class PurchaseTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
    }

    @Test
    public void purchaseOpensTheStoreAndItsCancelReachesNative() throws Exception {
        castleanddragon activity = Host.launch(new Intent());
        LibAppPurchaseInvoke.purchaseProductRequestC2J("gem_100");

        // The request code of this store launch is replayed below, so the cancel reaches whichever
        // handler started it.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertTrue(Host.sentToNative("LibAppPurchaseInvoke", "CallStart", "gem_100"));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent());
        assertTrue(Host.sentToNative("Android:Payment:CallCancel", "gem_100,-1"));
    }

    @Test
    public void resultsThatNeitherPaymentNorBillingIssuedAreNotTaken() {
        Host.launch(new Intent());
        // 4242 was issued by neither, so the test expects each to return false and leave the
        // result to others.
        assertFalse(Payment.onActivityResult(4242, Activity.RESULT_OK, new Intent()));
        assertFalse(BillingManager.getInstance().onActivityResultReceiver(4242, Activity.RESULT_OK, new Intent()));
    }

    @Test(expected = IllegalStateException.class)
    public void withoutAPublicKeyTheIabHelperRefusesAPurchase() {
        Host.launch(new Intent());
        BillingManager.getInstance().requestPurchasing("gem_100");
    }

    @Test
    public void ownedItemIsRestoredFinishedConsumedAndTheServiceUnbound() throws Exception {
        OwnedItemService store = new OwnedItemService(app);
        Host.bindBilling(app, store);
        Host.launch(new Intent());

        LibAppPurchaseInvoke.purchaseProductRestoreC2J();
        assertTrue(Host.awaitNative("Android:Payment:CallPurchased", "gem_100", "GPA.1"));
        String line = Host.nativeLines().stream().filter(l -> l.contains("CallPurchased")).findFirst().get();
        // The third comma-separated field is decoded as a Base64 JSON receipt whose requestCode
        // names this transaction for finishTransactionAndroidC2J.
        String receipt = line.split(",")[2];
        int requestCode = new JSONObject(new String(Base64.decode(receipt, Base64.DEFAULT))).getInt("requestCode");

        LibAppPurchaseInvoke.finishTransactionAndroidC2J(requestCode);
        LibAppPurchaseInvoke.allConsumeC2J();
        // Consumes may complete on another thread, so this polls up to 100 times at 50 ms (about 5
        // seconds) until two tokens arrive.
        for (int i = 0; i < 100 && store.consumed.size() < 2; i++) {
            Thread.sleep(50);
        }
        // There is one token per consume call: the finish and the consume-all are each expected to
        // consume token-1.
        assertEquals(List.of("token-1", "token-1"), store.consumed);

        LibAppPurchaseInvoke.purgeInstanceC2J();
        // Robolectric's shadow records each unbindService call, so a non-empty list shows the
        // purge unbound a connection.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    /** A store in which the user owns one item: set up by this test alone. */
    private static final class OwnedItemService extends UnpaidBillingService {
        final List<String> consumed = new CopyOnWriteArrayList<>();

        OwnedItemService(Application app) {
            super(app);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Keeps the parent's response code and empty item list, and swaps in one owned
            // purchase with its signature.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            ArrayList<String> data = new ArrayList<>();
            data.add("{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\"}");
            ArrayList<String> signatures = new ArrayList<>();
            signatures.add("signature-1");
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records every token, duplicates included, and answers 0, the parent's RESULT_OK.
            consumed.add(purchaseToken);
            return 0;
        }
    }
}
