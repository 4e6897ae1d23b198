/*
 * Static helpers that build and show WpsDialog popups: exit and logout confirmations, rating and
 * remove-ads prompts, Google account choice, network settings shortcuts, a what's-new notice and
 * the two port editors used by HttpSetting. Most helpers only set the title, message and buttons
 * and pass button clicks on to other classes. promptAfterOpens and checkVersionAndNotify also keep
 * counters in the app's PrefsStore to decide when a dialog appears. The port editors validate the
 * typed port, save it through the given PrefsStore and refresh the given preference's summary.
 * pendingAccount and loginRequested are static state set when the user accepts the login prompt.
 */
package com.valvolio.wps.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valvolio.billing.RemoveAdsManager;
import com.valvolio.dialog.DialogHelper;
import com.valvolio.dialog.WpsDialog;
import com.valvolio.dialog.ui.WpsEditText;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.LoginAct;
import com.valvolio.wps.activity.login.LoginUtil;
import com.valvolio.wps.activity.login.google_login.GoogleDriveLoginActivity;
import com.valvolio.wps.settings.PrefsStore;
import com.valvolio.wps.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings 相关的弹窗工具类
 */
public class SettingsDialogs {

    /**
     * Holds the account given to showLoginDialog once the user accepts; it stays an empty string
     * until then.
     */
    public static String pendingAccount = "";

