/*
 * Streams a zip archive of a file list that was prepared earlier and is identified by the "uuid"
 * query value. serveRequest looks the list up in MydroidApp.zipDownloads and names the archive
 * after the parent folder of the list's first file. It sends chunked download headers, then has
 * ZipUtil.zipFiles write the archive straight into a PacketOutputStream. An unknown uuid gets a
 * not-found reply and nothing else.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.StatsReporter;
import com.valvolio.GFile.FileUtils;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.PacketOutputStream;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class ZipDownloadHandler extends JsonBodyHandler {

    public ZipDownloadHandler(Context context, HandlerRegistry registry) {
        super(context, registry);
    }

    /**
     * ".zip" is added after URL encoding. For zipName "My Files", encodeFileName is
     * "My%20Files.zip", giving filename="My%20Files.zip". Firefox gets
     * filename*=UTF-8''My%20Files.zip. Safari gets the same quoted value, because the encoded
     * string is plain ASCII.
     */
    private String buildZipContentDisposition(Map headers, String zipName) {
        String browser = detectBrowser(headers);
        String dispositionValue = "";
        String encodeFileName = zipName;
        try {
            encodeFileName = URLEncoder.encode(zipName, "UTF8").replace("+", "%20") + ".zip";
            dispositionValue = "filename=\"" + encodeFileName + "\"";
            if (browser.equals("MSIE") || browser.equals("Chrome")) {
                // these browsers take the URL-encoded name as is
            } else if (browser.equals("Opera") || browser.equals("Firefox")) {
                dispositionValue = "filename*=UTF-8''" + encodeFileName;
            } else if (browser.equals("Safari")) {
                dispositionValue = "filename=\""
                        + new String(encodeFileName.getBytes("UTF-8"), "ISO8859-1")
                        + "\"";
            }
        } catch (UnsupportedEncodingException e) {
            // When encoding fails, encodeFileName still holds the raw zipName, so this fallback
            // has no ".zip" suffix.
            dispositionValue = "filename=\"" + encodeFileName + "\"";
        }
        return dispositionValue;
    }

    @Override
    public void serveRequest(PacketConnection connection, int channelID,
            int type, Map headers, String path,
            Map query)
            throws IOException {
        String uuid = (String) query.get("uuid");

        List list = null;
        File file = null;
        // The list is only read, not removed, so the same uuid can be downloaded again. The first
        // element must be a File; an empty list throws IndexOutOfBoundsException.
        if (MydroidApp.zipDownloads.containsKey(uuid)) {
            list = (List) MydroidApp.zipDownloads.get(uuid);
            file = FileUtils.getFile(((File) list.get(0)).getPath());
        } else {
            sendNotFound(connection, channelID, type);
            return;
        }

        StatsReporter.report(15);
        BaseHandler.ResponseHeaders responseHeaders = new BaseHandler.ResponseHeaders();
        responseHeaders.put("Content-Type", "application/octet-stream");

        // The archive takes the first file's parent folder name, so /sdcard/Photos/a.jpg gives
        // "Photos.zip". A file with no parent makes getParentFile return null, and this line
        // throws.
        String zipName = file.getParentFile().getName();
        responseHeaders.put("Content-Disposition", "attachment; "
                + buildZipContentDisposition(headers, zipName));

        responseHeaders.put("Cache-Control", "must-revalidate, pre-check=0");
        responseHeaders.put("Expires", 0);
        responseHeaders.put("Pragma", "public");
        responseHeaders.put("Content-Transfer-Encoding", "binary");

        OutputStream responseOut = null;
        try {
            // The archive size is not known ahead of time, so chunked transfer is declared and the
            // headers go out as one packet before any zip data.
            responseHeaders.put("Transfer-Encoding", "chunked");
            connection.send(toPacket(channelID, type, responseHeaders.toJson()));
            responseOut = new PacketOutputStream(connection, channelID, type, 512);
            // Writes in pieces of 512; channelID and 1 are passed on to zipFiles.
            ZipUtil.zipFiles(list, responseOut, getContext(), channelID, 1);

        } catch (Exception e) {
            e.printStackTrace();
            // If the headers were already sent, the exception reply follows them on the same
            // channel.
            sendException(connection, channelID, type, e);
        } finally {
            if (responseOut != null) {
                // close runs in finally and is not guarded, so an IOException from it leaves
                // serveRequest.
                responseOut.close();
            }
        }

    }

}
