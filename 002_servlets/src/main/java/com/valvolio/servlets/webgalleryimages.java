/*
 * Serves a gallery image either in full or as a thumbnail. Ids containing "-" resolve to a path
 * through Utils.id_to_path, and numeric ids through getImagePath. Type "image" streams the file
 * bytes; any other type builds a thumbnail, from the system first or by decoding at 60x60, and
 * sends it as PNG. When neither a stream nor a thumbnail was produced, the response is a 404.
 */
package com.valvolio.servlets;

import android.graphics.Bitmap;

import com.valvolio.servlet.WpsEnv;
import com.valvolio.servlets.weixin.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class webgalleryimages extends wpshttpservlet
{
    private static final long serialVersionUID = 6944788184259382001L;
    public webgalleryimages(WpsEnv wps)
    {
        super(wps);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        WpsEnv wps = getWpsEnv();
        BufferedInputStream bis = null;
        Bitmap thumb = null;
        String ids = req.getParameter("id");
        String type = req.getParameter("type");
        String path = null;
        if(type != null && ids != null)
        {
        	if(ids.contains("-"))
        	{
        		if(Utils.id_to_path!= null)
        		{
        			path = Utils.id_to_path.get(ids);
        		}
        	}
        	else
        	{  
        		int id = Integer.parseInt(ids);
        		path = wps.getImagePath(wps.getContext(), id);
        	}
            if(type.equals("image"))
            {
                wps.recordMenuClick(5, 1L);
                // Open failures, for example a null or missing path, are swallowed; bis stays null
                // and the request falls through to the 404.
                try
                {
                    File file = wps.getGFile(path);
                    FileInputStream is = new FileInputStream(file);
                    bis = new BufferedInputStream(is);         
                    thumb = null;
                }
                catch (Exception e)
                {              
                }
            }
            else
            {
            	// The system thumbnail is tried first; decodeBitmap at 60x60 is used only when it
            	// returns null.
            	thumb = wps.getThumbFromSystem(wps.getContext(), path);
		if(thumb==null){
		      thumb = wps.decodeBitmap(path, 60, 60); 
		}
		if (thumb != null)
		{
		  // bis is already null on this branch, which keeps the thumbnail output below selected.
		  bis = null;
		}
                
            }
        }
        OutputStream outstream = resp.getOutputStream();
        // At most one of bis and thumb is set by the branches above, and the stream is checked
        // first.
        if(bis != null)
        {
            int bytes_read;
            byte[] buffer = new byte[1024];
            while (-1 != (bytes_read = bis.read(buffer)))
            {
                outstream.write(buffer, 0, bytes_read);
            }
            bis.close();
            outstream.flush();
        }
        else if(thumb != null)
        {
        	// PNG is lossless, so Bitmap.compress ignores the quality value 75.
        	thumb.compress(Bitmap.CompressFormat.PNG, 75, outstream);
            outstream.flush();
            outstream.close();
        }
        else
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
