package com.jalteno.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Posts a multipart/form-data request. The constructor opens the connection, each add call writes
 * one part, and finish ends the body and reads the reply. Like httputils, it blocks, sends the
 * AUTHORIZATION header as given (callers pass the raw credentials, with no "Basic ") and follows no
 * redirects.
 */
public class MultipartUtility {

    private static final String CRLF = "\r\n";

    private final String boundary = "----jalteno" + UUID.randomUUID().toString().replace("-", "");
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final String charset;

    public MultipartUtility(String url, String charset, String auth) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("AUTHORIZATION", auth);
        outputStream = connection.getOutputStream();
    }

    /**
     * Writes a text field. Header and value are encoded in the charset given to the constructor.
     */
    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF
                + value + CRLF);
    }

    /**
     * Writes the file's bytes as they are, under its own name, with a type guessed from that name.
     */
    public void addFilePart(String fieldName, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + CRLF
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        write(CRLF);
    }

    /**
     * Closes the body and returns the reply's lines. Callers read the list's toString, so a reply of
     * one JSON line x comes back as the array [x]. Any status other than 200 throws an IOException
     * carrying the error body.
     */
    public List<String> finish() throws IOException {
        write("--" + boundary + "--" + CRLF);
        outputStream.close();

        int status = connection.getResponseCode();
        InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        List<String> lines = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                body.append(line);
            }
            reader.close();
        }
        connection.disconnect();
        if (status != 200) {
            throw new IOException("HTTP " + status + ": " + body);
        }
        return lines;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
