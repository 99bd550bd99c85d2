/*
 * Sends a multipart/form-data POST over one HttpURLConnection, keeping the connection and its
 * output stream in fields between calls. The calls must come in order: connectForMultipart opens
 * both, addFilePart writes one part per file, finishMultipart writes the closing delimiter and
 * closes the stream, and getResponse reads the body and disconnects. A later step called first
 * hits a null con or out and throws NullPointerException.
 */
package com.ixvabex.uprops.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data 的 POST 请求（头像上传）
 */
public class HttpClient {
    private static final String LINE_END = "\r\n";

    private final String url;
    /**
     * Fixed per instance from the creation time in milliseconds; the same string must appear in
     * the Content-Type header and in every part delimiter, or the server cannot split the body.
     */
    private final String boundary = "----uprops" + System.currentTimeMillis();
    private HttpURLConnection con;
    private OutputStream out;

    public HttpClient(String url) {
        this.url = url;
    }

    /**
     * Opens the POST; the map's non-null values go as request headers, like the token of every
     * other call.
     */
    public void connectForMultipart(Map<String, String> map) throws IOException {
        con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getValue() != null)
                    con.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        con.connect();
        // The output stream is opened here, so any body bytes can only be written after this call.
        out = con.getOutputStream();
    }

    public void addFilePart(String fieldName, String fileName, byte[] data) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
        write("Content-Type: application/octet-stream" + LINE_END + LINE_END);
        out.write(data);
        write(LINE_END);
    }

    public void finishMultipart() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        out.close();
    }

    public String getResponse() throws IOException {
        // Status 400 or above reads the error stream instead, which may be null; the is != null
        // check then yields an empty string rather than throwing.
        InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (is != null && (n = is.read(buf)) > 0)
            bos.write(buf, 0, n);
        con.disconnect();
        return new String(bos.toByteArray(), "UTF-8");
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }
}