    public static void showExitConfirmDialog(final Activity activity) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.bq);
        builder.setMessage(R.string.bs);
        builder.setPositiveButton(R.string.bt,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                });
        builder.setNegativeButton(R.string.br, null);
        WpsDialog dialog = builder.create();
        // Skipped while the activity is finishing, since a dialog cannot be attached to a window
        // that is going away.
        if (!activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void showGoogleAccountChooser(final Activity activity, final boolean openAccount) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        final List<String> googleAccounts = new ArrayList<>();
        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                googleAccounts.add(account.name);
            }
 
            // The extra entry is appended last, and the click handler finds it by that position.
            googleAccounts.add(activity.getString(R.string.di));

            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the clicked row. With two accounts the list has three rows, so
                    // which 2 (2 + 1 == 3) is the extra entry and opens GoogleDriveLoginActivity,
                    // while 0 or 1 logs in with that account.
                    if(which + 1 == googleAccounts.size()) {
                        Intent gdIntent = new Intent(activity, GoogleDriveLoginActivity.class);
                        activity.startActivity(gdIntent);
                    } else {
                        String account = googleAccounts.get(which);
                        // The token is the account name with the prefix google_, and the same name
                        // is passed as account, name and id.
                        String token = "google_" + account;
                        LoginUtil.loginThirdParty(activity, account, account, token, "google", account, openAccount, false);
                    }
                    dialog.dismiss();
                }
            };
            String[] items = googleAccounts.toArray(new String[googleAccounts.size()]);
            new WpsDialog.Builder(activity).setTitle(R.string.aw).setItems(items, onClick)
                    .setNegativeButton(R.string.as, null).show();
        } else {
            // With no Google account on the device, only the extra entry is offered, at index 0.
            String[] items = new String[] { activity.getString(R.string.di) };
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent gdIntent = new Intent(activity, GoogleDriveLoginActivity.class);
                            activity.startActivity(gdIntent);
                            break;
                    }
                    dialog.dismiss();
                }
            };
            new WpsDialog.Builder(activity).setTitle(R.string.aw).setItems(items, onClick)
                    .setNegativeButton(R.string.as, null).show();
        }
    }

    public static void showLoginDialog(final Activity activity, final String account) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.f0);
        builder.setMessage(R.string.cz);
        builder.setPositiveButton(R.string.ad, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both statics are set before LoginAct starts, so they are already in place when
                // that screen runs.
                pendingAccount = account;
                loginRequested = true;
                Intent intent = new Intent(activity, LoginAct.class);
                intent.putExtra("openAccount", false);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        try {
            if (!activity.isFinishing() && !builder.create().isShowing()) {
                builder.create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean loginRequested = false;

    public static void showRateAppDialog(final Activity activity) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.dw)
                .setMessage(activity.getString(R.string.dv))
                .setNeutralButton(R.string.eo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The neutral button shares the app; the positive button opens the
                                // store page through openStoreListing with a result expected.
                                AndroidUtils.shareApp(activity, true);
                            }
                        })
                .setNegativeButton(R.string.as,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(R.string.du,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openStoreListing(activity, true);
                            }
                        });
        if (!activity.isFinishing() && !builder.create().isShowing()) {
            builder.create().show();
        }
    }

    public static void showConfirmDialog(final Activity activity, final Runnable onConfirm) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.f0);
        builder.setMessage(R.string.aj);
        builder.setPositiveButton(R.string.al,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs only on the positive button; onConfirm must not be null.
                        onConfirm.run();
                    }
                });
        builder.setNegativeButton(R.string.ak, null);
        builder.create();
        builder.show();
    }

    public static void showNoticeDialog(Activity activity) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.f0);
        builder.setMessage(R.string.ey);
        builder.setPositiveButton(R.string.as, null);
        builder.create();
        builder.show();
    }

    public static void showLogoutConfirm(final Activity activity) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.f0);
        builder.setMessage(R.string.g8);
        builder.setPositiveButton(R.string.gg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Needs RealMainActivity.getInstance() to return a live activity, since the logout
                // goes through its wifiApController.
                RealMainActivity.getInstance().wifiApController.logout();
            }
        });
        builder.setNegativeButton(R.string.db, null);
        builder.create();
        builder.show();
    }


    /**
     * Counts calls in last_open_count and shows the rating dialog when the count passes 3, then
     * saves 0. For example, a stored 3 becomes 4, which is above 3, so the dialog shows and 0 is
     * saved, which makes every fourth call after that show it. A stored -2 turns the prompt off
     * for good, because the count is then never changed.
     */
    public static void promptAfterOpens(final Activity activity) {
        int count = MydroidApp.getSettings().getLastOpenCount();
        if (count != -2) {
            MydroidApp.getSettings().setLastOpenCount(++count);

            if (count > 3) {
                showRateAppDialog(activity);
                MydroidApp.getSettings().setLastOpenCount(0);
            }
        }
    }


    /**
     * With forceDialog false, the dialog shows only when the stored version differs from the
     * installed version code. The first run stores the version silently, since -1 means nothing is
     * recorded. For example, with 10 stored and 11 installed, 11 is saved and the method calls
     * itself with forceDialog true. forceDialog true shows the dialog without touching the stored
     * version.
     */
    public static void checkVersionAndNotify(final Activity activity, boolean forceDialog, final Runnable onConfirm) {
        int version = CommonUtils.getVersionCode(activity);
        int lastVersion = MydroidApp.getSettings().getWebDroidLastVersion();
        if (!forceDialog) {
            if (lastVersion != -1) {
                if (lastVersion != version) {
                    MydroidApp.getSettings().setWebDroidLastVersion(version);
                    checkVersionAndNotify(activity, true, onConfirm);
                }
            } else {
                MydroidApp.getSettings().setWebDroidLastVersion(version);
            }
        } else {

            String html = activity.getString(R.string.gk);

            final TextView tv = new TextView(activity);
            tv.setTextSize(16);
            tv.setPadding(0, 0, 0, 0);

            // Set as a plain String, so any HTML tags in the resource would show as literal text.
            tv.setText(html);
            int color = Color.parseColor("#757575");
            tv.setTextColor(color);

            WpsDialog.Builder builder = new WpsDialog.Builder(activity);
            builder.setTitle(R.string.gh);
            builder.setCustomView(tv);
            builder.setPositiveButton(R.string.a_, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // onConfirm may be null; the button then runs nothing.
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            });
            builder.create().show();

        }
    }

    public static void showNetworkSettingsDialog(final Activity activity) {
        final WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.ay);
        builder.setItemsFromResource(R.array.b, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 hands state 6 to the main activity; rows 1 and 2 open the system wireless
                // and Wi-Fi settings screens.
                switch (which) {
                    case 0:
                        RealMainActivity.getInstance().handleState(6);
                        break;

                    case 1:
                        activity.startActivity((new Intent("android.settings.WIRELESS_SETTINGS")));
                        break;

                    case 2:
                        activity.startActivity((new Intent("android.settings.WIFI_SETTINGS")));
                        break;
                }

                builder.dismiss();
            }
        });
        builder.setPositiveButton(R.string.as, null);
        builder.create().show();
    }

    public static void showRemoveAdsDialog(final Activity activity) {
        WpsDialog.Builder builder = new WpsDialog.Builder(activity);
        builder.setTitle(R.string.e2);
        builder.setMessage(R.string.e3);
        builder.setPositiveButton(R.string.ar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RemoveAdsManager.buyRemoveAds(activity);
                    }
                });
        builder.setNegativeButton(R.string.br, null);
        builder.create();
        builder.show();
    }

    /**
     * Editor for the HTTP port. Both ports are read when the dialog opens, so the checks on OK
     * compare against the values from that moment.
     */
    public static void showHttpPortDialog(final Context context, final PrefsStore prefs, final Preference preference) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.aa, null);
        final String currentPort = prefs.getHttpPort(context);
        final String otherPort = prefs.getHttpsPort(context);
        final WpsEditText input = (WpsEditText) textEntryView.findViewById(R.id.cp);
        input.setText(currentPort);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        WpsDialog.Builder builder = new WpsDialog.Builder(context);
        builder.setTitle(R.string.cf);
        builder.setCustomView(textEntryView);
        builder.setNegativeButton(R.string.as, null);
        builder.setPositiveButton(R.string.a_, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String port = input.getText().toString();
                    // Empty or non-numeric input makes parseInt throw, and the catch below shows
                    // the same error alert as an out-of-range port.
                    int portInt = Integer.parseInt(port);
                    // An unchanged value returns without saving and without a toast.
                    if (currentPort.equals(port)) {
                        return;
                    }

                    // Accepted ports lie in 1024..65535 and differ from the HTTPS port. For
                    // example, 80 and 70000 are rejected, while 8081 is accepted when HTTPS is on
                    // 8443.
                    if (portInt < 1024 || portInt > 65535 || port.equals(otherPort)) {
                        DialogHelper.showAlert(context, R.string.g2,
                                R.string.dp);
                        return;
                    }

                    // Saved from the parsed int, so leading zeros are dropped: 09090 is stored and
                    // shown as 9090.
                    prefs.setHttpPort("" + portInt);
                    preference.setSummary("" + portInt);
                    Toast.makeText(context, R.string.ef,
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogHelper.showAlert(context, R.string.g2,
                            R.string.dp);
                }
            }
        });
        WpsDialog dialog = builder.create();
        // Pans the window and opens the soft keyboard, so the field stays visible while typing.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    /**
     * Same flow as showHttpPortDialog, but for the HTTPS port, checked against the HTTP port
     * instead.
     */
    public  static void showHttpsPortDialog(final Context context, final PrefsStore prefs, final Preference preference) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.aa, null);
        final String currentPort = prefs.getHttpsPort(context);
        final String otherPort = prefs.getHttpPort(context);
        final WpsEditText input = (WpsEditText) textEntryView.findViewById(R.id.cp);
        input.setText(currentPort);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        WpsDialog.Builder builder = new WpsDialog.Builder(context);
        builder.setTitle(R.string.ch);
        builder.setCustomView(textEntryView);
        builder.setNegativeButton(R.string.as, null);
        builder.setPositiveButton(R.string.a_, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String port = input.getText().toString();
                    int portInt = Integer.parseInt(port);
                    if (currentPort.equals(port)) {
                        return;
                    }

                    if (portInt < 1024 || portInt > 65535 || otherPort.equals(port)) {
                        DialogHelper.showAlert(context, R.string.g2,
                                R.string.dp);
                        return;
                    }

                    prefs.setHttpsPort("" + portInt);
                    preference.setSummary("" + portInt);
                    Toast.makeText(context, R.string.ef,
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogHelper.showAlert(context, R.string.g2,
                            R.string.dp);
                }
            }
        });
        WpsDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Opens the app's store page: Amazon's for Amazon builds, else the Play Store app when it is
     * installed, else the Play Store web page.
     */
    private static void openStoreListing(Activity activity, boolean forResult) {
        Intent page = new Intent(Intent.ACTION_VIEW);

        String storeUrl = "https://play.google.com/store/apps/details?id=com.valvolio.wps";
        if (UpdateCheckThread.isAmazon()) {
            storeUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.valvolio.wps";
        } else if (PackageUtils.isInstalled(
                "com.android.vending",
                activity.getPackageManager())) {
            storeUrl = "market://details?id=com.valvolio.wps";
            // Binding the intent to the store package makes the market link open in that app, not
            // in a chooser or some other handler.
            page.setPackage("com.android.vending");
        }

        page.setData(Uri.parse(storeUrl));

        // With forResult set, the page starts through startActivityForResult with request code
        // 294, so the activity's onActivityResult is called when the user returns.
        if (forResult) {
            activity.startActivityForResult(page, 294);
        } else {
            activity.startActivity(page);
        }
    }

}
