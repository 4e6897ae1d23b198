/*
 * Builds the shared popup menu for a screen header and wires that header's login icon and menu
 * button. initViews sets the login icon from the account state, builds the popup into the static
 * popupMenu, and makes the menu button show it. The entries come from one of two tables, picked by
 * whether the remove-ads setting is true; the full table adds one entry that opens the remove-ads
 * dialog. A click is dispatched on the item's string resource id, which each entry uses as its
 * item code. Because popupMenu is static, the most recent build replaces the menu for every
 * screen.
 */
package com.valvolio.wps.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.valvolio.view.popup.MenuPopup;
import com.valvolio.view.popup.PopupItem;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.AboutActivity;
import com.valvolio.wps.activity.FeedbackActivity;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.LoginAct;
import com.valvolio.wps.activity.login.MyAccountAct;
import com.valvolio.wps.settings.HttpSetting;
import com.valvolio.wps.util.UrlBuilder;
import com.zxing.activity.QRCreater;

public class HomeMenuHelper {

	/**
	 * The menu button's listener reads this field when it is clicked, so a later buildMenu call
	 * from any screen changes what an earlier screen's button shows.
	 */
	public static MenuPopup popupMenu = null;
	private static int[][] currentItems;
	/**
	 * Each row is {string resource id, drawable resource id}; the string id is both the item label
	 * and the item code checked in onItemClick.
	 */
	private static final int[][] fullMenuItems = {
			{ R.string.d7, R.drawable.e5 },
			{ R.string.e2, R.drawable.dj },
			{ R.string.eh, R.drawable.dl },
			{ R.string.bu, R.drawable.dk },
			{ R.string.cd, R.drawable.cx },
			{ R.string.ei, R.drawable.dm },
			{ R.string.aa, R.drawable.di } };
	/**
	 * This is the full table without the e2 row, whose click opens the remove-ads dialog; it is
	 * used once isRemoveAdsOk returns true.
	 */
	private static final int[][] reducedMenuItems = {
			{ R.string.d7, R.drawable.e5 },
			{ R.string.eh, R.drawable.dl },
			{ R.string.bu, R.drawable.dk },
			{ R.string.cd, R.drawable.cx },
			{ R.string.ei, R.drawable.dm },
			{ R.string.aa, R.drawable.di } };

	/**
	 * baseMenu only chooses between two background drawables; removeOldPopup is passed unchanged
	 * to every addItem call.
	 */
	private static MenuPopup buildMenu(final Activity activity,
			boolean baseMenu, boolean removeOldPopup) {
		MenuPopup popup = new MenuPopup(activity);
		if (baseMenu) {
			popup.setBackground(activity.getResources().getDrawable(
					R.drawable.ab));
		} else {
			popup.setBackground(activity.getResources().getDrawable(
					R.drawable.ad));
		}
		if (!MydroidApp.getSettings().isRemoveAdsOk()) {
			currentItems = fullMenuItems;
		} else {
			currentItems = reducedMenuItems;
		}
		// Items are added in table order, so positions shift between the two tables.
		for (int i = 0, l = currentItems.length; i < l; i++) {
			popup
					.addItem(
							new PopupItem(
									currentItems[i][0],
									activity.getString(currentItems[i][0]),
									activity.getResources().getDrawable(
											currentItems[i][1])),
							removeOldPopup);
		}
		popup.setOnItemClickListener(new MenuPopup.OnItemClickListener() {

			@Override
			public void onItemClick(MenuPopup menu, int position, int itemCode) {
				// Dispatch uses itemCode rather than position, so the same branches serve both
				// tables even though positions differ; a code with no branch does nothing.
				if (itemCode == R.string.eh) {
					Intent intent = new Intent();
					intent.setClass(activity, HttpSetting.class);
					activity.startActivity(intent);
				} else if (itemCode == R.string.bu) {
					Intent intent = new Intent(activity,
							FeedbackActivity.class);
					activity.startActivity(intent);
				} else if (itemCode == R.string.aa) {

					Intent aboutIntent = new Intent(activity,
							AboutActivity.class);
					activity.startActivity(aboutIntent);

				} else if (itemCode == R.string.cd) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri
							.parse(UrlBuilder.getHelpUrl()));
					activity.startActivity(it);
				} else if (itemCode == R.string.ei) {
					Intent intent = new Intent(activity, QRCreater.class);
					activity.startActivity(intent);
				} else if (itemCode == R.string.d7) {
					RealMainActivity.getInstance().handleState(6);
				} else if (itemCode == R.string.e2) {
					SettingsDialogs.showRemoveAdsDialog(activity);
				}
			}
		});
		return popup;
	}

	/**
	 * Always uses the base background and passes removeOldPopup as false; it only replaces
	 * popupMenu and wires no views.
	 */
	public static void showMenu(Activity activity) {
		popupMenu = buildMenu(activity, true, false);
	}

	public static void initViews(View rootView, final Activity activity,
			boolean baseMenu, boolean removeOldPopup) {
		ImageView loginImage = (ImageView) rootView.findViewById(R.id.go);
		// The icon is set only here, so updateLoginIcon has to be called again when the account
		// state changes.
		updateLoginIcon(loginImage);
		loginImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The account is checked at click time, so a login made after initViews still
				// opens the account screen.
				if (MydroidApp.getSettings().getWpsAccount() == null) {
					activity.startActivity(new Intent(activity, LoginAct.class));
				} else {
					activity.startActivity(new Intent(activity,
							MyAccountAct.class));
				}
			}
		});

		popupMenu = buildMenu(activity, baseMenu, removeOldPopup);

		ImageView menuImageView = (ImageView) rootView
				.findViewById(R.id.gp);
		menuImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenu.showAt(v);
			}
		});
	}

	/**
	 * A null account shows the db drawable; any account shows d8.
	 */
	public static void updateLoginIcon(ImageView loginView) {
		if (MydroidApp.getSettings().getWpsAccount() == null) {
			loginView.setImageResource(R.drawable.db);
		} else {
			loginView.setImageResource(R.drawable.d8);
		}
	}

}
