/*
 * Blocking HTTP helpers built on HttpURLConnection. Two variants send an optional JSON body and
 * return the response text, one streams a file into app storage, and one reports connectivity.
 * Each request opens its own connection, so the methods share no state. The JSON senders treat any
 * status other than 200 as failure and throw NetworkErrorException carrying the server's error
 * text. Because these calls do network I/O on the calling thread, Android requires them to run off
 * the main thread.
 */
package com.jalteno.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class httputils {


    /**
     * Sends json as the request body only when it is non-empty, so an empty string makes a request
     * with no body. A null json throws NullPointerException at isEmpty.
     */
    public static String HttpAction2(String url, String json, String method, String autorization) throws Exception
    {
        // create connection
        HttpURLConnection urlConnection = (HttpURLConnection)
                (new URL(url).openConnection());
        // Redirects are not followed, so a 3xx reply reaches the status check below and is thrown
        // as an error.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("Content-Type", "Application/json; charset=UTF-8");
        // The authorization header is added only when a value is given.
        if(autorization != null) urlConnection.setRequestProperty("AUTHORIZATION", autorization );
        urlConnection.setUseCaches(false);
        if(!json.isEmpty()) {
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // send the json as body of the request
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(json.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        }
        // Get Response
        int status = urlConnection.getResponseCode();
        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader br;

        // Only exactly 200 counts as success, so 201 or 204 also end in NetworkErrorException. A
        // missing error stream leaves the exception message empty.
        if(status != 200) {

            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream != null) {
                br = new BufferedReader(new InputStreamReader(errorStream));
                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }

            throw new NetworkErrorException(sb.toString());


        }else {

            InputStream inputStream = urlConnection.getInputStream();
            // The reader uses the platform default charset, not the UTF-8 used to encode the
            // request body.
            br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();

        }






    }

    /**
     * Follows the same request flow as HttpAction2, but the body is a JSONObject, and a null
     * object rather than an empty string means no body is sent.
     */
    public static String HttpAction(String url, JSONObject json, String method, String autorization) throws Exception
    {
        // create connection
        HttpURLConnection urlConnection = (HttpURLConnection)
                (new URL(url).openConnection());
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("Content-Type", "Application/json; charset=UTF-8");
        if(autorization != null) urlConnection.setRequestProperty("AUTHORIZATION", autorization );
        urlConnection.setUseCaches(false);
        if(json != null) {
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // send the json as body of the request
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(json.toString().getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        }
        // Get Response
        int status = urlConnection.getResponseCode();
        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader br;

        if(status != 200) {

            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream != null) {
                br = new BufferedReader(new InputStreamReader(errorStream));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }

            throw new NetworkErrorException(sb.toString());


        }else {

            InputStream inputStream = urlConnection.getInputStream();
            br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();

        }






    }

    /**
     * Saves the GET response under the given name in the app's internal files directory,
     * overwriting any existing file, and returns its absolute path.
     */
    public static String downloadFile(Context context, String fileurl, String filename,
                                      String autorization)
            throws Exception {

        File file = new File(context.getFilesDir(), filename);

        URL url = new URL(fileurl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty ("Authorization", autorization);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();
        int responseCode = urlConnection.getResponseCode();
        // Any status other than 200 throws before the target file is opened, so a failed request
        // leaves an earlier file of that name untouched.
        if(responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception("Server returned HTTP " + responseCode + ": " + urlConnection.getResponseMessage());
        }

        // download the file
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream(urlConnection.getInputStream());
            output = new FileOutputStream(file);

            // Copies in 4096-byte chunks and writes only the count read each time, so a short
            // final chunk is not padded.
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            // Nested finally blocks close the output, then the input, then disconnect, and each
            // step runs even if an earlier close throws.
            try {
                if (output != null) output.close();
            } finally {
                try {
                    if (input != null) input.close();
                } finally {
                    urlConnection.disconnect();
                }
            }
        }

        return file.getAbsolutePath();


    }

    /**
     * Returns true only when an active network exists and reports itself connected. No active
     * network gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static String getdata(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection =
                (HttpURLConnection)(new URL(url).openConnection());
        // For an error status getInputStream throws IOException, so only a successful body is
        // returned, with its lines joined without breaks.
        urlConnection.getResponseCode();
        InputStream content = urlConnection.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(content));
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }
}
