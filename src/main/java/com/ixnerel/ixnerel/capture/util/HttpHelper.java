/*
 * Sends form-style POST requests over HttpURLConnection and builds URL-encoded query strings.
 * postRequest swallows every exception and always disconnects. It returns only the first response
 * line, or the initial empty string when anything fails.
 */
package com.ixnerel.ixnerel.capture.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.ixnerel.ixnerel.logging.Logger;

public class HttpHelper {

    private static final String logTag = "DBG_"+HttpHelper.class.getName();

    /**
     * Sends a POST request and returns the first line of the response, or an empty string on failure.
     */
    public static String postRequest (String urlString, String urlParameters, Map<String,String> props){
        HttpURLConnection connection = null;
        BufferedReader rd = null;
        String line = "";
        try {

            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");

            if (props!=null) {
                for (String key : props.keySet()) {
                    connection.setRequestProperty(key, props.get(key));
                }
            }

            connection.setDoOutput(true);
            // The body is written with the platform's default charset and no Content-Type unless
            // props supplies one.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(urlParameters);
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            // A 4xx response is only logged here; getInputStream then throws for error codes,
            // which the catch absorbs, so the empty string is returned.
            if (responseCode>=400 && responseCode<=499) {
                Logger.error(logTag, "Response: " + responseCode + " - " + connection.getResponseMessage());
            }

            rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // If the body is empty, readLine returns null, and null is what the method returns.
            line = rd.readLine();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(rd != null) {
                try {
                    rd.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return line;
    }

    /**
     * Joins the entries as key=value pairs with '&' in the map's iteration order, encoding only
     * the values. For example, {q: "x y"} gives "q=x+y".
     */
    public static String buildQuery (Map<String,String> params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            String value = null;
            try{
                value = URLEncoder.encode(params.get(key),"UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (sb.length()>0) sb.append("&");
            sb.append(key+"="+value);
        }
        return sb.toString();
    }

}
