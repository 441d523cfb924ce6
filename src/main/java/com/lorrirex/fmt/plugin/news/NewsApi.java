package com.lorrirex.fmt.plugin.news;

import com.lorrirex.fmt.util.Setting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Static client for the CMS news feed, news.php under the CMS API path. The base URL is built on
 * each call, because Setting loads HOST and API_PATH after this class may be loaded.
 */
public class NewsApi {

    /**
     * Appended straight after API_PATH with no separator, so API_PATH must end with "/".
     */
    private static final String NEWS_SCRIPT = "news.php";

    /**
     * One client shared by every news request.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * GET of the feed; an empty relativeUrl asks for the feed itself. The handler is called on the
     * calling thread's looper.
     */
    public static void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // relativeUrl is appended as is, directly after news.php.
        return Setting.HOST + Setting.API_PATH + NEWS_SCRIPT + relativeUrl;
    }
}
