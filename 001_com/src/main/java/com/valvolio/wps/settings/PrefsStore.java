/*
 * Wraps the app's default SharedPreferences in named, typed getters and setters. Each constructor
 * takes the default preferences for its context and keeps one Editor for the object's life.
 * Getters read through PrefsReader, so a missing or mistyped entry yields the default. Setters put
 * the value and commit at once, so the write is on disk before the setter returns. The keys
 * UseHttps, Wakelock, ShowHiddenDirs, WpsHttpPort and WpsHttpsPort are the same ones HttpSetting
 * looks up, so the settings screen and this class share those entries.
 */
package com.valvolio.wps.settings;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PrefsStore {
    public static final long[] thresholds = new long[]{68651207061L,
            2639991059L, 1652858325L, 1136887103L, 785111162L, 549606627L,
            387056016L, 267878329L, 185037190L, 126188423L, 87102668L,
            57671680L, 37342879L, 23031464L, 13604364L, 7879619L, 4169732L,
            1969891L, 571644L, 56302L
    };

    private SharedPreferences sharedPrefs;
    /**
     * One editor serves all setters; values put into it stay pending until a commit, so anything
     * put without a commit would be written by the next setter's commit.
     */
    private SharedPreferences.Editor editor;


    public PrefsStore(Activity activity) {
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = sharedPrefs.edit();
    }

    public PrefsStore(Service service) {
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(service);
        editor = sharedPrefs.edit();
    }

    public PrefsStore(Context context) {
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPrefs.edit();
    }

    /**
     * Static so that callers without a store can check it; it fetches the default preferences on
     * each call and returns false when the value is unset.
     */
    public static boolean isUseHttps(Context context) {
        return PrefsReader.readBoolean(PreferenceManager.getDefaultSharedPreferences(context), "UseHttps", false);
    }

    public String getHttpPort(Context context) {
        // Ports are stored as strings; the defaults 8080 and 8443 apply until a port dialog saves
        // a value.
        return PrefsReader.readString(sharedPrefs, "WpsHttpPort", "8080");
    }

    public String getHttpsPort(Context context) {
        return PrefsReader.readString(sharedPrefs, "WpsHttpsPort", "8443");
    }


    public boolean isFirstInstall() {
        return PrefsReader.readBoolean(sharedPrefs, "first_install", true);
    }

    public void setFirstInstall(boolean firstInstall) {
        editor.putBoolean("first_install", firstInstall);
        commit();
    }

    /**
     * Boxed result; -1 means that no start time has been stored.
     */
    public Long getAppStartTime() {
        return PrefsReader.readLong(sharedPrefs, "app_start_time", -1);
    }

    public void setAppStartTime(long startTime) {
        // commit() writes synchronously and returns whether it succeeded, and every setter here
        // ignores that result.
        editor.putLong("app_start_time", startTime).commit();
    }


    public void setUtmSource(String utmSource) {
        editor.putString("utm_source", utmSource);
        editor.commit();
    }

    public String getUtmSource() {
        return PrefsReader.readString(sharedPrefs, "utm_source", null);
    }


    public String getPushToken() {
        return PrefsReader.readString(sharedPrefs, "sent_push_token", null);
    }


    public void setClientId(String id) {
        editor.putString("client_id", id).commit();
    }

    public String getClientId() {
        return PrefsReader.readString(sharedPrefs, "client_id", null);
    }

    public void setTranslateOrder(String order) {
        editor.putString("translate_oder", order).commit();
    }

    public void setRemoveAdsOk(boolean removeAdsOk) {
        editor.putBoolean("remove_ads_ok", removeAdsOk);
        commit();
    }

    public boolean isRemoveAdsOk() {
        return PrefsReader.readBoolean(sharedPrefs, "remove_ads_ok", false);
    }

    public void setAllTranslateData(long all) {
        editor.putLong("all_translate_data", all).commit();
    }

    public Long getAllTranslateData() {
        return PrefsReader.readLong(sharedPrefs, "all_translate_data", 0);
    }

    public String getPhoneCountry() {
        // Falls back to the device locale's country code, for example "US" for en_US, until a
        // country is stored.
        String defaultCountry = Locale.getDefault().getCountry();
        return PrefsReader.readString(sharedPrefs, "PhoneCountry", defaultCountry);
    }

    public void setPhoneCountry(String country) {
        editor.putString("PhoneCountry", country);
        commit();
    }

    public boolean isNeedSendPhoneInfo() {
        return PrefsReader.readBoolean(sharedPrefs, "needSendPhoneInfo", true);
    }

    public void setNeedSendPhoneInfo(boolean needSendPhoneInfo) {
        editor.putBoolean("needSendPhoneInfo", needSendPhoneInfo);
        commit();
    }

    public String getPhoneWidth() {
        return PrefsReader.readString(sharedPrefs, "phoneWidth", null);
    }

    public void setPhoneWidth(String phoneWidth) {
        editor.putString("phoneWidth", phoneWidth).commit();
    }

    public int getFeDownloadThreadsNums() {
        // Defaults are 2 threads and, below, 3 tasks when nothing is stored.
        return PrefsReader.readInt(sharedPrefs, "FeDownloadThreadsNums", 2);
    }

    public int getFeDownloadTasksNums() {
        return PrefsReader.readInt(sharedPrefs, "FeDownloadTasksNums", 3);
    }


    public String getLollipopExternalUri() {
        return PrefsReader.readString(sharedPrefs, "lollipopExternalUri", null);
    }

    public void setLollipopExternalUri(String lollipopExternalUri) {
        editor.putString("lollipopExternalUri", lollipopExternalUri).commit();
    }


    public boolean isShowHiddenDirs() {
        return PrefsReader.readBoolean(sharedPrefs, "ShowHiddenDirs", false);
    }

    public void setShowHiddenDirs(boolean showHiddenDirs) {
        editor.putBoolean("ShowHiddenDirs", showHiddenDirs);
        editor.commit();
    }


    public void setHttpsPort(String port) {
        editor.putString("WpsHttpsPort", port);
        commit();
    }

    public void setHttpPort(String port) {
        editor.putString("WpsHttpPort", port);
        commit();
    }


    public int getLastOpenCount() {
        // promptAfterOpens in SettingsDialogs treats a stored -2 as turned off and never changes
        // it.
        return PrefsReader.readInt(sharedPrefs, "last_open_count", 0);
    }

    public void setLastOpenCount(int count) {
        editor.putInt("last_open_count", count);
        editor.commit();
    }

    /**
     * Flushes everything put into the shared editor; the setters that call this rely on it to
     * persist their value.
     */
    public void commit() {
        editor.commit();
    }

    public boolean isWebFirstOpen() {
        return PrefsReader.readBoolean(sharedPrefs, "WebFirstOpen", true);
    }

    public void setWebFirstOpen(boolean webFirstOpen) {
        editor.putBoolean("WebFirstOpen", webFirstOpen);
        commit();
    }

    public boolean isWakelock() {
        // Defaults to true when unset, unlike ShowHiddenDirs and UseHttps, which default to false.
        return PrefsReader.readBoolean(sharedPrefs, "Wakelock", true);
    }

    public void setWakelock(boolean wakelock) {
        editor.putBoolean("Wakelock", wakelock);
        editor.commit();
    }

    public int getWebDroidLastVersion() {
        // -1 marks that no version has been recorded; checkVersionAndNotify relies on that value
        // to spot the first run.
        return PrefsReader.readInt(sharedPrefs, "WebDroidLastVersion", -1);
    }

    public void setWebDroidLastVersion(int version) {
        editor.putInt("WebDroidLastVersion", version);
        commit();
    }


    public int getSelfExtsdCheckVersion() {
        return PrefsReader.readInt(sharedPrefs, "selfExtsdCheckVersion", 0);
    }

    public void setSelfExtsdCheckVersion(int version) {
        editor.putInt("selfExtsdCheckVersion", version);
        editor.commit();
    }

    public int getSelfExtsdCheck() {
        return PrefsReader.readInt(sharedPrefs, "selfExtsdCheck", 0);
    }

    public void setSelfExtsdCheck(int check) {
        editor.putInt("selfExtsdCheck", check);
        editor.commit();
    }


    public void setWpsModify(boolean wpsModify) {
        editor.putBoolean("wps_modify", wpsModify);
        editor.commit();
    }

    public boolean isWpsModify() {
        return PrefsReader.readBoolean(sharedPrefs, "wps_modify", false);
    }

    public String getWpsAccount() {
        return PrefsReader.readString(sharedPrefs, "wps_account", null);
    }

    public String getWpsNickName() {
        return PrefsReader.readString(sharedPrefs, "wps_nick_name", null);
    }

    public String getToken3g() {
        return PrefsReader.readString(sharedPrefs, "token_3g", null);
    }

    /**
     * Writes all four account fields with a single commit, so they are stored together.
     */
    public void saveWpsAccount(String wpsAccount, String nickName, String token3g, long user3gData) {
        editor.putString("wps_account", wpsAccount);
        editor.putString("wps_nick_name", nickName);
        editor.putString("token_3g", token3g);
        editor.putLong("user_3g_data", user3gData);
        editor.commit();
    }

    public void clearWpsAccount() {
        // Putting a null string removes the key, so the account getters fall back to their null
        // defaults, while the data counter is set to 0.
        editor.putString("wps_account", null);
        editor.putString("wps_nick_name", null);
        editor.putString("token_3g", null);
        editor.putLong("user_3g_data", 0);
        editor.commit();

    }

    public long getUser3gData() {
        return PrefsReader.readLong(sharedPrefs, "user_3g_data", 0);
    }

    public void setUser3gData(long user3gData) {
        editor.putLong("user_3g_data", user3gData).commit();
    }


    public void setWifiPassword(String password) {
        editor.putString("wifiAppassword", password).commit();
    }

    public String getWifiPassword() {
        return PrefsReader.readString(sharedPrefs, "wifiAppassword", null);
    }

    public void setSentPushToken(String token) {
        editor.putString("sent_push_token", token).commit();
    }

    public void setSsid(String ssid) {
        editor.putString("wifiApSsid", ssid).commit();
    }

    public void setWifiApEnabled(boolean enabled) {
        editor.putBoolean("wifiApEnabled", enabled).commit();
    }

}
