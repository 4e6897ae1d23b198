/*
 * Answers the built-in web server's root and file requests. A bare "/" either redirects a browser
 * whose SessionID cookie AuthState accepts to the explorer page, or returns the login page.
 * "/login.html" checks the session and flag parameters, sets cookies and redirects. A few fixed
 * paths are answered from app assets or from the cached APK path. Any other path is streamed from
 * storage only when the request carries a SessionID cookie that AuthState accepts. Both login
 * paths clear MydroidApp.pending on success, and text replies go through sendString, which gzips
 * them when the client accepts gzip.
 */
package com.valvolio.connect.webserver.servlets;

import Acme.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.servlets.file.uploader;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.util.FileUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.RealMainActivity;
import com.zxing.activity.QRCreater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebRootServer extends HttpServlet
{
	/**
	 * Both cookies are read by checkLoginSuccess: the Socketclose value only shapes the login
	 * page, while SessionID gates every protected path and is the cookie outnet_scanqr sets.
	 */
	public static final String SESSION_ID_SOCKET_CLOSE = "Socketclose";
	public static final String SESSION_ID_COOKIE_NAME = "SessionID";

	private static final long serialVersionUID = -7055715055487216191L;

	private Context context;

	public WebRootServer(Context context) {
		this.context = context;
	}

	/**
	 * When the browser sent no cookies, both values stay null and AuthState.matches receives null.
	 * On a match, pending entries are cleared and the browser is redirected to the explorer page.
	 * Otherwise the login page is built from the Socketclose value and sent gzipped or plain.
	 */
	private void checkLoginSuccess(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		String socketClose = null;
		String sessionId = null;

		Cookie[] cookies = request.getCookies();

		if (cookies != null) {
			sessionId = findCookie(cookies, SESSION_ID_COOKIE_NAME);
			socketClose = findCookie(cookies, SESSION_ID_SOCKET_CLOSE);
		}

		if (AuthState.matches(sessionId)) {

			// The try keeps a failure while clearing pending from stopping the redirect below.
			try {
				if (MydroidApp.pending != null) {
					MydroidApp.pending.clear();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			response.sendRedirect("/wps/Xplorer.html");
		} else {
            String data = RealMainActivity.buildLoginPage(socketClose);
            sendString(data, request, response);
		}

	}

	/**
	 * The writer sits on a GZIPOutputStream, so the caller must close it to finish the gzip
	 * stream. If getOutputStream throws, the exception is printed and null is returned.
	 */
	public static PrintWriter getWriter(HttpServletResponse resp) {
		PrintWriter writer = null;
		try {
			ServletOutputStream os = resp.getOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(os);
            writer = new PrintWriter(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer;
	}


	/**
	 * The decoded key is tried three ways, in order: its DiskPathRegistry mapping, then the key
	 * itself if it exists, then the key as a child of root. Root is the parent of external storage
	 * when storage is mounted, else "/". A false result makes doGet send 404.
	 */
	private boolean serveFile(String uri, HttpServletResponse response)
			throws IOException {
		String root =
				CommonUtils.isExternalStorageMounted()
						? Environment.getExternalStorageDirectory().getParent()
						: File.separator;
		boolean served = false;
		// Decoding runs before slashes collapse, so "/a//b%20c.txt" becomes "/a/b c.txt". The
		// replace is a single pass, so "///" becomes "//".
		String key = URLDecoder.decode(uri, "utf-8").replace("//", "/");
		String realPath = DiskPathRegistry.mapToRealPath(key);
		File file;
		if (realPath != null) {
			file = com.valvolio.GFile.FileUtils.getFile(realPath);
		} else if ((new File(key)).exists())
            file = com.valvolio.GFile.FileUtils.getFile(key);
		else {
			file = com.valvolio.GFile.FileUtils.getChildFile(com.valvolio.GFile.FileUtils.getFile(root), key);
		}

		// All four checks must pass. A directory, a missing file, or a file outside every allowed
		// directory returns false with nothing written.
		if ((file != null) && file.exists() && file.isFile() && isServable(file, root)) {
			FileInputStream fileInput = new FileInputStream(file);

			// The copy uses a 4096-byte buffer, and no Content-Type is set here.
			CommonUtils.copyStream(new BufferedInputStream(fileInput),
					new BufferedOutputStream(response.getOutputStream()), 4096);
			served = true;
		}
		return served;
	}

	/**
	 * True if file lies in root or in a disk the browser sees, once "." and ".." are resolved. The
	 * relay's WebRootHandler serves by the same rule.
	 */
	public static boolean isServable(File file, String root) throws IOException {
		// Disks are copied into a new list before root is appended, so the registry's own list is
		// not changed. With no disks, root alone is checked, and the first containing directory
		// ends the loop.
		List<File> dirs = new ArrayList<File>(DiskPathRegistry.listDisks());
		dirs.add(new File(root));
		for (File dir : dirs) {
			if (uploader.isInsideDir(dir, file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no session parameter, the browser goes back to the login page.
	 */
	private void outnet_scanqr(HttpServletRequest request, HttpServletResponse response,
			String uri) throws IOException
	{
		String redirectUrl = "/wps/login.html";
		String session = request.getParameter("session");
		String lang = request.getParameter("lang");
		String flag = request.getParameter("flag");

		if (session != null) {

			// setToken runs before matches, so a flag equal to sessionToken makes this same
			// session pass the check just below.
			if ((flag != null) && flag.equals(RealMainActivity.sessionToken)) {
				try {
					if (MydroidApp.pending != null) {
						MydroidApp.pending.clear();
					}
				} catch (Exception e) {
				}
				AuthState.setToken(session);
			}

            if (AuthState.matches(session)) {
                try {
                    if (MydroidApp.pending != null) {
                        MydroidApp.pending.clear();
                    }
                } catch (Exception e) {
                }
                redirectUrl = "/wps/Xplorer.html";

                // cflag is set only when a flag was given, while SessionID is always set on
                // success; both cookies use path "/".
                if (flag != null) {
                    response.addCookie(rootCookie("cflag", flag));
                }

				response.addCookie(rootCookie(SESSION_ID_COOKIE_NAME, session));
				response.addHeader("P3P", "CP=CAO PSA OUR");
			} else {
				redirectUrl = "/wps/login.html";
			}
		}
		response.sendRedirect(redirectUrl);
	}

	/** A cookie for the whole site; TJWS writes each added cookie on its own Set-Cookie line. */
	private static Cookie rootCookie(String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		return cookie;
	}

	/**
	 * 呼唤包体（js,css,html,json)
	 *
	 * @param putString
	 */
    public static void sendString(String putString, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// A positive isGzipAccepted result means the client listed gzip. The Content-Encoding
		// header must be set before the writer opens the stream.
		PrintWriter w = null;
        if (Utils.isGzipAccepted(request.getHeader("Accept-Encoding")) > 0) {
            response.setHeader("Content-Encoding", "gzip");
            w = WebRootServer.getWriter(response);
        }
        else {
            w = response.getWriter();
        }
		w.print(putString);
		// Closing the writer finishes the gzip trailer and ends the response, so this method
		// writes one whole body per call.
		w.close();
	}

	/**
	 * Routes are checked in this order. Because "/share/wps.apk" is matched with endsWith, any
	 * path ending that way takes the APK branch before the session-guarded file branch is reached.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException
    {
		String uri = request.getRequestURI();
        if (uri.equals("/lang.js") || uri.equals("/favicon.ico")) {
            try {
                // "/lang.js" maps to asset "wps/lang.js" and "/favicon.ico" to "wps/favicon.png".
                ServerApi.sendAsset("wps" + uri.replace("favicon.ico", "favicon.png"), request, response, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (uri.equals("/share/logo1.png")) {
            response.addHeader("Content-Type", "image/*");
            try {
                ServerApi.sendAsset("clientpage/logo1.png", request, response, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (uri.endsWith("/share/wps.apk")) {
            // The download directory is created if missing. The APK path comes from
            // FileUtils.cacheApk, given the installed package's source path and package name.
            final PackageManager packageManager = NetworkService.getInstance().getPackageManager();

            String downDir = CommonUtils.getDownloadDirectory();
            File downF = new File(downDir);
            if (!downF.exists()) {
                downF.mkdir();
            }
            File qr = QRCreater.getSaveDir(NetworkService.getInstance());

            String path = FileUtils.cacheApk(NetworkService.getInstance().getApplicationInfo().sourceDir,
                    PackageUtils.getCurrentPackageName(NetworkService.getInstance(), packageManager));

            // A null or missing path writes nothing and sends no error status.
            if ((path != null) && com.valvolio.GFile.FileUtils.getFile(path).exists()) {
                response.addHeader("Content-Transfer-Encoding", "binary");
                response.addHeader("Pragma", "public");
                response.addHeader("Expires", "0");
                response.addHeader("Cache-Control", "must-revalidate, pre-check=0");
                response.addHeader("Content-Type", "application/octet-stream");
                OutputStream proxyOut = response.getOutputStream();
                try {
                    FileInputStream fileInput = new FileInputStream(path);
                    CommonUtils.copyStream(fileInput, proxyOut, 1024);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally, so the response ends even when copying
                    // fails partway.
                    proxyOut.close();
                }
            }
		} else if ((uri == null) || (uri.length() == 0) || uri.equals(File.separator)) {
			// File.separator is "/" on Android, so this branch catches the bare root.
			checkLoginSuccess(request, response);
        }
        else if (uri.equals("/login.html")) {
            outnet_scanqr(request, response, uri);
		} else if ((request.getCookies() == null)
				|| !AuthState.matches(findCookie(request.getCookies(), SESSION_ID_COOKIE_NAME))
				|| !serveFile(uri, response)) {
			// The || chain short-circuits, so serveFile runs only when cookies exist and the
			// session matches. Any failed step, including a file isServable refuses, gives 404.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Returns the value of the first cookie whose name matches exactly, or null. The array must
	 * not be null.
	 */
	public String findCookie(Cookie[] cookies, String name)
	{
		for (Cookie c : cookies) {
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

}
