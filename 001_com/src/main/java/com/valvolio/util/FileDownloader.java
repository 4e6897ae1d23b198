/*
 * Downloads a URL into a local file in two ways. downloadRange uses the Apache HTTP client and can
 * continue an existing file with a Range request. It unpacks gzip bodies, reports percentage
 * progress to a DownloadListener and returns the bytes written in that call. downloadFile uses
 * URLConnection, overwrites the destination, and reports success only when the saved size equals
 * the announced length.
 */
package com.valvolio.util;

import com.valvolio.GFile.FileOutput;
import com.valvolio.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileDownloader {

    /**
     * onProgress gets a percentage after each written chunk. onFinished is called once after the
     * streams close, unless an exception left downloadRange first.
     */
    public interface DownloadListener {
        void onProgress(int value);

        void onFinished();
    }

    /**
     * 下载文件，当从断点处继续下载
     *
     * @param srcUrl
     * @param saveFile
     * @param append
     * @param listener
     * @return 下载的文件的长度
     */
    public static long downloadRange(String srcUrl, File saveFile,
                                     boolean append, DownloadListener listener) throws IOException {
        // Without append, an existing file is deleted so the download starts from byte zero.
        if (!append && (true == saveFile.exists()) && (true == saveFile.isFile())) {
            saveFile.delete();
        }

        int resume = 0;
        FileInputStream in = null;
        if (append && saveFile.exists()) {
            try {
                in = new FileInputStream(saveFile);
                // The count that available() reports for the existing file becomes the offset the
                // request resumes from.
                resume = in.available();
            } catch (IOException e) {
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        HttpGet get = new HttpGet(srcUrl);
        if (resume > 0) {
            // Requests everything from the resume offset on, for example "bytes=5000-" for a
            // 5000-byte partial file. A 200 reply instead of 206 still passes the status check
            // below.
            get.addHeader("RANGE", "bytes=" + resume + "-");
        }

        BasicHttpParams httpParams = new BasicHttpParams();
        // Connecting may take up to 10 seconds, and each read may stall for up to 40 seconds,
        // before the client gives up.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 40 * 1000);

        HttpClient client = new DefaultHttpClient(httpParams);

        InputStream is = null;
        FileOutput output = null;
        long length = -1;
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (200 == status || 206 == status) {
                is = response.getEntity().getContent();

                // For a 206 reply this is the length of the remaining part, so progress covers
                // only the bytes fetched in this call.
                long needSize = response.getEntity().getContentLength();
                Logger.info("need size " + needSize);


                // -1 marks that no chunk has been read yet. With a reply of 1000000 bytes, 250000
                // bytes read give progress 25.
                long hasReaded = -1;
                //判断如果支持压缩，增加解压缩流处理下载
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                output = new FileOutput(saveFile, append);
                byte buffer[] = new byte[8192];
                do {
                    int numread = is.read(buffer);
                    if (numread <= 0) {
                        break;
                    }
                    // 写入文件
                    output.write(buffer, 0, numread);
                    output.flush();
                    if (-1 == hasReaded) {
                        hasReaded = numread;
                    } else {
                        hasReaded += numread;
                    }
                    if (null != listener) {
                        int value = (int) ((hasReaded * 100) / needSize);
                        listener.onProgress(value);
                    }
                } while (true);

                // A status other than 200 or 206 leaves length at -1. A 2xx reply with an empty
                // body gives 0.
                length = hasReaded >= 0 ? hasReaded : 0;
            }
        } finally {
            if (null != output) {
                output.close();
            }
            if (is != null) {
                is.close();
            }
        }
        if (null != listener) {
            listener.onFinished();
        }

        return length;
    }


    public static boolean downloadFile(String downloadUrl, File dest) {
        InputStream inputStream = null;
        FileOutputStream mFileOutputStream = null;
        File outputFile = null;
        long fileSize = 0;
        Logger.debug("download url " + downloadUrl);
        try {
            URL u = new URL(downloadUrl);
            URLConnection conn = u.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
            fileSize = conn.getContentLength();
            Logger.debug("url file size is " + fileSize);
            // An unknown (-1) or zero length returns false before the destination is opened.
            if (fileSize <= 0) {
                return false;
            }
            outputFile = dest;
            mFileOutputStream = new FileOutputStream(outputFile);
            byte buf[] = new byte[1024];
            int numRead;
            int totalCount = 0;
            while ((numRead = inputStream.read(buf)) != -1) {
                mFileOutputStream.write(buf, 0, numRead);
                totalCount += numRead;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("download file e " + e.toString());
            return false;
        } finally {
            if (inputStream != null || mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                    inputStream.close();
                } catch (Exception e) {

                }

            }
        }
        boolean success = false;
        // A short transfer leaves a file whose length differs from fileSize, so the method returns
        // false.
        if (outputFile != null && outputFile.exists()
                && outputFile.length() == fileSize) {
            success = true;
            Logger.debug("doenload ok " + outputFile.getPath() + " file size " + outputFile.length());
        }
        return success;
    }


}
