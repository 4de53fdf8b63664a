/*
 * Plain HTTP GET helpers on HttpURLConnection: doGet blocks and returns the body as a UTF-8 string
 * or null, and doGetAsyn runs doGet on a new thread and hands the result to the callback on that
 * same thread. A caller of doGetAsyn must switch to the UI thread itself before touching views.
 */
package com.wellelor.parameter.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final int TIMEOUT_MILLIS = 5000;

    public interface CallBack {
        /**
         * @param result 应答的内容，请求失败时为null
         */
        void onRequestComplete(String result);
    }

    /**
     * 在后台线程中发送GET请求，结果在该线程中回调
     */
    public static void doGetAsyn(final String urlStr, final CallBack callBack) {
        // An unnamed Thread gets the default name Thread-N; with a null callBack the request still
        // runs and its result is dropped.
        new Thread() {
            public void run() {
                String result = doGet(urlStr);
                if (callBack != null) {
                    callBack.onRequestComplete(result);
                }
            }
        }.start();
    }

    /**
     * 应答码不是200或者连接失败时返回null
     */
    public static String doGet(String urlStr) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("GET");
            // Any status other than 200, such as 204 or 404, yields null without reading the body;
            // the finally block still disconnects.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            // Decodes as UTF-8 whatever charset the server declares.
            return baos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
