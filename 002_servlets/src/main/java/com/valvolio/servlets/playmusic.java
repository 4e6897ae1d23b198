/*
 * Streams an audio file to the client. doGet takes a MediaStore id from the "id" parameter,
 * resolves it to a file path through queryById, and copies the file to the response in 1 KB chunks
 * after Content-Length and Content-Type headers. queryById is public and static and also resolves
 * gallery and video ids. Each query branch closes its cursor whether or not a row was found. A
 * missing id parameter ends in a 404.
 */
package com.valvolio.servlets;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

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

public class playmusic extends wpshttpservlet
{
  private static final long serialVersionUID = 5332372509487544030L;

  public playmusic(WpsEnv wps)
  {
    super(wps);
  }

  /**
   * Delegates unchanged to queryById.
   */
  public static String getPath(Context context, String type, String idString)
  {
    return queryById(context, type, idString);
  }

  /**
   * Picks the MediaStore table by type: "music" uses audio, "gallery" uses images or the shared id
   * map, and any other value uses video. Returns the DATA column of the first matching row, or
   * null when nothing matches. Example: type "music" and id "42" selects the audio row whose _ID
   * is 42.
   */
  public static String queryById(Context context, String type, String idString)
  {
    String path = null;
    // The id is bound to the "_ID = ?" placeholder as a selection argument rather than
    // concatenated into the query text.
    String[] selectionArgs = new String[] { idString };
    if ("music".equals(type))
    {
      Cursor music_cursor = queryMusic(context, selectionArgs);
      if (music_cursor.moveToFirst())
      {
        path = music_cursor
            .getString(music_cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        music_cursor.close();
      }
      else
      {
        music_cursor.close();
      }
    }
    else if ("gallery".equals(type))
    {
      // ids containing "-" are not MediaStore ids and are resolved from the cached map
      if (idString.contains("-"))
      {
        // The shared map may not be built yet, in which case path stays null.
        if (Utils.id_to_path != null)
          path = Utils.id_to_path.get(idString);
      }
      else
      {
        Cursor img_cursor = queryGallery(context, selectionArgs);
        if (img_cursor.moveToFirst())
        {
          path = img_cursor
              .getString(img_cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
          img_cursor.close();
        }
        else
        {
          img_cursor.close();
        }
      }
    }
    else
    {
      Cursor video_cursor = queryVideo(context, selectionArgs);
      if (video_cursor.moveToFirst())
      {
        path = video_cursor
            .getString(video_cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        video_cursor.close();
      }
      else
      {
        video_cursor.close();
      }
    }
    return path;
  }

  /**
   * Each query projects only the DATA column, which the caller reads as the absolute file path.
   */
  private static Cursor queryGallery(Context context, String[] selectionArgs)
  {
    String[] projections = { MediaStore.MediaColumns.DATA };
    return context.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections,
        MediaStore.MediaColumns._ID + " = ?", selectionArgs, null);
  }

  private static Cursor queryMusic(Context context, String[] selectionArgs)
  {
    String[] projections = { MediaStore.MediaColumns.DATA };
    return context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections,
        MediaStore.MediaColumns._ID + " = ?", selectionArgs, null);
  }

  private static Cursor queryVideo(Context context, String[] selectionArgs)
  {
    String[] projections = { MediaStore.MediaColumns.DATA };
    return context.getContentResolver().query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections,
        MediaStore.MediaColumns._ID + " = ?", selectionArgs, null);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    String idString = req.getParameter("id");
    WpsEnv wps = getWpsEnv();
    // The click is recorded before the id is checked, so requests that end in 404 are counted too.
    wps.recordMenuClick(3, 1L);

    BufferedInputStream bis = null;
    String path = null;
    if (idString != null)
    {
      path = getPath(wps.getContext(), "music", idString);
      File file = wps.getGFile(path);
      FileInputStream is = new FileInputStream(file);
      bis = new BufferedInputStream(is);
      // Headers are added before the output stream is taken and written, since they must precede
      // the body.
      resp.addHeader("Content-Length", String.valueOf(file.length()));
      resp.addHeader("Content-Type", wps.getContentType(file));
    }
    OutputStream outstream = resp.getOutputStream();
    if (bis != null)
    {
      int bytes_read;
      byte[] buffer = new byte[1024];
      // read returns -1 at end of stream, and each write sends only the bytes_read actually filled
      // in the buffer.
      while (-1 != (bytes_read = bis.read(buffer)))
      {
        outstream.write(buffer, 0, bytes_read);
      }
      bis.close();
      outstream.flush();
    }
    else
    {
      // Reached only when no id parameter was given.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
  }
}
