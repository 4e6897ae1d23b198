/*
 * Base class for the servlets here. It holds the shared WpsEnv and gates each request behind a
 * session check. It also supplies helpers for reading JSON from a form POST, writing strings with
 * optional gzip, identifying the browser and reading cookies. service lets "/lang.js" through
 * without a session. Other URIs reach doGet or doPost only when checkIfContinu finds an
 * authenticated SessionID cookie; otherwise the login page is written instead.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class wpshttpservlet extends HttpServlet
{
    public static final String SESSION_ID_COOKIE_NAME = "SessionID";
    public static final String SESSION_ID_SOCKET_CLOSE = "Socketclose";
    public final static String WPS_LANG = "wpslang";
    private static final long serialVersionUID = 2795949656850264998L;
    /**
     * Public and initialised to -1; this class never writes it.
     */
    public long lastRequestTime = -1L;
    private WpsEnv wps;

    public wpshttpservlet(WpsEnv wps)
    {
        this.wps = wps;
    }

    public WpsEnv getWpsEnv()
    {
        return wps;
    }

    /**
     * Overriding service puts the session check ahead of HttpServlet's dispatch by HTTP method.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        if (req.getRequestURI().equals("/lang.js"))
        {
            super.service(req, resp);
        }
        else if (checkIfContinu(req, resp))
        {
            // 处理POST和GET请求
            super.service(req, resp);
        }
    }

    /**
     * Wraps the response stream in gzip, and the caller must close the writer so the gzip trailer
     * is written. Returns null if the stream cannot be obtained.
     */
    public PrintWriter getWriter(HttpServletResponse response)
    {
        try
        {
            ServletOutputStream sos = response.getOutputStream();
            GZIPOutputStream gzipos = new GZIPOutputStream(sos);
            return new PrintWriter(gzipos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects a URL-encoded body of the form "Msg=<json>". The whole body is decoded, then
     * everything after the first "=" is parsed. Example: "Msg=%7B%22id%22%3A5%7D" decodes to
     * Msg={"id":5} and yields an object with id 5. Returns null for non-POST methods, a null body,
     * or a body without the prefix; malformed JSON throws.
     */
    public JSONObject getJsonFromPostData(HttpServletRequest req)
            throws Exception
    {

        JSONObject object = null;
        if (req.getMethod().toLowerCase().equals("post"))
        {
            InputStream is = req.getInputStream();
            String data = wps.convertStreamToString(is);
            if (data != null)
            {
                data = URLDecoder.decode(data, "UTF-8");
                if (data.startsWith("Msg="))
                {
                    data = data.substring(data.indexOf("=") + 1);
                    object = new JSONObject(data);
                }
            }
        }
        return object;
    }

    public void sendString(final String str, final HttpServletRequest req,
            final HttpServletResponse resp) throws IOException
    {
        PrintWriter writer;
        // The gzip choice rests on isGZIPSupported returning a positive value for the request's
        // own Content-Encoding header.
        if (getWpsEnv()
                .isGZIPSupported(req.getHeader("Content-Encoding")) > 0)
        {
            resp.setHeader("Content-Encoding", "gzip");
            writer = getWriter(resp);
        }
        else
        {
            writer = resp.getWriter();
        }
        writer.print(str);
        // Closing flushes the text and, in the gzip case, finishes the compressed stream.
        writer.close();
    }

    public interface BrowserType
    {
        String MSIE = "MSIE";
        String Firefox = "Firefox";
        String Opera = "Opera";
        String Chrome = "Chrome";
        String Safari = "Safari";
    }

    /**
     * Chrome is tested before Safari because Chrome user-agent strings also contain "Safari". A
     * missing, empty or unmatched agent defaults to Chrome.
     */
    protected String getBrowerType(final HttpServletRequest req)
    {
        String agentStr = req.getHeader("User-Agent");
        if (null == agentStr || agentStr.equals(""))
            return BrowserType.Chrome;
        else if (agentStr.contains(BrowserType.Chrome))
            return BrowserType.Chrome;
        else if (agentStr.contains(BrowserType.Opera))
            return BrowserType.Opera;
        else if (agentStr.contains(BrowserType.MSIE))
            return BrowserType.MSIE;
        else if (agentStr.contains(BrowserType.Firefox))
            return BrowserType.Firefox;
        else if (agentStr.contains(BrowserType.Safari))
            return BrowserType.Safari;
        else
            return BrowserType.Chrome;
    }

    /**
     * Scans linearly and returns the value of the first cookie with a matching name, or null if
     * none matches. The array must be non-null.
     */
    public String findCookie(Cookie[] cookies, String name)
    {
        for (Cookie cookie : cookies)
        {
            if (cookie.getName().equals(name))
            {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Returns true when the SessionID cookie is already authenticated. Otherwise it writes the
     * login HTML, built with the Socketclose cookie value, and returns false so service skips
     * dispatch. With no cookies, both values stay null and are passed on as null.
     */
    public boolean checkIfContinu(HttpServletRequest req,
            HttpServletResponse resp) throws IOException, ServletException
    {
        String sessionId = null;
        String socketClose = null;
        Cookie[] cookies = req.getCookies();
        if (cookies != null)
        {
            sessionId = findCookie(cookies, SESSION_ID_COOKIE_NAME);
            socketClose = findCookie(cookies, SESSION_ID_SOCKET_CLOSE);
        }
        if (getWpsEnv().isSessionIdAuthAlready(sessionId))
        {
            return true;
        }
        sendString(wps.sendLoginHtml(socketClose), req, resp);
        return false;
    }
}
