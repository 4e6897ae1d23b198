/*
 * Handles a POST by first running the base class's GET handling on the same request and response,
 * then asking the shared environment to close its service.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class closeservice extends wpshttpservlet {

	private static final long serialVersionUID = 3783399936516835239L;

	public closeservice(WpsEnv wpsenv) {
		super(wpsenv);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		super.doGet(req, resp);
		getWpsEnv().closeService();

	}

}
