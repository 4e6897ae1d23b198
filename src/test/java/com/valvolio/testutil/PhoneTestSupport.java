package com.valvolio.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.android.internal.telephony.ISms;
import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.telephony.SmsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The phone's side for the browser's apps, contacts, call log and SMS pages: the device providers'
 * stand-ins, installed apps with real APK files, the system's package broadcasts, and the commands
 * over HTTP. Call {@link #register()} before the app starts (tests and the start command).
 */
public final class PhoneTestSupport {

	private PhoneTestSupport() {
	}

	/** Registers the contacts, call log and SMS providers' stand-ins and the SMS service. */
	public static void register() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
		// The phone's SMS service, which the host has not got: SmsManager asks it for the subscription
		// to send on (1); Robolectric's SmsManager records what is sent.
		final Binder binder = new Binder();
		IInterface sms = (IInterface) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
				(proxy, method, args) -> method.getName().equals("asBinder") ? binder
						: method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? false : null);
		binder.attachInterface(sms, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	/** A small zip standing for an APK file. */
	public static File apkFile(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(new byte[]{'d', 'e', 'x', '\n'});
		}
		return file;
	}

	/** Installs a user app whose APK is a real file, with a bitmap icon; without the package broadcast. */
	public static PackageInfo install(String pkg, String label) throws IOException {
		PackageManager pm = AppTestSupport.app().getPackageManager();
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = "1.0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.sourceDir = apkFile(new File(AppTestSupport.app().getCacheDir(), pkg + ".apk")).getPath();
		p.applicationInfo.icon = 1;
		shadowOf(pm).addDrawableResolution(pkg, 1, new BitmapDrawable(AppTestSupport.app().getResources(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		shadowOf(pm).installPackage(p);
		return p;
	}

	/**
	 * The broadcast the system sends when a package was added or removed. Robolectric registers the
	 * manifest's receivers by their actions alone (the "package" data scheme is dropped, so no
	 * intent with data matches), hence the intent goes to the receivers registered for its action.
	 */
	public static void packageBroadcast(String action, String pkg) {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		for (ShadowApplication.Wrapper w : shadowOf(AppTestSupport.app()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(action)) {
				w.getBroadcastReceiver().onReceive(w.getContext(), intent);
			}
		}
	}

	public static long insert(Uri uri, ContentValues values) {
		return Long.parseLong(AppTestSupport.app().getContentResolver().insert(uri, values).getLastPathSegment());
	}

	/** Posts one command to a browser page (contact, sms, explorer) and returns its reply. */
	public static JSONObject command(String page, String session, JSONObject command) throws Exception {
		return WebTestSupport.post("/webapps/" + page, command.toString(), session).json();
	}

	/** The events the browser's poll gets, comma-joined. */
	public static String poll(String session) throws Exception {
		return command("msg", session, new JSONObject().put("UUID", "u")).getString("Data");
	}
}
