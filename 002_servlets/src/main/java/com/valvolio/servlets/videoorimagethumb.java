/*
 * Returns a PNG thumbnail for a video or an image. "type" 0 asks MediaStore for a video mini
 * thumbnail and 1 for an image one. Image ids containing "-" are instead looked up in
 * Utils.id_to_path and thumbnailed from the file, falling back to the default gallery drawable.
 * The chosen bitmap is rescaled by createBimtap and compressed to the response, and the source
 * bitmap is recycled in finally.
 */
package com.valvolio.servlets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import com.valvolio.servlet.WpsEnv;
import com.valvolio.servlets.weixin.Utils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class videoorimagethumb extends wpshttpservlet
{
	private static final long	serialVersionUID	= 8996251050975510386L;

	public videoorimagethumb(WpsEnv wps)
	{
		super(wps);
	}
	
	/**
	 * Scales uniformly so the shorter side becomes 150 px and the aspect ratio is kept. Example:
	 * 400x300 gives scale 150/300 = 0.5 and a 200x150 result; 300x600 gives 150/300 = 0.5 and
	 * 150x300. Square input uses newWidth/width.
	 */
	private Bitmap createBimtap(Bitmap bit)
	{
		int width = bit.getWidth(), height = bit.getHeight();
		int newWidth = 150, newHeight = 150;
		float scale = width > height ? (float) newHeight / height
				: (float) newWidth / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bit, 0, 0, width, height, matrix, true);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Bitmap bitmap = null;
		WpsEnv wps = getWpsEnv();
		String id=req.getParameter("id");
		String img_id=null;
		long media_id;
		// The id parameter must be present, since contains is called on it directly.
		if(id.contains("-"))
		{
			img_id=req.getParameter("id");
			media_id=-1;
		}
		else
		{
			media_id = Long.parseLong(req.getParameter("id"));
		}
		// Any type other than 0 or 1 leaves bitmap null.
		int type = Integer.parseInt(req.getParameter("type"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 asks the decoder for half the width and half the height.
		options.inSampleSize = 2;
		switch(type)
		{
			case 0:
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(wps.getContext().getContentResolver(), media_id, MediaStore.Video.Thumbnails.MINI_KIND, options);
				break;
			case 1:
				if(img_id == null)
				{
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(wps.getContext().getContentResolver(), media_id, MediaStore.Images.Thumbnails.MINI_KIND, options);
				}
				else
				{
					if(Utils.id_to_path!= null)
					{
						String path = Utils.id_to_path.get(img_id);
						if (path != null)
						{
							bitmap = getImageThumbnails(path, wps);
						}
					}
				}
				break;
			}
		resp.addHeader("content-type", "image/png");
		OutputStream outstream = resp.getOutputStream();
		try
		{
		      // A null bitmap makes createBimtap throw; the empty catch then leaves the response
		      // with only its header and no image data.
		      Bitmap bit = createBimtap(bitmap);
		      bit = bit == null ? bitmap : bit;
			  bit.compress(Bitmap.CompressFormat.PNG, 100, outstream);
			  outstream.flush();
			  outstream.close();
			  }
		catch (Exception e)
		{
		  // do nothing
		}
		finally
		{
			// Frees the source bitmap's pixel memory once the response is written or the attempt
			// has failed.
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}
	/**
	 * Builds a MINI_KIND thumbnail from the file path. When none can be made, it uses the default
	 * gallery drawable's bitmap if that drawable is a BitmapDrawable, and otherwise returns null.
	 */
	private Bitmap getImageThumbnails(final String abspath, final WpsEnv wpsEnv)
	{
		Bitmap bmp = wpsEnv.createImageThumbnail(wpsEnv.getContext(), abspath,
				MediaStore.Images.Thumbnails.MINI_KIND);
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
}
