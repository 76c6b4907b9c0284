/*
 * Static helpers that open another app's mail or share screen through the Cocos2dx activity
 * context. Each per-app post method first asks the package manager whether that app's package is
 * installed. If it is, an intent aimed at that package is started; if not, the store listing for
 * the package is opened instead and the text is dropped. The ID constants are indexes into
 * sharePackages, so the array order and the constants must stay in step. postTextMail does no
 * install check and lets the system pick any mail handler.
 */
package tordetix.continental.libsocial;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LibSocialInvoke {
	
	static final String TAG = "### LibSocialInvoke"; // ログタグ
	
	// シェア系パッケージ
	private static final String[] sharePackages = {
		"com.google.android.gm", // Gmailアプリ
		"jp.naver.line.android", // LINEアプリ
		"com.facebook.katana", // Facebookアプリ
		"com.twitter.android", // Twitterアプリ
	};
	
	// [0] グーグルメール
	private static final int GMAIL_ID = 0;
	// [1] ラインアプリ
	private static final int LINE_ID = 1;
	// [2] フェイスブックアプリ
	private static final int FACEBOOK_ID = 2;
	// [3] ツイッターアプリ
	private static final int TWITTER_ID = 3;
	
	// 動作確認用
	public static void hello(String msg){
		Log.d(TAG,"HELLO : "+ msg);
	}
	// シェアアプリインストールの確認
	private static Boolean isShareAppInstall(int id) {
		try {
			// getApplicationInfo throws NameNotFoundException when no package of that name is
			// installed. The returned info is discarded; only whether the call throws decides the
			// result. Other exceptions are not caught and reach the caller.
			Cocos2dxActivity.getContext().getPackageManager().getApplicationInfo(sharePackages[id], PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	// シェアアプリダウンロード
	private static void shareAppDl(int id){
		Uri uri = Uri.parse("market://details?id=" + sharePackages[id]);
		Intent it = new Intent(Intent.ACTION_VIEW,uri);
		Cocos2dxActivity.getContext().startActivity(it);
	}
	
	// メールをポストする(グーグルメール)
	public static void postTextGmail(String subject, String body){
		if(isShareAppInstall(GMAIL_ID)){
			// メールアプリが存在する
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			// ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps, and setPackage
			// narrows that to the one installed package. No recipient is filled in, so the user
			// enters one.
			intent.setPackage(sharePackages[GMAIL_ID]);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			Cocos2dxActivity.getContext().startActivity(intent);
		}else {
			// メールアプリが存在しない為ダウンロード
			shareAppDl(GMAIL_ID);
		}
	}

	// メールをポストする(汎用)
	public static void postTextMail(String subject, String body){
		// With no setPackage, any mail handler may take this intent. If none is installed,
		// startActivity throws ActivityNotFoundException, which is not caught here.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(Intent.EXTRA_TEXT,body);
		Cocos2dxActivity.getContext().startActivity(intent);
	}

	// テキストをポストする(フェイスブック)
	public static void postTextFacebook(String text) {
		if(isShareAppInstall(FACEBOOK_ID)){
			// フェイスブックアプリが存在する
			// Find the Facebook activity that accepts plain text shares
			PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
			Intent facebookIntent = new Intent(Intent.ACTION_SEND);
			facebookIntent.setType("text/plain");
			// Lists every activity that accepts a plain-text ACTION_SEND with the default
			// category. The loop keeps the name of the first one whose package matches and logs
			// each non-matching entry before it.
			List<ResolveInfo> activityList = pm.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
			String activityName = null;
			for (final ResolveInfo app : activityList) {
				final ActivityInfo activity = app.activityInfo;
				// To check for which Intent app[com.facebook.katana] is coming.
				if (activity.packageName.equals("com.facebook.katana")) {
					activityName = activity.name;
					break;
				}
				// Print the activities that did not match
				Log.d("package name", activity.packageName);
				Log.d("activity name", activity.name);
			}
			// The component pins the intent to the activity found above, and the text travels as
			// EXTRA_TEXT.
			facebookIntent.setComponent(new ComponentName("com.facebook.katana", activityName)).putExtra(Intent.EXTRA_TEXT, text);
			// The pinned intent is wrapped in a system chooser titled "Share with".
			Cocos2dxActivity.getContext().startActivity(Intent.createChooser(facebookIntent, "Share with"));
		}else {
			// フェイスブックアプリが存在しない為ダウンロード
			shareAppDl(FACEBOOK_ID);
		}
	}

	// テキストをポストする(ツイッター)
	public static void postTextTwitter(String title) {

		if(isShareAppInstall(TWITTER_ID)){
			// ツイッターアプリが存在する
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// setPackage restricts ACTION_SEND to the share targets of the package at TWITTER_ID.
			// The title string is passed as EXTRA_TEXT.
			intent.setPackage(sharePackages[TWITTER_ID]);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_TEXT, title);

			Cocos2dxActivity.getContext().startActivity(intent);
		}else {
			// ツイッターアプリが存在しない為ダウンロード
			shareAppDl(TWITTER_ID);
		}
	}
	
	// テキストをポストする(ライン)
	public static void postTextLine(String text) {
		if(isShareAppInstall(LINE_ID)){
			// ラインアプリが存在する
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("line://msg/text/" + text));
			Cocos2dxActivity.getContext().startActivity(intent);
		}else {
			// ラインアプリが存在しない為ダウンロード
			shareAppDl(LINE_ID);
		}
	}
}
