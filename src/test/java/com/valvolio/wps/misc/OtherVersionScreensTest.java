/*
 * Starts a group of secondary screens one at a time and checks that each shows what it was given
 * and does its one action. The screens are the achievement and medal screens with their medal
 * dialog, the recommended-apps and shuffle web pages, the share editor, the WeChat entry and the
 * roll table. No server is started here. Each test sets any needed state, then builds its screen
 * directly, and calls idle() before checks that are expected to follow pending work.
 */
package com.valvolio.wps.misc;

import static com.valvolio.testutil.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import com.valvolio.activity.EditShareAct;
import com.valvolio.downloader.FileDownloader;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.AchievementAct;
import com.valvolio.wps.activity.MedalAct;
import com.valvolio.wps.activity.RollTableActivity;
import com.valvolio.wps.activity.recommeds.RecommedActivity;
import com.valvolio.wps.activity.recommeds.ShuffleActivity;
import com.valvolio.wps.wxapi.WXEntryActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens of the other version open and do their job when started. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

	@Test
	public void achievementShowsTheMedalsReachedAndTheirDialog() {
		// 50 × 1024 × 1024 = 52,428,800 bytes, stored as the total transferred before the screen
		// is built so that it starts with this value.
		long total = 50L * 1024 * 1024;
		MydroidApp.getSettings().setAllTranslateData(total);
		AchievementAct screen = Robolectric.buildActivity(AchievementAct.class).setup().get();

		// The first child of ach_log_all must contain the total as CommonUtils.formatSize prints
		// it.
		TextView overview = (TextView) ((LinearLayout) screen.findViewById(R.id.ach_log_all)).getChildAt(0);
		assertTrue(overview.getText().toString().contains(CommonUtils.formatSize(total)));
		// Only a percent sign is checked in ach_text, not the percentage itself.
		assertTrue(((TextView) screen.findViewById(R.id.ach_text)).getText().toString().contains("%"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ach_medal_layout).getVisibility());
		GridView grid = (GridView) screen.findViewById(R.id.ach_icon_grid);
		// At this total the grid must hold 6 items, with the small gold social icon at position 1
		// and the big middle silver icon at position 2.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(R.drawable.social_gold_icon_small, ((Map<?, ?>) grid.getAdapter().getItem(1)).get("ItemImage"));
		assertEquals(R.drawable.middle_silver_icon_big, ((Map<?, ?>) grid.getAdapter().getItem(2)).get("ItemImage"));

		// Clicking position 1 with a null view must open the medal dialog, whose description must
		// be misc_medal_desc_1.
		grid.performItemClick(null, 1, 1);
		AlertDialog medal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(medal.isShowing());
		assertEquals(screen.getString(R.string.misc_medal_desc_1),
				((TextView) medal.findViewById(R.id.desc_content)).getText().toString());
		// The close image must dismiss the dialog.
		medal.findViewById(R.id.medal_close_img).performClick();
		assertFalse(medal.isShowing());
	}

	@Test
	public void medalScreenShowsItsMedalAndEndsWithTheDialog() {
		// medalRes is an array of three resource ids given here as drawable, title string and
		// description string; the dialog must show the second as its title.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedalAct.class).putExtra("medalRes",
				new int[] { R.drawable.small_gold_icon_big, R.string.ach_icon_label_big_personal, R.string.misc_medal_desc_4 });
		MedalAct screen = Robolectric.buildActivity(MedalAct.class, intent).setup().get();

		AlertDialog medal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(medal.isShowing());
		assertEquals(screen.getString(R.string.ach_icon_label_big_personal),
				((TextView) medal.findViewById(R.id.desc_title)).getText().toString());
		medal.findViewById(R.id.medal_close_img).performClick();
		// Closing the dialog is expected to finish MedalAct as well, and idle() lets that happen
		// before the check.
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void recommendedAppsAndShuffleLoadTheirPagesWithDownloadsEnabled() {
		RecommedActivity apps = Robolectric.buildActivity(RecommedActivity.class).setup().get();
		WebView web = (WebView) apps.findViewById(R.id.webview);
		// The WebView must load the apps page at once and hand downloads to a FileDownloader.
		assertEquals("https://accounts.vendor.example/Open/wpsApps", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getDownloadListener() instanceof FileDownloader);
		// Passing a link on the same site to the client's shouldOverrideUrlLoading must load it in
		// this WebView, so it becomes the last loaded URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://accounts.vendor.example/Open/app?id=3");
		assertEquals("https://accounts.vendor.example/Open/app?id=3", shadowOf(web).getLastLoadedUrl());
		// back_china must finish the screen.
		apps.findViewById(R.id.back_china).performClick();
		assertTrue(apps.isFinishing());

		ShuffleActivity shuffle = Robolectric.buildActivity(ShuffleActivity.class).setup().get();
		web = (WebView) shuffle.findViewById(R.id.webview);
		assertEquals("https://accounts.vendor.example/Open/RandomApp?app=wps", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getDownloadListener() instanceof FileDownloader);
	}

	@Test
	public void recommendedAppsListTheAdWallWhenThePlayStoreIsThere() {
		// A package named com.android.vending, the Play Store's package, is installed before the
		// screen is built, so RecommedActivity is expected to show simple_wall_list.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		RecommedActivity apps = Robolectric.buildActivity(RecommedActivity.class).setup().get();

		ListView wall = (ListView) apps.findViewById(R.id.simple_wall_list);
		// The list is checked empty, since nothing has filled it, and back_en must finish the
		// screen.
		assertEquals(0, wall.getAdapter().getCount());
		apps.findViewById(R.id.back_en).performClick();
		assertTrue(apps.isFinishing());
	}

	@Test
	public void editShareSharesTheTextAndToastsTheResult() {
		// The extras set share_type to true and PlatForm to SinaWeibo.NAME. The typed text is sent
		// with btnSend, and the screen must finish with the share_complete toast.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditShareAct.class)
				.putExtra("share_type", true).putExtra("PlatForm", SinaWeibo.NAME);
		EditShareAct screen = Robolectric.buildActivity(EditShareAct.class, intent).setup().get();

		((EditText) screen.findViewById(R.id.contentEdit)).setText("Try this app");
		screen.findViewById(R.id.btnSend).performClick();
		idle();

		assertTrue(screen.isFinishing());
		assertEquals(screen.getString(R.string.share_complete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wechatEntryShowsTheAppExtensionInfoAndRollTableOpens() {
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		WXAppExtendObject ext = new WXAppExtendObject();
		ext.extInfo = "from WeChat";
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = ext;
		// onShowMessageFromWXReq is called directly with a message whose media object is a
		// WXAppExtendObject, and its extInfo text must appear as a toast.
		entry.onShowMessageFromWXReq(msg);
		assertEquals("from WeChat", ShadowToast.getTextOfLatestToast());

		RollTableActivity roll = Robolectric.buildActivity(RollTableActivity.class).setup().get();
		// With no data prepared, the ViewPager under R.id.fr must have no pages.
		assertEquals(0, ((ViewPager) roll.findViewById(R.id.fr)).getAdapter().getCount());
	}

	@Test
	public void recommendedAppsAndShuffleBlockPlainHttpPartsOfTheirPages() {
		RecommedActivity apps = Robolectric.buildActivity(RecommedActivity.class).setup().get();
		// MIXED_CONTENT_NEVER_ALLOW makes a WebView refuse plain http resources inside an https
		// page, and both screens must set it.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) apps.findViewById(R.id.webview)).getSettings().getMixedContentMode());
		ShuffleActivity shuffle = Robolectric.buildActivity(ShuffleActivity.class).setup().get();
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) shuffle.findViewById(R.id.webview)).getSettings().getMixedContentMode());
	}
}
