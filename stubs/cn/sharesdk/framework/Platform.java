// Stands in for ShareSDK's Platform (not on Maven Central): a plain sign-in and share stand-in.
// showUser signs the stored user in and reports it (id and "nickname") to the listener, or an
// error when no user was stored through getDb(); share reports completion. Results arrive on the
// main thread, after the call returns, as the SDK's do.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Platform {

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	public Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.getToken() != null;
	}

	public void removeAccount() {
		db.removeAccount();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disableSSO) {
	}

	public void showUser(String account) {
		post(new Runnable() {
			public void run() {
				if (db.getUserId() == null) {
					listener.onError(Platform.this, ACTION_USER_INFOR, new Throwable("no signed-in user"));
					return;
				}
				db.putToken(UUID.randomUUID().toString());
				HashMap<String, Object> user = new HashMap<String, Object>();
				user.put("id", db.getUserId());
				user.put("nickname", db.getUserName());
				listener.onComplete(Platform.this, ACTION_USER_INFOR, user);
			}
		});
	}

	public void share(ShareParams params) {
		post(new Runnable() {
			public void run() {
				listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}

	private void post(final Runnable result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					result.run();
				}
			}
		});
	}

	public static class ShareParams {

		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void setShareType(int shareType) {
			params.put("shareType", shareType);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public void setImagePath(String imagePath) {
			params.put("imagePath", imagePath);
		}

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}
	}
}
