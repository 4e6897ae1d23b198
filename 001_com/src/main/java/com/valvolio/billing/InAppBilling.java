/*
 * Connects to the Play Store in-app billing service through an AIDL binder, then uses it to check
 * billing support, restore a prior "removeads" purchase and launch purchase flows. connect binds
 * the service. When the binding arrives, a background thread checks support and then calls
 * restorePurchases. purchase and disconnect work on the same billingService and serviceConnection
 * fields, so purchase only reaches the service once binding has completed.
 */
package com.valvolio.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.RealMainActivity;

import java.util.ArrayList;

public class InAppBilling {
	private Intent bindIntent = null;
	private Context context =MydroidApp.getInstance();
	
	private IInAppBillingService billingService;
	private ServiceConnection serviceConnection;
	/**
	 * Static so RemoveAdsManager can read it without an instance. It becomes true after a
	 * successful support check, and nothing here sets it back to false.
	 */
	public static boolean billingSupported = false;
	/**
	 * Asks for owned in-app items with API version 3 and a null continuation token, and treats
	 * RESPONSE_CODE 0 as success. On finding "removeads" it stores the flag in settings, sends a
	 * message with what = 7 to the main activity's handler and stops scanning. Any exception is
	 * caught and printed.
	 */
	private void restorePurchases(){
		try{
        	Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", (String)null);
            if(ownedItems != null && ownedItems.getInt("RESPONSE_CODE") == 0){
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if(purchaseDataList != null && purchaseDataList.size() > 0){
                	for(String sku: purchaseDataList){
                		if(sku.equals("removeads")){
                			MydroidApp.getSettings().setRemoveAdsOk(true);
                			Message msg = new Message();
                			msg.what = 7;
                			RealMainActivity.getInstance().getHandler().sendMessage(msg);
                			break;
                		}
                	}
                }
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	public void connect() {
		// Binding is attempted only when the Play Store package is installed; otherwise connect
		// does nothing.
		boolean _googleeEnable = PackageUtils.isInstalled("com.android.vending",context.getPackageManager());
		if(_googleeEnable) {
			try{
				if(serviceConnection == null) {
					serviceConnection = new ServiceConnection() {
						@Override
						public void onServiceConnected(ComponentName name, final IBinder service) {
							// ServiceConnection callbacks arrive on the main thread, so the
							// blocking binder calls are moved to a new thread.
							new Thread(new Runnable() {
								public void run() {
									billingService = IInAppBillingService.Stub.asInterface(service);
							        if(billingService!=null){
							            try{
							                int response = billingService.isBillingSupported(3, context.getPackageName(), "inapp");
							                if(response == 0){
							                	billingSupported = true;
							                }
							            }catch(Exception e){
							            	e.printStackTrace();
							            }
							            // restorePurchases runs whether the support check passed,
							            // failed or threw.
							            restorePurchases();
							        }
								}
							}).start();
						}
						@Override
						public void onServiceDisconnected(ComponentName name) {
							// Clearing both fields makes the next connect build a fresh connection
							// and makes disconnect skip unbinding.
							billingService = null;
							serviceConnection = null;
						}
					};
				}
				bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				// setPackage makes the intent explicit, which bindService requires for service
				// intents on current Android.
				bindIntent.setPackage("com.android.vending");
				context.bindService(this.bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on a new thread and starts the buy intent from the activity only when RESPONSE_CODE is
	 * 0, so the result arrives at that activity with request code 1081. sku_type fills
	 * getBuyIntent's developer-payload slot, while the item type stays "inapp". A call made before
	 * binding fails on the null billingService and is only logged.
	 */
	public void purchase(final Activity activity, final String sku, final String sku_type) {
		new Thread(new Runnable() {
            public void run() {
            	try{
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp", sku_type);
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if(response == 0){
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1081,new Intent(), Integer.valueOf(0),Integer.valueOf(0), Integer.valueOf(0));
                    }
                }catch(Exception e){
                    Log.d("google_purchase", "Google In-app billing error: " + e.getMessage());
                }
            }
        }).start();
	}

	/**
	 * Unbinds only when a connection exists, so a second call, or a call after
	 * onServiceDisconnected, does nothing. billingSupported is left unchanged.
	 */
	public void disconnect() {
		try {			
			if(serviceConnection!=null&&context!=null) {
				context.unbindService(serviceConnection);
				serviceConnection = null;
				bindIntent = null;
				billingService = null;
			}
		}catch(Exception e) {
			Log.d("google handle", "google-onDestroy--"+e.getMessage());
		}
	}
}
