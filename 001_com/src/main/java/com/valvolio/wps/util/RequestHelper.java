/*
 * Sends device, usage, traffic and referrer reports as JSON POSTs over one shared Volley queue.
 * Each send method builds a JSON body keyed by the device id and attaches a callback that acts
 * only on a "Status" of 200. It hands both to postJson, which retries once against a second URL
 * when the first request fails. The queue lives in a static field that getRequestQueue creates
 * lazily and cancelRequests drops, so the next send builds a new one.
 */
package com.valvolio.wps.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valvolio.Logger;
import com.valvolio.codec.TripleDesEncryptor;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.stats.StatsDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RequestHelper {
	public interface ResponseCallback {
		void onSuccess(JSONObject root);
		void onError(VolleyError error);
	}

	/**
	 * Created on first use and set back to null by cancelRequests.
	 */
	public static RequestQueue requestQueue = null;
	public static int pendingRequestType = 1;
	/**
	 * Raw list that the sendUserAction response callback fills with tokens once the server accepts
	 * the action; nothing here removes them.
	 */
	public static List pendingTokens = new ArrayList();

	/**
	 * Cancels queued requests tagged with the application context, then drops the queue reference
	 * even if cancelling threw.
	 */
	public static void cancelRequests(Context context) {
		try {
			if (requestQueue != null) {
				requestQueue.cancelAll(context.getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			requestQueue = null;
		}
	}

	/**
	 * "Code" carries the Triple-DES-encrypted device id and "MCode" the plain one. The token is
	 * not in the body: it is only recorded after a 200 response, and a null one is skipped.
	 * pendingRequestType is reset as soon as the request is queued or building it fails, not when
	 * the response arrives.
	 */
	public static void sendUserAction(final Context context, int action,
			final String token) {
		try {
			JSONObject object = new JSONObject();
			String deviceId = CommonUtils.getDeviceId(context);
			object.put("Code",
					TripleDesEncryptor.encryptString(deviceId));
			object.put("MCode", deviceId);
			object.put("Date", CommonUtils.getCurrentDate());
			object.put("Action", action);
			ResponseCallback callback = new ResponseCallback() {
				public void onSuccess(JSONObject root) {
					try {
						if (root.getInt("Status") == 200) {
							if(token != null) {
								pendingTokens.add(token);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onError(VolleyError volleyError) {
				}
			};
			postJson(context, object, UrlBuilder.getLoggedInUrl(), UrlBuilder.getLoggedInUrl(),
					callback);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pendingRequestType = 1;
		}
	}

	/**
	 * "Code" is an md5 of the device id with a fixed key, and the id key is spelled "Mcode" here.
	 * Unsent rows are marked sent only on a 200 status; an error only logs and leaves them
	 * unmarked. The first attempt uses getActionsUrl(true) and the retry getActionsUrl(false).
	 */
	public static void sendTimeActions(final Context context, final StatsDatabase database) {
		try {
			JSONObject object = new JSONObject();
			String deviceId = CommonUtils.getDeviceId(context);
			object.put("Code", CommonUtils.md5(deviceId, "SECRET_KEY_PLACEHOLDER"));
			object.put("Mcode", deviceId);
			object.put("Pid", "wps");
			object.put("Channel", UpdateCheckThread.channel);
			object.put("Data", database.getUnsentStatics());
			ResponseCallback callback = new ResponseCallback() {
				public void onSuccess(JSONObject root) {
					try {
						Logger.debug("sendTimeActions after " + root);
						if (root.getInt("Status") == 200) {
							database.markStaticsSent();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onError(VolleyError volleyError) {
					Logger.debug("sendTimeActions after " + volleyError.toString());
				}
			};
			Logger.debug("sendTimeActions befor " + object);
			postJson(context, object, UrlBuilder.getActionsUrl(true),
					UrlBuilder.getActionsUrl(false), callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no callback, neither success nor failure is observed, and both attempts go to the
	 * sign-out URL.
	 */
	public static void sendToken(Context context, String token) {
		try {
			JSONObject object = new JSONObject();
			String deviceId = CommonUtils.getDeviceId(context);
			object.put("Code", CommonUtils.md5(deviceId, "SECRET_KEY_PLACEHOLDER"));
			object.put("Mcode", deviceId);
			object.put("Token", token);
			postJson(context, object, UrlBuilder.getSignOutUrl(),
					UrlBuilder.getSignOutUrl(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the caller's JSON object unchanged; the callback only logs the outcome.
	 */
	public static void sendReferrer(Context context, JSONObject referrer) {
		ResponseCallback callback = new ResponseCallback() {
			public void onSuccess(JSONObject root) {
				try {
					Logger.debug("send_referrer after" + root.toString());
					if (root.getInt("Status") == 200) {
						Logger.debug("send_referrer ok " + referrer);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onError(VolleyError volleyError) {
				Logger.debug("send_referrer after" + volleyError.toString());
			}
		};
		Logger.debug("send_referrer befor " + referrer.toString());
		postJson(context, referrer, UrlBuilder.getUserReferrerUrl(true),
				UrlBuilder.getUserReferrerUrl(false), callback);
	}

	/**
	 * On any error from url, the same body is posted once to url2. callback.onSuccess can come
	 * from either request, but callback.onError only from the second failure. When url2 equals
	 * url, as in several callers, this is a plain retry. The retry goes on the queue captured at
	 * call time, even if cancelRequests has cleared the static field meanwhile. A null callback
	 * makes the request fire-and-forget.
	 */
	public static void postJson(final Context context, final JSONObject obj,
			String url, final String url2, final ResponseCallback callback) {
		final RequestQueue requestQueue = getRequestQueue(context);
		requestQueue.add(new JsonObjectRequest(Request.Method.POST, url,
				obj, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject root) {
				if (callback != null) {
					callback.onSuccess(root);
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError volleyError) {
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
						Request.Method.POST, url2, obj,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject root) {
								if (callback != null) {
									callback.onSuccess(root);
								}
							}
						}, new Response.ErrorListener() {
							public void onErrorResponse(VolleyError volleyError) {
								if (callback != null) {
									callback.onError(volleyError);
								}
							}
						});
				requestQueue.add(jsonObjectRequest);
				requestQueue.start();
			}
		}));
		requestQueue.start();
	}

	/**
	 * Building the queue on the application context keeps it from holding the caller's activity.
	 */
	public static RequestQueue getRequestQueue(Context context) {
		if (requestQueue != null) {
			return requestQueue;
		} else {
			requestQueue = Volley.newRequestQueue(context
					.getApplicationContext());
			return requestQueue;
		}
	}

	/**
	 * Sends the rows from getTrafficArray(false) and marks them sent only on a 200 status; an
	 * error is only logged, and both attempts use getTrafficUrl().
	 */
	public static void sendTrafficStats(final Context context, final StatsDatabase database) {
		try {
			JSONObject object = new JSONObject();
			String deviceId = CommonUtils.getDeviceId(context);
			object.put("Code",
					TripleDesEncryptor.encryptString(deviceId));
			object.put("MCode", deviceId);
			object.put("Data", database.getTrafficArray(false));
			ResponseCallback callback = new ResponseCallback() {
				public void onSuccess(JSONObject root) {
					try {
						Logger.debug("sendTranfics after " + root);
						if (root.getInt("Status") == 200) {
							database.markTrafficSent();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onError(VolleyError volleyError) {
					Logger.debug("sendTranfics after " + volleyError.toString());
				}
			};

			Logger.debug("sendTranfics befor " + object + "serveraddress "
					+ UrlBuilder.getTrafficUrl());
			postJson(context, object, UrlBuilder.getTrafficUrl(),
					UrlBuilder.getTrafficUrl(), callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
