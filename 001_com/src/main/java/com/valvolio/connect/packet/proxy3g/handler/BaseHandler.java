/*
 * Sends HTTP-style responses over a PacketConnection as a sequence of packets. A header packet,
 * built by toPacket from a JSON object of status and headers, comes first. Body packets follow,
 * and the body's last packet is marked with action 2, earlier ones with action 0. sendText,
 * sendFile, sendFileRange and sendJsonResponse all follow this pattern, streaming through
 * pipeStreamChunks, pipeStream or a RandomAccessFile loop. Long transfers poll
 * MydroidApp.sharedData, keyed by port, and stop when that port's entry is true, removing it. GET,
 * PUT, POST, HEAD, OPTIONS and DELETE answer 501 unless a subclass overrides them.
 */
package com.valvolio.connect.packet.proxy3g.handler;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.connect.packet.Packet;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.util.FileUtils;
import com.valvolio.wps.MydroidApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Map;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHandler implements RequestHandler
{
    private HandlerRegistry registry;
    private Context context;

    public BaseHandler(Context context,HandlerRegistry registry)
    {
        this.registry = registry;
        this.context = context;
    }

    public Context getContext()
    {
        return this.context;
    }

    /**
     * Serializes the JSON to bytes and wraps them in one packet whose length field is the byte
     * count; the header packets sent by the methods below are built here.
     */
    public Packet toPacket(int port,int socket,JSONObject json){
        final byte[] data = json.toString().getBytes();
        final Packet packet = new Packet(port,socket,data.length,1,0,0);
        packet.setData(data);
        return packet;
    }

    public void
    options(PacketConnection conn, int port, int proxySocket,
            Map headers, String uri, Map params)
            throws IOException {
        
        // Plain-text 501 reply through sendText, used for any method a subclass leaves alone.
        sendText(conn,"OPTIONS Method not implemented - Contact administrat", port, proxySocket,
                "text/plain", 501);
    }

    public void
    head(PacketConnection conn, int port, int proxySocket, Map headers,
            String uri, Map params) throws IOException {
        sendText(conn,"HEAD Method not implemented - Contact administrat", port, proxySocket,
                "text/plain", 501);
    }

    public void
    delete(PacketConnection conn, int port, int proxySocket,
            Map headers, String uri, Map params) throws IOException {
        sendText(conn,"DELETE Method not implemented - Contact administrat", port, proxySocket,
                "text/plain", 501);
    }

    @Override
    public void post(PacketConnection conn, int port, int proxySocket)
            throws IOException {
        sendText(conn,"POST Method not implemented - Contact administrat", port, proxySocket,"text/plain", 501);
    }

    /**
     * Does nothing here; FileUploadHandler overrides it, together with writeChunk and post, to
     * store an uploaded file.
     */
    @Override
    public void prepareUpload(PacketConnection conn, int port, int proxySocket,
            Map headers, String uri, Map params) {

    }

    public void writeChunk(PacketConnection conn, int port, int proxySocket,
            byte[] data,int action)
            throws IOException {


    }

    public void sendFile(PacketConnection conn, int port, int proxySocket,
                         File file, int chunkSize) throws IOException
    {
        // A missing file gets a 404 before any header packet goes out, so the client sees only one
        // response.
        if (!file.exists()) {
            sendNotFound(conn, port, proxySocket);
            return;
        }
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        final ResponseHeaders headers = new ResponseHeaders();
        // Content-Length is the whole file size because this path ignores Range; pipeStream then
        // sends the body and marks its last packet final.
        headers.put("Content-Type", FileUtils.getMimeType(file)).put("Content-Length", file.length());
        headers.put("status", 200);
        conn.send(toPacket(port, proxySocket, headers.toJson()));
        pipeStream(conn, in, port, proxySocket, chunkSize);
        in.close();
    }

    public void sendFileRange(PacketConnection conn, int port, int proxySocket,
                              File file, Map headers, int chunkSize) throws IOException
    {
        sendFileRange(conn, port, proxySocket, file, headers, chunkSize, new ResponseHeaders());
    }

    /**
     * Serves the whole file, or the part named by a Range header. With a 1000-byte file,
     * "bytes=-100" gives start 900 and end 1000, "bytes=500-" gives 500 to 1000, and "bytes=0-99"
     * gives 0 to 100. Any range adds Content-Range and status 206 to responseHeaders, which may
     * arrive already carrying a Content-Type.
     */
    public void sendFileRange(PacketConnection conn, int port, int proxySocket,
                              File file, Map headers, int chunkSize,
                              ResponseHeaders responseHeaders) throws IOException
    {
        long length = file.length();
        long start = 0L;
        // exclusive end of the bytes to send
        long end;
        if (headers.containsKey("range")) {
            String range = (String) headers.get("range");
            if (range.startsWith("bytes=")) {
                range = range.substring("bytes=".length(), range.length());
            }
            int rangeLength = range.length();
            if (range.startsWith("-")) {
                // suffix range: the last n bytes
                long suffixLength = Long.valueOf(range.substring(1, rangeLength));
                // Asking for more trailing bytes than the file holds is rejected with 416 before
                // any header packet is sent.
                if (suffixLength > length) {
                    sendText(conn, "Invalid Range Parameter", port, proxySocket, "text/plain", 416);
                    return;
                }
                start = length - suffixLength;
                end = length;
            } else if (range.charAt(range.length() - 1) == '-') {
                // Drops the trailing '-' so only the start number is parsed.
                rangeLength--;
                start = Long.valueOf(range.substring(0, rangeLength));
                // A start equal to length passes this check and yields an empty body with
                // Content-Length 0.
                if (start > length) {
                    sendText(conn, "Invalid Range Parameter", port, proxySocket, "text/plain", 416);
                    return;
                }
                end = length;
            } else {
                String[] parts = range.split("-");
                start = Integer.valueOf(parts[0]).intValue();
                // The header's end is inclusive, so 1 is added to make end exclusive: "0-99"
                // becomes start 0, end 100.
                end = Integer.valueOf(parts[1]).intValue() + 1L;
                if (start > length || end > length) {
                    sendText(conn, "Invalid Range Parameter", port, proxySocket, "text/plain", 416);
                    return;
                }
            }
            // Printed back as inclusive: end 100 on a 1000-byte file gives "bytes 0-99/1000".
            responseHeaders.put("Content-Range", "bytes " + start + "-" + (end - 1L) + "/" + length);
            responseHeaders.put("status", 206);
        } else {
            end = length;
        }
        RandomAccessFile raf;
        // The file is opened before any header is sent, so a failure here can still answer with a
        // plain 404.
        try {
            raf = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            sendText(conn, "File Not Found", port, proxySocket, "text/plain", 404);
            return;
        }
        // Keeps a Content-Type supplied by the caller and only sets the length of the selected
        // range.
        if (responseHeaders.has("Content-Type")) {
            responseHeaders.setContentLength(end - start);
        } else {
            responseHeaders.put("Content-Type", FileUtils.getMimeType(file)).put("Content-Length", end - start);
        }
        conn.send(toPacket(port, proxySocket, responseHeaders.toJson()));
        byte[] buff = new byte[chunkSize];
        raf.seek(start);
        while (true) {
            // While more than one chunk remains, full buffers go out as middle packets. Trace with
            // chunkSize 1024, start 0 and end 2500: two passes send 1024 bytes each, leaving start
            // at 2048 for the final branch.
            if (chunkSize + start < end) {
                // Cancellation is checked only here, before each full chunk. Port -1 is never
                // checked, and a port with no entry in sharedData counts as not cancelled.
                if (port == -1 || !MydroidApp.sharedData.keySet().contains(port)
                        || !(Boolean) MydroidApp.sharedData.get(port)) {
                    int read = raf.read(buff);
                    final Packet packet = new Packet(port, proxySocket, read, 0, 1, 1);
                    packet.setDataWithLength(buff, read);
                    conn.send(packet);
                    // start advances by the count actually read, not by chunkSize.
                    start += read;
                    continue;
                }
                // the transfer was cancelled
                MydroidApp.sharedData.remove(Integer.valueOf(port));
                raf.close();
                Logger.debug("cancle ok +++++++++++++++++++++++++++");
            } else {
                // Reads at most end - start bytes so the body never passes the range end; in the
                // trace this reads the remaining 452 bytes.
                int read = raf.read(buff, 0, (int) (end - start));
                final Packet packet = new Packet(port, proxySocket, read, 2, 1, 1);
                packet.setDataWithLength(buff, read);
                start += read;
                // A short read leaves bytes still to send, so this packet goes out as a middle one
                // (action 0) and the loop reads again.
                if (start < end) {
                    packet.setAction(0);
                    conn.send(packet);
                    continue;
                }
                // Only the packet that reaches end is sent as built, closing the response.
                conn.send(packet);
            }
            raf.close();
            break;
        }
    }

    /**
     * Does nothing in the base class.
     */
    public void connect(PacketConnection conn, int port, int proxySocket,
                        Map headers, String uri, Map params) {

    }

    /**
     * Sends a stream as body packets, holding each packet back by one read so the last data packet
     * can be marked action 2 once end of stream is seen. Trace with 1500 bytes and chunkSize 1024:
     * read 1024 (nothing sent), read 476 (send the 1024-byte packet), read -1 (mark the 476-byte
     * packet final and send it).
     */
    public void pipeStream(PacketConnection conn,InputStream in,
                           int port, int proxySocket,int chunkSize) throws IOException
    {

        byte[] buff = new byte[chunkSize];

        Packet chunked  = null;
        // stops when the transfer for this port is flagged as cancelled
        while(port == -1 || !MydroidApp.sharedData.keySet().contains(port)
                || !(Boolean)MydroidApp.sharedData.get(port)) {
            int read = in.read(buff);
            // At end of stream the held packet becomes the final one; if nothing was held, because
            // the stream was empty, a zero-length final packet is made so the client still
            // receives an end marker.
            if(read == -1 && chunked !=null){
                chunked.setAction(2);
            } else if(read == -1){
                chunked = new Packet(port,proxySocket,0,2,1,1);
            }
            if(chunked != null){
                conn.send(chunked);
            }
            if(read == -1){
                return;
            }
            // The packet for this read is held until the next pass decides whether it is the last.
            chunked  = new Packet(port,proxySocket,read,0,1,1);
            chunked.setDataWithLength(buff,read);
        }
        // Reached only when the port's flag is true: the held packet is dropped, no final packet
        // is sent, and the entry is removed.
        MydroidApp.sharedData.remove(Integer.valueOf(port));
        Logger.debug("cancle ok +++++++++++++++++++++++++++");

    }

    /**
     * Sends up to size bytes from in, passing status and flags into each packet unchanged. The
     * packet that brings the running total to size is marked action 2, and the loop stops there.
     * Example with size 600 and chunkSize 256: packets of 256, 256 and 88 bytes, the last one
     * final. If the stream ends before size bytes, no packet is marked final; an empty stream
     * sends nothing.
     */
    public void pipeStreamChunks(PacketConnection conn,InputStream in,
                                 int size, int port, int proxySocket,
                                 int chunkSize,int status,int flags)
            throws IOException
    {

        byte[] buff = new byte[chunkSize];
        int total = 0;
        int read = 0;
        while((read = in.read(buff)) > 0) {
            total += read;
            boolean end = (total >= size);
            if(read > 0){
                    final Packet packet = new Packet(port, proxySocket, read,0,
                                                     status,flags);
                    packet.setDataWithLength(buff,read);
                    if(end){
                        packet.setAction(2);
                    }
                    conn.send(packet);
                    if(end) break;

            }
        }
    }

    /**
     * json becomes the body of a 200 text/json response through sendText.
     */
    public void sendJson(PacketConnection out,JSONObject json,int port,
                         int proxySocket)
            throws IOException
    {
        sendText(out,json.toString(),port,proxySocket);
    }

    public void sendJsonStream(PacketConnection out,int port,int proxySocket,
                               JSONObject json,InputStream in,
                               int chunkSize) throws IOException
    {

        sendPacketStream(out,port,proxySocket,toPacket(port,proxySocket,json),
                in,chunkSize);
    }

    public void sendJsonStream(PacketConnection out,int port,int proxySocket,
            JSONObject json,InputStream in,int size,
            int chunkSize)
            throws IOException
    {

        sendPacketStream(out,port,toPacket(port,proxySocket,json),
            in,size,chunkSize);
    }

    public void sendPacketStream(PacketConnection out,int port,int proxySocket,
                                 Packet packet,InputStream in,int chunkSize)
            throws IOException
    {
        // The prepared packet goes out before the streamed body.
        out.send(packet);
        pipeStream(out, in, port, proxySocket, chunkSize);
    }

    public void sendPacketStream(PacketConnection out,int port,Packet packet,
                                     InputStream in,int size, int chunkSize)         throws IOException
    {
        out.send(packet);
        pipeStream(out, in, port, packet.getType(), chunkSize);
    }

    public void sendText(PacketConnection conn,String text,int port,
                         int proxySocket)
            throws IOException
    {
        // Default text response: status 200 with type text/json.
        sendText(conn,text,port,proxySocket,"text/json",200);
    }

    public void sendText(PacketConnection conn,String text,int port,int proxySocket,
            String type,int responseCode)
            throws IOException
    {
       // Content-Length counts encoded bytes, not characters, so it matches what pipeStreamChunks
       // sends.
       final byte[] data = text.getBytes();
       final Packet packet =
            toPacket(port,proxySocket,new ResponseHeaders().put("status",responseCode)
                                   .put("Content-Length",data.length)
                                   .put("Content-Type",type).toJson());
       conn.send(packet);
       // size equals data.length, so the packet that ends the text is marked final; an empty text
       // sends the header packet alone.
       pipeStreamChunks(conn,new ByteArrayInputStream(data),data.length,
                    port,proxySocket,256,1,0);
    }

    public void sendJsonResponse(JSONObject json,PacketConnection conn,int port,
                                 int proxySocket)
            throws IOException
    {
        // Builds 200 text/json headers from the byte length of json, then streams those bytes as
        // the body in 1024-byte packets through the second sendJsonStream overload.
        byte[] data = json.toString().getBytes();
        sendJsonStream(conn,port,proxySocket,
            new ResponseHeaders().put("status",200)
                               .put("Content-Length",data.length)
                               .put("Content-Type","text/json").toJson(),
                    new ByteArrayInputStream(data),data.length,1024);
    }

    public void sendJsonPacket(PacketConnection conn,JSONObject json,int port,
                               int proxySocket)
            throws IOException
    {
        // Headers-only reply: json itself is the single packet, and sendFinal marks it as the
        // last.
        sendFinal(conn,toPacket(port,proxySocket,json));
    }


    /**
     * Marking the packet action 2 lets a single packet make up a whole response.
     */
    public void sendFinal(PacketConnection out,Packet data) throws IOException {
        data.setAction(2);
        out.send(data);
    }      

    public void sendRedirect(PacketConnection out, int port, int proxySocket,
                             String newUri) throws IOException {
        // Defaults to status 301.
        sendRedirect(out,port,proxySocket,newUri,301);
    }

    public void sendRedirect(PacketConnection out, int port, int proxySocket,
                             String newUri,int responseCode) throws IOException {
        // Starts from the default headers (keep-alive, Accept-Ranges, Date) and replaces the
        // status; no body or Content-Length is sent.
        final ResponseHeaders headers = new ResponseHeaders();
        headers.setStatus(responseCode);
        headers.put("Location", newUri);
        sendJsonPacket(out, headers.toJson(), port, proxySocket);
    }



    public void sendException(PacketConnection conn,int port,int proxySocket,
                              Exception e) throws IOException {
        // The body holds the message, then one "file : method : line" row per stack frame; a null
        // localized message is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("Error Code: 500 - Internal Server Error\r\n" +
                   "Server message:\r\n"+e.getLocalizedMessage());
        StackTraceElement[] elements = e.getStackTrace();
        if(elements !=null && elements.length > 0){
            for(StackTraceElement el : elements){
                sb.append(el.getFileName() + " : "
                           + el.getMethodName() +" : "
                           + el.getLineNumber() + "\r\n");
            }
        }
        sendText(conn,sb.toString(),port,proxySocket,"text/plain",500);
    }

    public void sendNotFound(PacketConnection conn,int port,int proxySocket)
            throws IOException
    {
        sendText(conn,"Error Code: 404 - File NOT Found",port,proxySocket,
                "text/plain",404);
    }

    public void sendServerError(PacketConnection conn,int port,int proxySocket)
            throws IOException
    {
        sendText(conn,"Error Code: 500 - Internal Server Error",port,proxySocket,
                "text/plain",500);
    }

    public void sendForbidden(PacketConnection conn,int port,int proxySocket)
            throws IOException
    {
        sendText(conn,"Error Code: 403 - Forbidden Access",port,proxySocket,
                "text/plain",403);
    }

    public void sendHtml(PacketConnection conn,String text,int port,
                         int proxySocket)
            throws IOException
    {
        sendText(conn,text,port,proxySocket,"text/html",200);
    }


    /**
     * Chainable builder around a JSONObject of header names to values, where status is stored as
     * an ordinary key beside the real headers. The constructor fills in keep-alive, Accept-Ranges
     * bytes, the current Date in HTTP date format and status 200, so callers only add or override
     * keys.
     */
    public class ResponseHeaders
    {

            protected JSONObject headers = new JSONObject();

            public ResponseHeaders()
            {
                put("Connection","keep-alive");
                put("Accept-Ranges","bytes");
                put("Date",DateUtils.formatDate(new Date()));
                put("status",200);
            }

            public ResponseHeaders setStatus(int status)
            {
                return put("status",status);
            }


            public ResponseHeaders setContentLength(long length)
            {
                return put("Content-Length",length);
            }

            /**
             * Each put returns this for chaining, but returns null instead when JSONObject throws.
             */
            public ResponseHeaders put(String name,int value)
            {
                try {
                    headers.put(name,value);
                } catch (JSONException e) {
                    return null;
                }
                return this;
            }

            public ResponseHeaders put(String name,long value)
            {
                try {
                    headers.put(name,value);
                } catch (JSONException e) {
                    return null;
                }
                return this;
            }

            public ResponseHeaders put(String name,String value)
            {
                try {
                    headers.put(name,value);
                } catch (JSONException e) {
                    return null;
                }
                return this;
            }

            /**
             * Returns the live JSONObject rather than a copy, so later puts on this builder change
             * what the caller holds.
             */
            public JSONObject toJson(){
                return headers;
            }

            public boolean has(String name){
                boolean has = true;
                try {
                    // JSONObject.get throws for a missing name, and the catch turns that absence
                    // into false.
                    headers.get(name);
                } catch (JSONException e) {
                    has = false;
                }
                return has;
            }

            public ResponseHeaders setContentType(String contentType)
            {
                return put("Content-Type",contentType);
            }

            @Override
            public String toString(){
                return toJson().toString();
            }
    }

	@Override
	public void get(PacketConnection conn, int port, int proxySocket,
			Map headers, String uri, Map params) throws IOException {
		 // Unless overridden, GET also answers 501.
		 sendText(conn,"GET Method not implemented - Contact administrat", port, proxySocket,
	                "text/plain", 501);
		
	}

	@Override
	public void receiveBody(PacketConnection conn, int port, int proxySocket,
			byte[] data, int cloudAction) {
		
	}

	@Override
	public void put(PacketConnection conn, int port, int proxySocket)
			throws IOException {
		 sendText(conn,"PUT Method not implemented - Contact administrat", port, proxySocket,
	                "text/plain", 501);
		
	}  

}
