/*
 * Produces a PNG icon for the file named by "path": an APK's icon for type "apk", or an image's
 * micro thumbnail for type "img", falling back to the gallery default image. The path is tried
 * first as given and then through getFile. If neither exists, the request returns without writing
 * anything. A missing path or type parameter gives a 400.
 */
package com.valvolio.servlets;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import com.valvolio.servlet.WpsEnv;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class webthumbnail extends wpshttpservlet
{
	/**
	 * The values the "type" request parameter is compared against.
	 */
	private static interface IconType
	{
		String	APK		= "apk";
		String	IMAGE	= "img";
	}

	private static final long	serialVersionUID	= 961730896969680900L;

	public webthumbnail(WpsEnv wps)
	{
		super(wps);
	}
	
	/**
	 * Returns null when getLocalApkIcon yields no icon or one that is not a BitmapDrawable.
	 */
	private Bitmap getApkThumbnails(final String abspath, final WpsEnv wps)
	{
		Bitmap bitmap = null;
		PackageManager manager = wps.getContext().getPackageManager();
		Drawable icon = wps.getLocalApkIcon(manager,abspath);
		if (icon instanceof BitmapDrawable)
		{
			BitmapDrawable bd = (BitmapDrawable) icon;
			bitmap = bd.getBitmap();
		}
		return bitmap;
	}

	/**
	 * Same fallback as in videoorimagethumb, but with MICRO_KIND, the smaller thumbnail size.
	 */
	private Bitmap getImageThumbnails(final String abspath, final WpsEnv wpsEnv)
	{
		Bitmap bmp = wpsEnv.createImageThumbnail(wpsEnv.getContext(), abspath,
				MediaStore.Images.Thumbnails.MICRO_KIND);
		if (bmp == null)
		{
			Drawable icon = wpsEnv.getGalleryDefaultImg(wpsEnv.getContext());
			if (icon instanceof BitmapDrawable)
			{
				bmp = ((BitmapDrawable) icon).getBitmap();
			}
		}
		return bmp;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		WpsEnv wps = getWpsEnv();
		String path = req.getParameter("path");
		if (path == null)
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
		else
		{
			String type = req.getParameter("type");
			if (type == null)
			{
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			File target = new File(path);
			if (!target.exists())
			{
				target = wps.getFile(path);
			}
			if (!target.exists())
			{
				// Returns without setting any status, so the container's default response is sent.
				return;
			}

			final String abspath = target.getAbsolutePath();
			Bitmap bmp = null;
			// Types other than "apk" and "img" leave bmp null, and only the headers and an empty
			// body go out.
			if (type.equals(IconType.APK))
			{
				bmp = getApkThumbnails(abspath, wps);
			}
			else if (type.equals(IconType.IMAGE))
			{
			  bmp = getImageThumbnails(abspath, wps);
			}
			
			// 设置请求的资源名
			resp.addHeader("Content-Disposition", "attachment; filename="
					+ target.getName());
			resp.addHeader("content-type", "image/png");
			OutputStream outStream = resp.getOutputStream();
			try
			{
				if (bmp != null)
    			{
    				// PNG ignores the quality argument, so 0 still produces lossless output.
    				bmp.compress(Bitmap.CompressFormat.PNG, 0, outStream);
    			}
			}
			catch (Exception e)
			{
			  // do nothing
			}
			finally
			{
				// Closing in finally ends the response body even when compress throws.
				outStream.close();
			}
		}
	}

}
