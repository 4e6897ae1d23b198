/*
 * Stops the server when any POST arrives, calling CommonUtils.stopServer(true), and writes no
 * response body.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.util.CommonUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用来关闭服务
 * 
 * 
 */
public class closeservice extends wpshttpservlet
{

	private static final long serialVersionUID = 3783399936516835239L;

	public closeservice(Context mContext)
	{
		super(mContext);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		CommonUtils.stopServer(true);
	}
}
