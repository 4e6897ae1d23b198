/*
 * Redirects a request for "/favicon.ico" to the bundled icon and every other request to the script
 * for the environment's current language. An unmatched language name gets the English script.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class lang extends wpshttpservlet {

	private static final long serialVersionUID = 3026256123892972842L;

	public lang(WpsEnv wpsenv) {
		super(wpsenv);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String url = null;
		if (req.getRequestURI().equals("/favicon.ico")) {
			url = "/wps/favicon.ico";
		} else {
			String cur_languge = getWpsEnv().getLanguage();
			// For example, "TradChinese" maps to tw.js and "Hindi" to in.js. Matching is
			// case-sensitive, so "english" reaches the default en.js.
			if (cur_languge.equals("English")) {
				url = "/wps/lang/en.js";
			} else if (cur_languge.equals("TradChinese")) {
				url = "/wps/lang/tw.js";
			} else if (cur_languge.equals("SimpChinese")) {
				url = "/wps/lang/zh.js";
			} else if (cur_languge.equals("Spanish")) {
				url = "/wps/lang/es.js";
			} else if (cur_languge.equals("Russian")) {
				url = "/wps/lang/ru.js";
			} else if (cur_languge.equals("Deutsch")) {
				url = "/wps/lang/de.js";
			} else if (cur_languge.equals("Polski")) {
				url = "/wps/lang/pl.js";
			} else if (cur_languge.equals("Italiano")) {
				url = "/wps/lang/it.js";
			} else if (cur_languge.equals("Hindi")) {
				url = "/wps/lang/in.js";
			} else {
				url = "/wps/lang/en.js";
			}
		}

		// The browser then fetches the static resource at the new URL.
		resp.sendRedirect(url);

	}

}
