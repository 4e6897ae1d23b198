/*
 * Static wrapper that owns one InAppBilling instance. init creates and connects it, buyRemoveAds
 * either shows a notice dialog or starts the "removeads" purchase, and release disconnects and
 * drops it.
 */
package com.valvolio.billing;

import android.app.Activity;
import android.content.Context;

import com.valvolio.util.PackageUtils;
import com.valvolio.wps.view.SettingsDialogs;

import java.util.UUID;

public class RemoveAdsManager {
	static InAppBilling billing;
	public static void init() {
		billing = new InAppBilling();
		billing.connect();
	}
	public static void buyRemoveAds(Activity activity) {
		boolean b = isRemoveAdsPurchased(activity);
		if(!b) {
			SettingsDialogs.showNoticeDialog(activity);
		}else {
	        try{
		    	String requestId = UUID.randomUUID().toString();
		    	billing.purchase(activity, "removeads", requestId);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
		}
    }
	/**
	 * True only when the Play Store is installed, a support check has succeeded and init has run
	 * without a later release; stored purchases are not consulted.
	 */
	public static boolean isRemoveAdsPurchased(Context context) {
		boolean _googleeEnable = PackageUtils.isInstalled("com.android.vending",context.getPackageManager());
		return _googleeEnable&&InAppBilling.billingSupported&&billing!=null;
	}

	public static void release() {
		if(billing!=null) {
			billing.disconnect();
			billing = null;
		}
	}
}
