// Stands in for ShareSDK's PlatformDb (not on Maven Central): the signed-in user of one platform
// (id, name, token), kept in the app's preferences. The user id and name are set here, as the
// platform's sign-in page would.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

	private final SharedPreferences prefs;

	PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}

	public void putUserId(String userId) {
		prefs.edit().putString("userId", userId).commit();
	}

	public String getUserName() {
		return prefs.getString("nickname", null);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	void putToken(String token) {
		prefs.edit().putString("token", token).commit();
	}

	void removeAccount() {
		prefs.edit().remove("token").commit();
	}
}
