/*
 * Builds view intents for links and wraps the Apache HttpClient for form, JSON and plain-text
 * requests. resolveIntent follows redirects by hand, stopping at store links, and uses getClient
 * and setCommonHeaders for each hop. Each request helper creates a fresh client from
 * createHttpClient or createTrustAllClient, adds the caller's headers and an optional body, and
 * returns null on a bad status, an unreadable body or a parse error instead of throwing.
 * installTrustAllSsl and createTrustAllClient also change process-wide HttpsURLConnection
 * defaults, which reach every other user of that class.
 */
package com.valvolio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

    /**
     * A bare ACTION_VIEW intent with the URI as data; no package or flags are set.
     */
    public static Intent createViewIntent(Uri uri, Context context) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * Follows HTTP redirects by hand until a store link or a non-http target is reached
     * and builds the intent that opens it.
     */
    public static Intent resolveIntent(String url, String id, boolean requiredAd, String preferredPackageName, Context context) {
        String current = url;
        Intent intent = new Intent();
        Uri u;
        // Counts followed Location headers; the switch stops following after 20.
        int redirects = 0;
        while (true) {
            u = Uri.parse(current);

            // A link counts as a store link when the host is play.google.com or the scheme is
            // market, both compared case-insensitively.
            boolean storeLink = "play.google.com".equalsIgnoreCase(u.getHost()) || "market".equalsIgnoreCase(u.getScheme());
            if (storeLink) {
                if (PackageUtils.isInstalled("com.android.vending", context.getPackageManager()) && requiredAd) {
                    if (!u.getScheme().equals("market") && current.contains("details?id=")) {
                        u = Uri.parse("market://" + current.substring(current.indexOf("details?id=")));
                    }
                    intent.setPackage("com.android.vending");
                }
                // The preferred package is used only when requiredAd is false, so it never
                // competes with the Play Store pin above.
                if (!requiredAd && preferredPackageName != null && preferredPackageName.length() > 0 && PackageUtils.isInstalled(preferredPackageName, context.getPackageManager())) {
                    intent.setPackage(preferredPackageName);
                }
                String target = u.toString();

                if (target != null && target.length() > 0) {
                    if (!PackageUtils.isInstalled("com.android.vending", context.getPackageManager()) && u.getScheme().toLowerCase().equals("market"))
                        intent.setData(Uri.parse(target.replace("market://", "https://play.google.com/store/apps/")));
                    else
                        intent.setData(u);
                }
                break;
            }

            // Non-http schemes, or a missing scheme, are opened directly with no network request.
            if (u.getScheme() == null || !u.getScheme().toLowerCase().startsWith("http")) {
                intent = createViewIntent(u, context);
                break;
            }
            HttpClient client = getClient(current);
            // Automatic redirects are off so each Location comes back here and is checked for a
            // store link on the next pass.
            client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpGet request = new HttpGet(current);
            setCommonHeaders(request);
            try {
                HttpResponse response = client.execute(request);
                switch (response.getStatusLine().getStatusCode()) {
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                        boolean foundRedirect = false;
                        // Header names are compared case-insensitively; the first Location wins. A
                        // relative one is resolved against the URL that sent it.
                        for (Header h : response.getAllHeaders()) {
                            if (h.getName().toLowerCase().equals("location")) {
                                current = Uri.parse(h.getValue()).isRelative()
                                        ? new java.net.URL(new java.net.URL(current), h.getValue()).toString() : h.getValue();
                                foundRedirect = true;
                                break;
                            }
                        }
                        // The counter advances only when a Location was found. The continue
                        // re-parses current at the top of the loop, and a 21st redirect falls
                        // through instead.
                        if (foundRedirect && ++redirects <= 20) {
                            continue;
                        }
                        // A redirect without Location, more than 20 redirects, any other status, or
                        // an exception opens the last URL reached.
                        intent = createViewIntent(u, context);
                        break;
                    default:
                        intent = createViewIntent(u, context);

                }
            } catch (Exception e) {
                // u is still the last URL parsed, not any Location read during this request.
                intent = createViewIntent(u, context);
            }
            // Every path that does not continue ends the loop here.
            break;
        }
        return intent;
    }

    /**
     * Construction throws IllegalStateException when no default X509 trust manager can be
     * obtained.
     */
    public static class TrustAllTrustManager implements X509TrustManager {
        // certificate checks are left to the platform's default trust manager
        private final X509TrustManager delegate = getDefaultTrustManager();

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }
    }

    /**
     * Initialising the factory with a null KeyStore loads the system certificate store. The first
     * X509TrustManager it offers is returned, and security errors are rethrown as
     * IllegalStateException.
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * The pairs are URL-encoded as UTF-8. The body is returned only for status 200; any other
     * status, or an exception, which is logged, yields null.
     */
    public static String postForm(String url, List pairs, boolean trustAll) {
        HttpClient httpclient = null;
        if (trustAll) {
            httpclient = createTrustAllClient();
        } else {
            httpclient = createHttpClient();
        }
        if (httpclient == null) {
            return null;
        }
        String result = null;
        HttpPost httppost = new HttpPost(url);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                result = CommonUtils.readStream(entity.getContent(), "utf-8");
            }
        } catch (Exception e) {
            Log.d("NetworkUtil_log", e.toString());
        }

        return result;
    }

    /**
     * Picks the client by a case-insensitive "https" prefix; lowercasing the local copy leaves the
     * caller's URL unchanged.
     */
    public static HttpClient getClient(String url) {
        HttpClient httpclient = null;
        url = url.toLowerCase();
        if (url.startsWith("https")) {
            httpclient = createTrustAllClient();
        } else {
            httpclient = createHttpClient();
        }
        return httpclient;
    }

    /**
     * Sets HTTP/1.1 and a utf8 content charset. Expect-continue is off, so POST bodies are sent
     * without waiting for a 100 response. Only the http scheme on port 80 is registered, so an
     * https request through this client fails at scheme lookup. The thread-safe manager lets
     * several threads share one client.
     */
    public static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf8");
        params.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    /**
     * The JSON body is sent as UTF-8 and a 200 status is required. A non-empty reply is parsed; a
     * parse error or any exception leaves null.
     */
    public static JSONObject postJson(String url, Header[] headerList, JSONObject data, boolean trustAll) {
        JSONObject result = null;
        HttpPost post = new HttpPost(url);
        post.addHeader(new BasicHeader("Content-Type", "application/json"));
        try {
            String resultStr = executeForString(post, headerList, new StringEntity(data.toString(), "utf-8"), trustAll, true);
            if (!TextUtils.isEmpty(resultStr)) {
                try {
                    result = new JSONObject(resultStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
        } catch (java.nio.charset.UnsupportedCharsetException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A GET with a 200 status required; no body is sent.
     */
    public static JSONObject getJson(String url, Header[] headerList, boolean trustAll) {
        HttpGet get = new HttpGet(url);
        return executeForJson(get, headerList, null, trustAll, true);
    }

    /**
     * The body is attached only to entity-enclosing requests such as POST, so it is ignored for a
     * GET. Headers are added, not replaced, so a name already on the request appears twice. Every
     * failure is swallowed and returns null: a non-200 status when required, an unreadable body or
     * invalid JSON.
     */
    public static JSONObject executeForJson(HttpUriRequest request, Header[] headerList, HttpEntity body, boolean trustAll, boolean requireStatusCode200) {
        JSONObject json = null;
        HttpClient httpclient = null;
        if (trustAll) {
            httpclient = createTrustAllClient();
        } else {
            httpclient = createHttpClient();
        }
        if (httpclient == null) {
            return null;
        }
        if (headerList != null && headerList.length > 0) {
            for (Header h : headerList) {
                request.addHeader(h);
            }
        }
        if (request instanceof HttpEntityEnclosingRequestBase && body != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(body);
        }
        HttpResponse response;
        try {
            response = httpclient.execute(request);
            if (requireStatusCode200 && response.getStatusLine().getStatusCode() != 200) {
                return json;
            } else {
                HttpEntity entityResponse = response.getEntity();
                String jsonString = null;
                try {
                    jsonString = CommonUtils.readStream(entityResponse.getContent(), "utf-8");
                    json = new JSONObject(jsonString);
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                } catch (JSONException e) {
                }

            }
        } catch (Exception e) { }
        return json;
    }

    /**
     * setHeader replaces any earlier value of the same name, so calling this after the caller's
     * own headers overrides them.
     */
    public static void setCommonHeaders(HttpRequest request) {
        request.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        request.setHeader("User-Agent", "Mozilla/5.0 (Android; U; Linux ARM; en-US) WebKit/20061201 FileExpert");
        request.setHeader("ContentType", "application/x-www-form-urlencoded;charset=utf-8");
    }

    /**
     * Works like executeForJson but returns the raw text. With requireStatusCode200 false, the
     * body of any status is returned.
     */
    public static String executeForString(HttpUriRequest request, Header[] headerList, HttpEntity body, boolean trustAll, boolean requireStatusCode200) {
        String result = null;
        HttpClient httpclient = null;
        if (trustAll) {
            httpclient = createTrustAllClient();
        } else {
            httpclient = createHttpClient();
        }
        if (httpclient == null) {
            return null;
        }
        if (headerList != null && headerList.length > 0) {
            for (Header h : headerList) {
                request.addHeader(h);
            }
        }
        if (request instanceof HttpEntityEnclosingRequestBase && body != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(body);
        }
        HttpResponse response;
        try {
            response = httpclient.execute(request);
            if (requireStatusCode200 && response.getStatusLine().getStatusCode() != 200) {
                return result;
            } else {
                HttpEntity entityResponse = response.getEntity();
                try {
                    result = CommonUtils.readStream(entityResponse.getContent(), "utf-8");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Registers https on port 443 using the library's default SSL socket factory, so certificates
     * are checked by the platform, plus plain http on port 80. Setting the verifier on that shared
     * default factory changes it for every user of it. SingleClientConnManager holds one
     * connection at a time, so each returned client suits one thread. The params come from a
     * throwaway DefaultHttpClient.
     */
    public static DefaultHttpClient createTrustAllClient() {
        String scheme = "https";
        int port = 443;
        X509HostnameVerifier hostNameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        SSLSocketFactory.getSocketFactory().setHostnameVerifier(hostNameVerifier);
        schemeRegistry.register(new Scheme(scheme, SSLSocketFactory.getSocketFactory(), port));
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        DefaultHttpClient httpClient = new DefaultHttpClient();

        ClientConnectionManager ccm = new SingleClientConnManager(httpClient.getParams(), schemeRegistry);
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(ccm, httpClient.getParams());

        // Also replaces the process-wide default hostname verifier for HttpsURLConnection.
        HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);

        return defaultHttpClient;
    }

    /**
     * Returns null when the form post gives no body or the body is not valid JSON.
     */
    public static JSONObject postFormForJson(String url, List pairs, boolean trustAll) {
        JSONObject result = null;
        String stringResult = postForm(url, pairs, trustAll);
        if (!TextUtils.isEmpty(stringResult)) {
            try {
                result = new JSONObject(stringResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Accepts a host exactly when the browser-compatible verifier from the Apache library accepts
     * it.
     */
    public static class TrustAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
        }

    }

    /**
     * Sets the process-wide default socket factory for HttpsURLConnection, built from a TLS
     * context with TrustAllTrustManager, plus the hostname verifier above. Any failure, including
     * that trust manager's construction error, is printed and leaves the earlier defaults in
     * place.
     */
    public static void installTrustAllSsl() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new TrustAllTrustManager() }, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new TrustAllHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
