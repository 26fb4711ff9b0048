/*
 * Performs blocking HTTP calls: GET, form and JSON POSTs, multipart uploads and image downloads.
 * Each call builds a fresh client or connection and releases the client or connection before
 * returning. Several methods send the value of Util.spAccessToken as the Authorization header and
 * write the response status into the static Util.HTTP_STATUS_CODE, which callers read after the
 * call returns; because that field is shared, concurrent calls overwrite each other's value.
 * String overloads either delegate to byte-returning overloads or mirror them, decoding with a
 * caller-chosen charset. Caught exceptions are printed or logged rather than rethrown, so a null
 * or empty result marks failure.
 */
package com.torrerex.hnem.electric.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.loopj.android.http.HttpGet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

    private static final String TAG = "HttpClientUtil";
    /*
     * CHARSET_UTF_8（"UTF-8"）默认字符串编码方式
     */
    public static String CHARSET_UTF_8 = "UTF-8";
    public static String CHARSET_GBK = "GBK";
    /*
     * 请求超时
     */
    public static int CONNECTION_TIMEOUT = 25 * 1000;
    /*
     * 读取超时
     */
    public static int SO_TIMEOUT = 25 * 1000;

    /**
     * Returns the raw body bytes for any status code, not only 200, and returns null when execute
     * or reading the body throws; the status itself is left in Util.HTTP_STATUS_CODE.
     */
    public static byte[] sendGet(String url) {
        byte[] bytes = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // These string keys are the HttpClient parameter names for connect and read timeouts in
        // milliseconds, here 25 * 1000 = 25000 ms each.
        params.setParameter("http.connection.timeout", HttpClientUtil.CONNECTION_TIMEOUT);
        params.setParameter("http.socket.timeout", HttpClientUtil.SO_TIMEOUT);

        HttpGet get = new HttpGet(url);
        // The stored token is sent exactly as held, with no scheme prefix added here.
        get.addHeader("Authorization",Util.spAccessToken);

        try {
            HttpResponse httpResponse = httpClient.execute(get);

            // The shared code is set before the body is read, so it stays updated even if reading
            // the entity then throws.
            Util.HTTP_STATUS_CODE = httpResponse.getStatusLine().getStatusCode();

            Log.d(TAG, "HTTP_STATUS_CODE : " + Util.HTTP_STATUS_CODE + ", url : " + get.getURI());

            bytes = EntityUtils.toByteArray(httpResponse.getEntity());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The client is not reused after this method, so its connections are released here.
            httpClient.getConnectionManager().shutdown();
        }

        return bytes;
    }

    /**
     * get请求
     *
     * @param url     请求的url
     * @param charset 字符串编码方式
     * @return 返回请求字符串
     */
    public static String sendGet(String url, String charset) {
        if (charset == null) {
            charset = HttpClientUtil.CHARSET_UTF_8;
        }

        // Strips surrounding whitespace and every newline inside the URL, e.g. " /a\nb " becomes
        // "/ab"; a null url throws NullPointerException here, outside any try.
        url = url.trim().replace("\n", "");

        String returnString = "";

        // A failed request (null bytes) and an unsupported charset name both leave the empty
        // string, so callers cannot tell them apart from the return value.
        byte[] bytes = sendGet(url);
        if (bytes != null) {
            try {
                returnString = new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "sendGet url : " + url + ", return : " + returnString);
        return returnString;
    }

    /**
     * @param url          请求URL
     * @param pairsList    参数列表
     * @param charset      编码字符串
     * @return 返回请求字符串
     */
    public static String sendPost(String url, List<NameValuePair> pairsList, String charset) {
        // Sends the pairs URL-encoded as a form body in the given charset and decodes the reply
        // with that same charset; any exception, including an unknown charset name, leaves the
        // empty string.
        String returnString = "";
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        params.setParameter("http.connection.timeout", HttpClientUtil.CONNECTION_TIMEOUT);
        params.setParameter("http.socket.timeout", HttpClientUtil.SO_TIMEOUT);

        HttpPost post = new HttpPost(url);

        post.addHeader("Authorization", Util.spAccessToken);


        try {
            // A null list sends the POST with no body at all.
            if (pairsList != null) {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairsList, charset);
                post.setEntity(entity);
            }

            HttpResponse httpResponse = client.execute(post);
            Util.HTTP_STATUS_CODE = httpResponse.getStatusLine().getStatusCode();
            Log.d(TAG, "URL : " + url + ", HTTP_STATUS_CODE : " + Util.HTTP_STATUS_CODE);

            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
            if (bytes != null) {
                returnString = new String(bytes, charset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return returnString;
    }

    /**
     * 上传文件方法
     *
     * @param requestUrl 上传地址
     * @param path       文件路径
     * @param charset    未使用
     */
    public static String sendUploadPost(String requestUrl, String path, String charset) {
        String returnString = "";
        // The random boundary must not appear inside the file bytes, since the server splits the
        // body on it; a fresh UUID per call makes that collision practically impossible.
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识 随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型
        int TIME_OUT = 10000;   //超时时间

        String CHARSET = "utf-8"; //设置编码

        File file = new File(path);
        HttpURLConnection conn = null;
        try {

            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("POST");  //请求方式
            conn.setRequestProperty("Charset", CHARSET);  //设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Authorization", Util.spAccessToken);
            // This boundary must match the one written in the body below, or the server cannot
            // locate the part.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);


            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINE_END);
            /**
             * 这里重点注意：
             * name里面的值为服务器端需要key   只有这个key 才可以得到对应的文件
             * filename是文件的名字，包含后缀名的   比如:abc.png
             */
            sb.append("Content-Disposition: form-data; name=\"imageFile\"; filename=\"" + file.getName() + "\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
            sb.append(LINE_END);
            // getBytes() here uses the platform default charset, so the part headers, including
            // the file name, are encoded that way rather than with CHARSET.
            dos.write(sb.toString().getBytes());
            // Copies the file in 1024-byte chunks, writing only len bytes each pass so the last
            // partial chunk adds no stale data; e.g. a 2500-byte file goes out as 1024 + 1024 +
            // 452.
            try (InputStream is = new FileInputStream(file)) {
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
            }
            // The part ends with CRLF; the closing delimiter then wraps the boundary in two dashes
            // on both sides (--BOUNDARY--), telling the server no more parts follow.
            dos.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

      /*
       * 获取响应码，然后读取响应的流
       */
            conn.getResponseCode();
            // For status 400 and above getInputStream throws IOException, which the catch logs,
            // leaving returnString empty.
            InputStream input = conn.getInputStream();
            // The reply's bytes are collected first and then decoded as UTF-8 text.
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            while ((b = input.read()) != -1) {
                reply.write(b);
            }
            returnString = reply.toString(CHARSET);


        } catch (Exception e) {
            Log.e(TAG, "sendUploadPost: error", e);
        } finally {
            // Disconnecting also closes the connection's request and response streams.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return returnString;
    }

    /**
     * Sends a POST with no body, only the Authorization header, and decodes the reply with charset
     * exactly as passed, with no default applied for null.
     */
    public static String sendPost(String url, String charset) {
        String returnString = "";
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        params.setParameter("http.connection.timeout", HttpClientUtil.CONNECTION_TIMEOUT);
        params.setParameter("http.socket.timeout", HttpClientUtil.SO_TIMEOUT);

        HttpPost post = new HttpPost(url);
        post.addHeader("Authorization", Util.spAccessToken);


        try {
            HttpResponse httpResponse = client.execute(post);
            Util.HTTP_STATUS_CODE = httpResponse.getStatusLine().getStatusCode();
            Log.d(TAG, "URL : " + url + ", HTTP_STATUS_CODE : " + Util.HTTP_STATUS_CODE);

            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
            if (bytes != null) {
                returnString = new String(bytes, charset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return returnString;
    }

    /**
     * 发送post请求提交byte[]数据
     */
    public static byte[] sendPost(String url, byte[] data) {
        // Sends data unchanged as an application/json body, so the caller must supply
        // already-encoded JSON; returns the raw reply bytes for any status, or null when the call
        // throws.
        byte[] bytes = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        params.setParameter("http.connection.timeout", HttpClientUtil.CONNECTION_TIMEOUT);
        params.setParameter("http.socket.timeout", HttpClientUtil.SO_TIMEOUT);

        HttpPost post = new HttpPost(url);


        post.addHeader("Authorization", Util.spAccessToken);
        // setHeader replaces any Content-Type already present, so the JSON type always wins.
        post.setHeader("Content-Type", "application/json");

        ByteArrayEntity bEntity = new ByteArrayEntity(data);
        post.setEntity(bEntity);

        try {
            HttpResponse httpResponse = httpClient.execute(post);
            Util.HTTP_STATUS_CODE = httpResponse.getStatusLine().getStatusCode();
            Log.d(TAG, "URL : " + url + ", HTTP_STATUS_CODE : " + Util.HTTP_STATUS_CODE);

            bytes = EntityUtils.toByteArray(httpResponse.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return bytes;
    }

    /**
     * Sets no timeouts and sends no Authorization header, so the client's defaults apply;
     * Util.HTTP_STATUS_CODE is not updated here.
     */
    public static byte[] sendPost(String url, Map<String, String> params) {
        byte[] bytes = null;
        HttpClient httpClient = new DefaultHttpClient();

        Log.d(TAG, "请求URL : " + url);
        // A null map throws NullPointerException here, before any request and outside the try.
        Log.d(TAG, "post提交数据 : " + params.toString());

        HttpPost post = new HttpPost(url);

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair nameValue;
        // Form fields are emitted in the map's iteration order, which for a HashMap is
        // unspecified.
        for (String key : params.keySet()) {
            nameValue = new BasicNameValuePair(key, params.get(key));
            parameters.add(nameValue);
        }

        try {
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, HttpClientUtil.CHARSET_UTF_8);
            post.setEntity(formEntity);

            HttpResponse httpResponse = httpClient.execute(post);

            // Only status 200 keeps the body; any other code, including other 2xx codes, returns
            // null just like a failed request.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                bytes = EntityUtils.toByteArray(httpResponse.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return bytes;
    }

    public static String sendPost(String url, Map<String, String> params, String charset) {
        if (charset == null) {
            charset = HttpClientUtil.CHARSET_UTF_8;
        }
        String returnString = "";

        // Delegates to the byte overload, so a non-200 reply and a thrown exception both end as
        // the empty string.
        byte[] bytes = sendPost(url, params);
        if (bytes != null) {
            try {
                returnString = new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    /**
     * Puts each path[i] in one multipart body as a file part named pathName[i], then adds one text
     * part per params entry. path needs at least pathName.length entries, or
     * ArrayIndexOutOfBoundsException escapes, because this loop runs outside the try. No timeouts
     * or Authorization header are set.
     */
    public static String sendPost(String url, String[] pathName, String[] path, Map<String, String> params) {
        String returnString = "";

        HttpClient httpClient = new DefaultHttpClient();
        Log.d(TAG, "sendPost 请求URL: " + url);

        HttpPost post = new HttpPost(url); // 上传文件的页面

        MultipartEntity multipartEntity = new MultipartEntity();
        for (int i = 0; i < pathName.length; i++) {
            // The file is opened only when execute writes the entity, so a missing file surfaces
            // as FileNotFoundException inside the try below.
            FileBody fileBody = new FileBody(new File(path[i]));
            multipartEntity.addPart(pathName[i], fileBody);
        }

        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    // Text values are always encoded as UTF-8, whatever CHARSET_UTF_8's name
                    // suggests at call time.
                    StringBody sBody = new StringBody(params.get(key), Charset.forName(HttpClientUtil.CHARSET_UTF_8));
                    multipartEntity.addPart(key, sBody);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            post.setEntity(multipartEntity);
            HttpResponse httpResponse = httpClient.execute(post);

            // The status is recorded, but the body is still decoded and returned for any code.
            Util.HTTP_STATUS_CODE = httpResponse.getStatusLine().getStatusCode();
            Log.d(TAG, "code" + httpResponse.getStatusLine().getStatusCode());
            returnString = EntityUtils.toString(httpResponse.getEntity(), HttpClientUtil.CHARSET_UTF_8);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return returnString;
    }

    /**
     * Builds the same multipart layout from memory: each data.get(i) becomes a part named
     * pathName[i], which also serves as its file name. data needs at least pathName.length
     * entries. The reply is kept only for status 200, and Util.HTTP_STATUS_CODE is not set.
     */
    public static String sendPost(String url, String[] pathName, List<byte[]> data, Map<String, String> params) {
        String returnString = "";

        HttpClient httpClient = new DefaultHttpClient();
        Log.d(TAG, "post url:" + url);
        HttpPost post = new HttpPost(url); // 上传文件的页面

        MultipartEntity multipartEntity = new MultipartEntity();
        for (int i = 0; i < pathName.length; i++) {
            ByteArrayBody bBody = new ByteArrayBody(data.get(i), pathName[i]);
            multipartEntity.addPart(pathName[i], bBody);
        }

        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    StringBody sBody = new StringBody(params.get(key), Charset.forName(HttpClientUtil.CHARSET_UTF_8));
                    multipartEntity.addPart(key, sBody);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            post.setEntity(multipartEntity);
            HttpResponse httpResponse = httpClient.execute(post);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                returnString = EntityUtils.toString(httpResponse.getEntity(), HttpClientUtil.CHARSET_UTF_8);
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (ClientProtocolException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return returnString;
    }

    /**
     * get image
     */
    public static Bitmap returnBitMap(String url) {
        // Downloads the URL with default connection settings and no Authorization header, then
        // decodes it as an image.
        URL myFileUrl = null;
        Bitmap bitmap = null;

        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL returns null before any connection is opened.
            return bitmap;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, so null covers
            // bad data as well as I/O failure.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
