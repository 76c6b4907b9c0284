/*
 * Static pass-throughs from the Cocos2d-x side to the PartyTrack Track API; each method forwards
 * its arguments unchanged. Both launch overloads take the context from Cocos2dxActivity, so the
 * activity must exist when they are called.
 */
package tordetix.continental.libpartytrack;

import android.content.Intent;

import it.partytrack.sdk.Track;

import org.cocos2dx.lib.Cocos2dxActivity;

///////////////////////////////////////////////////////////////////////////////////////////////
//
//  PartyTrackInvoke
//
///////////////////////////////////////////////////////////////////////////////////////////////

public class PartyTrackInvoke {
	static final String TAG = "### PartyTrackInvoke";

	// 起動処理
	public static void launchApp(int app_id, String app_key) {
		Track.start(Cocos2dxActivity.getContext(), app_id, app_key);
	}

	/**
	 * This is the same start as the two-argument version, but it also hands the given Intent to
	 * Track.start.
	 */
	public static void launchApp(int app_id, String app_key, Intent intent) {
		Track.start(Cocos2dxActivity.getContext(), app_id, app_key, intent);
	}

	// イベント送信
	public static void sendEvent(int event_id) {
		Track.event(event_id);
	}

	// 商品購入
	public static void addProducts(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		// The price, currency and count go to Track.payment as given, with no checks here.
		Track.payment(itemName, itemPrice, itemPriceCurrency, itemNum);
	}

	// デバッグモード設定
	public static void setDebugMode(Boolean bMode) {
		Track.setDebugMode(bMode);
	}

	// オプショナルパラメータ
	public static void setOptionalParam(String client_id, String paramValue) {
		Track.setOptionalParam(client_id, paramValue);
	}
}
