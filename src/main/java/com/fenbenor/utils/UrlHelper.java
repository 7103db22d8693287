/*
 * Parses, filters and builds URL query strings, and shortens addresses through the public is.gd
 * service. queryString is the parsing entry point that skipParamFromQueryString builds on. The
 * urlEncode overloads turn pairs, a single value or a Bundle into encoded text.
 */
package com.fenbenor.utils;

import android.os.Bundle;

import com.fenbenor.utils.log.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UrlHelper {

    /**
     * Parses the query parameters of the given page address
     * @param currentPage page address or query string
     * @return list of query parameters
     */
    public static List<NameValuePair> queryString(String currentPage) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // A null or blank input gives an empty list, not null.
        if (ObjectHelper.isEmpty(currentPage)) {
            return params;
        }

        try {
            // A bare query such as "a=1&b=2" becomes "?a=1&b=2", so the URI sees it as a query
            // rather than a path.
            if (!currentPage.contains("?")) {

                currentPage = "?" + currentPage;
            }

            // The text is passed through EncodeHelper.htmlDecode before the URI is built.
            URI uri = new URI(EncodeHelper.htmlDecode(currentPage));

            params = URLEncodedUtils.parse(uri, "UTF-8");
            for(NameValuePair p : params ) {
                Log.v(p.getName() + ": " + p.getValue());
            }
        } catch (Exception e) {
            Log.v("Error", e);
        }

        return params;
    }

    public static String skipParamFromQueryString(String currentPage, String searchParamName) {
        List<NameValuePair> queryParams = UrlHelper.queryString(currentPage);

        // With no name or no parameters the input comes back unchanged, path included.
        if (ObjectHelper.isEmpty(searchParamName) || ObjectHelper.isEmpty(queryParams)) {
            return currentPage;
        }

        List<BasicNameValuePair> keptParams = new ArrayList<BasicNameValuePair>();

        for (NameValuePair param : queryParams) {
            if (!param.getName().equals(searchParamName)) {
                keptParams.add((BasicNameValuePair)param);
            }
        }

        // Only the encoded query is returned, with no path or "?": "page?a=1&b=2" without "a"
        // gives "b=2".
        currentPage = UrlHelper.urlEncode(keptParams);

        return currentPage;
    }

    public static String urlEncode(List<BasicNameValuePair> params) {
        return URLEncodedUtils.format(params, "utf-8");
    }

    public static String urlEncode(String param) {
        String encodedParams = null;
        try {
            // URLEncoder encodes a space as "+"; null comes back only if the encoding is
            // unsupported.
            encodedParams = URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedParams;
    }

    public static String urlEncode(Bundle param) {
        return urlEncode(paramsToList(param));
    }

    /**
     * A null Bundle gives null rather than an empty list.
     */
    private static List<BasicNameValuePair> paramsToList(Bundle parameters) {
        if (parameters == null) {
            return null;
        }

        ArrayList<BasicNameValuePair> formparams = new ArrayList<BasicNameValuePair>();
        for (String key : parameters.keySet()) {
            Object val = parameters.get(key);
            if (val != null) {
                String strVal = val.toString();
                // Null values and values that are blank after trim are skipped, e.g. "  ". Any
                // other value is stored through toString without trimming, so 5 becomes "5".
                if (ObjectHelper.isNotEmpty(strVal.trim())) {
                    formparams.add(new BasicNameValuePair(key, strVal));
                }
            }
        }

        return formparams;
    }

    /**
     * Shortens the given address with the is.gd service
     * @param longUrl address to shorten
     * @return shortened address, or an empty string on failure
     */
    public static String getShortenUrl(String longUrl) {
        // The request blocks on the network, so it must run off the Android UI thread.
        String url = "http://is.gd/create.php?format=simple&url=" + urlEncode(longUrl);
        String responseString = "";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream stream = entity.getContent();
                responseString = FormatHelper.convertStreamToString(stream);
                stream.close();
            }
        } catch (Exception e) {
        } finally {
            // The client is shut down on every path, so each call uses a new connection.
            httpClient.getConnectionManager().shutdown();
        }

        return responseString;
    }


}
