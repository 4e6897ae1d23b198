/*
 * Streams the file named by the "path" request parameter to the client. The path goes through
 * getGFile, and the file is copied in 1 KB chunks after Content-Length and Content-Type headers.
 * Unlike playmusic it takes a path directly rather than a MediaStore id. A missing path gives a
 * 404.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class playvideo extends wpshttpservlet
{
    private static final long serialVersionUID = 5769946881087118796L;

    public playvideo(WpsEnv wps)
    {
        super(wps);
    }

    @Override
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException,
            IOException
    {
        WpsEnv wps = getWpsEnv();
        String path = req.getParameter("path");
        // The click is counted before the path is checked, so requests without a path are recorded
        // as well.
        wps.recordMenuClick(4, 1L);

        BufferedInputStream bis = null;
        if (path != null)
        {
            File file = wps.getGFile(path);
            FileInputStream is = new FileInputStream(file);
            bis = new BufferedInputStream(is);
            resp.addHeader("Content-Length", String.valueOf(file.length()));
            resp.addHeader("Content-Type", wps.getContentType(file));
        }
        OutputStream outstream = resp.getOutputStream();
        if (bis != null)
        {
            int bytes_read;
            byte[] buffer = new byte[1024];
            // Copies until read returns -1, writing only the bytes filled on each pass.
            while (-1 != (bytes_read = bis.read(buffer)))
            {
                outstream.write(buffer, 0, bytes_read);
            }
            bis.close();
            outstream.flush();
        }
        else
        {
            // Reached only when path was absent, because bis is set in every other case.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
    }
}
