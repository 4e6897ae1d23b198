/*
 * Serves files and directory listings below root for GET, and stores uploaded files. A GET decodes
 * the URI and retries a missing path through DiskPathRegistry. It answers 404 for anything outside
 * root, then sends a file with Range support or an HTML listing that includes an upload form. An
 * upload runs as prepareUpload (pick and open the target, mark the port as not cancelled in
 * MydroidApp.sharedData), then writeChunk per chunk until action 2 closes the file or action 9
 * deletes it, then post for the reply. The uri, uploadTarget and output fields carry state between
 * these calls, and each prepareUpload replaces them.
 */
package com.valvolio.connect.packet.proxy3g.handler;

import Acme.Serve.ServerIdentity;
import Acme.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.valvolio.GFile.FileOutput;
import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.MydroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadHandler extends BaseHandler
{

    /**
     * Set by prepareUpload and read by writeChunk and post; output is non-null only when the
     * latest prepareUpload opened uploadTarget inside its parent folder.
     */
    private File uploadTarget;
    /**
     * Pattern "#" prints sizes as plain integers without grouping or decimals.
     */
    static final DecimalFormat sizeFormat = new DecimalFormat("#");
    private OutputStream output;
    private String uri;
    /**
     * Bounds each GET: requested files outside root are answered with 404.
     */
    private File root;

    public FileUploadHandler(Context context,HandlerRegistry registry,File root)
    {
        super(context,registry);
        this.root = root;
    }

    /**
     * Builds an ls -l style HTML page with one row per entry, sorted by name. It ends with a form
     * that posts to /upload with this directory as path. An unreadable directory, or one whose
     * list() returns null, gets 403.
     */
    @SuppressLint("NewApi")
	private void listDirectory(PacketConnection conn, int port,int proxySocket, File dirPath)
            throws 
            IOException
    {
        if (!dirPath.canRead()) {
            sendText(conn,"File Access Premission Error",port,proxySocket, "text/plain", 403);
            return;
        }

        boolean canExecute = false;
        // File.canExecute exists from API 9 on; older systems keep false, and the directory's own
        // value fills the x column of each row.
        if (CommonUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
        	canExecute = dirPath.canExecute();
        }
        String[] files = dirPath.list();
        if(files == null){
        	sendText(conn,"File Access Premission Error",port,proxySocket, "text/plain", 403);
        	return;
        }
      
        StringBuilder indexHtml = new StringBuilder();
        indexHtml.append("<HTML><HEAD>");
        indexHtml.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=" + "utf-8" + "\">");
        indexHtml.append("<TITLE>Index of " + Utils.htmlEncode(dirPath.getPath(), false) +"</TITLE>");
        indexHtml.append("</HEAD><BODY BGCOLOR=\"#D1E9FE\"" );
        indexHtml.append("><H2>Index of " + Utils.htmlEncode(dirPath.getPath(), false)+"</H2>");
        indexHtml.append("<PRE>");
        indexHtml.append("mode         bytes  last-changed    name");
        indexHtml.append("<HR>");
        long totalNumBlocks = 0;
        Arrays.sort( files );

        for (int mm = 0; mm < files.length; ++mm)
        {
            File aFile = new File(dirPath, files[mm]);
            String type = (aFile.isDirectory() ? "d" : (aFile.isFile() ? "-" : "?"));
            String readStatus = (aFile.canRead() ? "r" : "-" );
            String writeStatus = (aFile.canWrite() ? "w" : "-" );
            String executeStatus = "-";
            if(canExecute) {
            	executeStatus = "x";
            }

            long fileStatsLong = aFile.length();
            String fileStatsStr = sizeFormat.format(fileStatsLong);
            // Counts 1 KB blocks rounded up: 1500 bytes gives 2, 0 bytes gives 0.
            totalNumBlocks += (fileStatsLong + 1023) / 1024;

            // Right-aligns the size in 12 columns, and the date is padded to 14, so rows line up
            // under the heading.
            while ( fileStatsStr.length() < 12 ) {
                fileStatsStr = " " + fileStatsStr;
            }

            String dateStr = Utils.lsDateStr( new Date( aFile.lastModified() ) );
            while ( dateStr.length() < 14 ) {
                dateStr += " ";
            }

            String ch = ( aFile.isDirectory() ? "/" : "" );

            String slash = "";
            if ( aFile.isDirectory() ) {
                slash = "/";
            }

            // The link target is the URL-encoded name with '/' added for directories, while the
            // visible text is HTML-escaped.
            indexHtml.append( type + readStatus + writeStatus + executeStatus + "  "
                    + fileStatsStr + "  " + dateStr + "  "
                    + "<A HREF=\"" + URLEncoder.encode(files[mm], "utf-8") + ch + "\">" + Utils.htmlEncode(files[mm],false)+ slash + "</A><BR>");
        }
        // With sizes 1500 and 100 the blocks sum to 3 and the line reads "total 6"; a listing with
        // no blocks shows 0.
        indexHtml.append( "total " + ( totalNumBlocks == 0 ? totalNumBlocks : totalNumBlocks + 3 ) );
        indexHtml.append("</PRE>");
        indexHtml.append("<HR>");
        indexHtml.append(ServerIdentity.serverIdHtml);
        indexHtml.append("<form method='post' action='/upload?path="+URLEncoder.encode(dirPath.getPath(), "utf-8")+
        		"' enctype='multipart/form-data'>");
        indexHtml.append("<input type='file' name='file1'><input type='submit' text='upload'></form>");
        indexHtml.append("</BODY></HTML>");
        sendHtml(conn,indexHtml.toString(),port,proxySocket);
    }

    /** Whether file is dir itself or lies inside it, once "." and ".." are resolved. */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            // Both paths end in a separator, so "/a/bc" is not taken as inside "/a/b", while dir
            // itself matches because "/a/b/" starts with "/a/b/".
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            // Canonical paths resolve "..": for dir /a/b, the file /a/b/../c becomes /a/c and is
            // rejected.
            return (file.getCanonicalPath() + File.separator).startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside.
            return false;
        }
    }

    private void serveRequestFile(PacketConnection conn,Map headers, String file,int port,int proxySocket) throws IOException {
        // The URI is percent-decoded; a path that does not exist as given is retried through
        // DiskPathRegistry.mapToRealPath.
        String requestFilePath = URLDecoder.decode(file, "utf-8");
        File requestFile = FileUtils.getFile(requestFilePath);
        if(!requestFile.exists()){
        	requestFile = FileUtils.getFile(DiskPathRegistry.mapToRealPath(requestFilePath));        	
        }
        // Missing files and files outside root get the same 404.
        if (requestFile == null || !requestFile.exists() || !isInsideDir(root, requestFile)) {
        	sendText(conn,"File not found",port,proxySocket, "text/plain", 404);
        	return;
        }
        if (requestFile.isFile()) {
            // Range headers are honoured, and the body goes out in 1024-byte packets.
            sendFileRange(conn,port,proxySocket,requestFile,headers,1024);
        } else {           
            listDirectory(conn,port, proxySocket, requestFile);
        }
    }
    


    @Override
    public void post(PacketConnection conn,int port,int proxySocket) throws IOException {

        // output is null when the latest prepareUpload had no filename, rejected the target or
        // could not open it; any of these, or a target no longer on disk, yields a 500.
        if (output == null || !uploadTarget.exists()) {
            sendException(conn,port, proxySocket, new Exception("POST Error"));
            return;
        }
        // Only the uploader URI gets a JSON reply; for any other URI post sends nothing.
        if (uri.equals("/webapps/file/uploader")) {
          
            final JSONObject obj;
			try {
				obj = new JSONObject();
				obj.put("status", "success");
			} catch (JSONException e) {
				e.printStackTrace();
				sendException(conn, port, proxySocket, e);
				return;
			}
            
            sendJson(conn,obj, port, proxySocket);
        }
    }

    @Override
    public void prepareUpload(PacketConnection conn,int port, int proxySocket,
            Map headers,String uri, Map params) {
        this.uri = uri;
        uploadTarget = null;
        String uploadPath = (String)params.get("path");

        // A missing path parameter means the file-system root.
        if(uploadPath == null){
        	uploadPath = File.separator;
        }
           
        // For the uploader URI, a path starting with music, video, image or apk becomes that
        // folder on external storage, so "music/rock" maps to the music folder. Other paths that
        // do not exist go through DiskPathRegistry.mapToRealPath. Other URIs keep the path as
        // given.
        if (uri.equals("/webapps/file/uploader")) {
            // category names map to folders on the external storage
            if(uploadPath == null){
            	uploadPath = "/";
            }
            else if(uploadPath.startsWith("music")){
            	uploadPath = Environment.getExternalStorageDirectory().getPath()+File.separator+"music";
            }
            else if(uploadPath.startsWith("video")){
            	uploadPath = Environment.getExternalStorageDirectory().getPath()+File.separator+"video";
            }
            else if(uploadPath.startsWith("image")){
            	uploadPath = Environment.getExternalStorageDirectory().getPath()+File.separator+"image";
            }
            else if(uploadPath.startsWith("apk")){
            	uploadPath = Environment.getExternalStorageDirectory().getPath()+File.separator+"apk";
            }
            else  if(!FileUtils.getFile(uploadPath).exists()){
            	uploadPath = FileUtils.getFile(DiskPathRegistry.mapToRealPath(uploadPath)).getPath();
            }
        }

        // Without a filename header nothing is opened, and later chunks are dropped.
        if (headers.containsKey("filename")) {
            final String filename = (String) headers.get("filename");
            final File parent = FileUtils.getFile(uploadPath);
            uploadTarget =FileUtils.getChildFile(parent,filename);
            // A target that resolves outside parent leaves output null, so writeChunk ignores the
            // data and post replies 500.
            if (!isInsideDir(parent, uploadTarget)) {
                output = null;
                return;
            }
            Logger.info("uploadTarget " + uploadTarget);
            final File dir = uploadTarget.getParentFile();
            // Missing parent folders are created; the result is only logged.
            if(!dir.exists()){
                boolean ok = dir.mkdirs();
                Logger.info(" create dir "+ dir.getPath() + " reault's "+ok);
            }
            try {
                output = new FileOutput(uploadTarget);
                // Registers the port as not cancelled so the cancel check in writeChunk finds its
                // entry.
                MydroidApp.sharedData.put(port,false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                output = null;
                Logger.info(" get outputstream  is FileNotFoundException");
            }

        } else {
            uploadTarget = null;
            output = null;
        }
    }

    @Override
    public void writeChunk(PacketConnection conn,int port, int proxySocket, byte[] data,
            int action) throws IOException {

        // Chunks are dropped when no output was opened.
        if (output == null) {
            return;
        }

        // 9: the upload was cancelled, drop the partial file
    	if(action == 9){
            output.close();
            // The port's entry is removed only when its flag is true.
            if(port != -1 && MydroidApp.sharedData.keySet().contains(port)) {
                final boolean cancel = (Boolean)MydroidApp.sharedData.get(port);
                if(cancel){
                    MydroidApp.sharedData.remove(port);
                }
            }
            // The partial file is deleted after its stream is closed.
            if (uploadTarget != null && uploadTarget.exists()) {
                uploadTarget.delete();
            }
        } else if (action == 2) {
            // 2: last chunk of the upload
            if (data.length > 0) {
                // Data arriving with the last marker is written before the file is closed and
                // handed to CommonUtils.handleDownloadedFile.
                output.write(data);
                output.flush();
            }
            output.close();
            CommonUtils.handleDownloadedFile(getContext(),uploadTarget, 1);
        } else if (data.length > 0) {
            output.write(data);
            output.flush();
        }
    }

    @Override
    public void get(PacketConnection conn, int port,int proxySocket,
            Map headers, String uri, Map params)
            throws IOException {
       // The request URI itself is used as the file path.
       serveRequestFile(conn,headers,uri,port,proxySocket);
    }

}
