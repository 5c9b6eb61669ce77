/*
 * Sends form-encoded key/value requests to a server path and turns a successful reply into a
 * JSONObject, and also offers a SHA1 hex helper. The instance method SendHttp passes to the static
 * sendPostMessage with UTF-8. sendPostMessage builds the body, writes it, checks for HTTP 200, and
 * reads the reply through changeInputStream. Any failure gives back an empty JSONObject rather
 * than null, so callers cannot tell a failed call from an empty reply.
 */
package com.bravalix.beidiandanci.acord;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownServiceException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    /**
     * Shared by every call; each request URL is this value with the api path appended.
     */
    private static String SERVER_PATH = ""; //当前服务地址
    public static String TAG = "HttpUtils";
    /**
     * An instance getter for the static field, so every instance sees the same value.
     */
    public String getServerPath(){
        return SERVER_PATH;
    }
    //计算SHA1并以十六进制小写字符串返回，算法不可用时返回原串
    public static String sha1(String origin){
        try{
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(origin.getBytes());
            byte[] digest = md.digest();
            int length = digest.length;
            final char[] hexDigits = "0123456789abcdef".toCharArray();
            // Two hex characters per digest byte, so SHA1's 20 bytes give 40 characters.
            char[] out = new char[length << 1];
            int j=0;
            for(int i=0; i<length; i++){
                byte ch = digest[i];
                // The unsigned shift and the mask pick out the high nibble even for negative
                // bytes: byte 0xA5 (-91) becomes 0xFFFFFFA5, >>>4 and &15 give 10, so 'a', then
                // ch&15 gives 5, so '5'.
                out[j++] = hexDigits[(ch>>>4) & 15];
                out[j++] = hexDigits[ch & 15];
            }

            return new String(out);

        }catch (NoSuchAlgorithmException ex){
            return origin;
        }
    }
    /**
     * UTF-8 is used both to URL-encode the values and to decode the reply.
     */
    public JSONObject SendHttp(String url_api, Map<String, Object> data){
        return sendPostMessage(url_api, data, "utf-8");
    }
    public static JSONObject sendPostMessage(String url_api, Map<String, Object> data, String encode){
        StringBuffer param_tmp = new StringBuffer();

        JSONObject retJsonObject = null;
        try{
            if(null != data && !data.isEmpty()){
                //键值对拼接
                for(Map.Entry<String, Object> iter:data.entrySet()){
                    // Only values are URL-encoded and keys go in raw, in map iteration order, so
                    // {"a":"x y"} becomes "a=x+y". A null value throws NullPointerException, which
                    // none of the catch blocks below handle.
                    param_tmp.append(iter.getKey()).append("=")
                            .append(URLEncoder.encode(iter.getValue().toString(), encode))
                            .append("&");
                }
                //清空拼接过程中最后一个&符号
                param_tmp.deleteCharAt(param_tmp.length()-1);
            }
            //转换为二进制字节流
            byte[] data_send = param_tmp.toString().getBytes();
            //URL对象
            URL url = new URL(SERVER_PATH + url_api);
            Log.d(TAG, url.toString());
            //HTTPURLConnectuib链接
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            //设置连接超时时长
            connection.setConnectTimeout(3000);
            //设置Http的读取内容
            connection.setReadTimeout(3000);
            //参数设置
            //设置请求数据
            connection.setDoInput(true);
            connection.setDoOutput(true);
            //请求方式
            connection.setRequestMethod("GET");
            //设置缓存
            connection.setUseCaches(false);
            //设置请求体类型
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置请求体的长度
            connection.setRequestProperty("Content-Length", String.valueOf(data_send.length));
            //获取输出流，输出流的写入
            OutputStream outputStream = connection.getOutputStream();
            // An empty or null map still opens the stream and writes a zero-length body.
            outputStream.write(data_send, 0, data_send.length);
            outputStream.close();
            //获取输出流，输入流的读取
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                //接口调用成功，获取窒息干的内容
                InputStream inputStream = connection.getInputStream();
                //读取输入流
                String input = changeInputStream(inputStream, encode);
                inputStream.close();
                try{
                    JSONObject obj = new JSONObject(input);
                    Log.d(TAG, input);
                    retJsonObject = obj;
                }catch (JSONException ex){
                    Log.e(TAG, String.format("sendPostMessage: %s",ex.toString()));
                }
            }
            connection.disconnect();
            // A non-200 status or a reply that is not valid JSON leaves this null, so both end up
            // as an empty object.
            if(retJsonObject == null){
                retJsonObject = new JSONObject();
            }
        } catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
            if(retJsonObject == null){
                retJsonObject = new JSONObject();
            }
        } catch (UnknownServiceException ex){
            Log.d(TAG, ex.toString());
            if(retJsonObject == null){
                retJsonObject = new JSONObject();
            }
        } catch (IOException ex){
            Log.d(TAG, "IOException error!!!!!!!!");
            ex.printStackTrace();
            if(retJsonObject == null){
                retJsonObject = new JSONObject();
            }
        } finally {
            // Covers any path the catch blocks miss, so the method never returns null.
            if(retJsonObject == null){
                retJsonObject = new JSONObject();
            }
        }
        return retJsonObject;
    }

    //将输入流的数据转换成String类型
    private static String changeInputStream(InputStream inputStream, String encode){
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        // The reply is read in 1024-byte chunks and decoded once at the end, so a multi-byte
        // character split across chunks still decodes whole.
        byte[] data = new byte[1024];
        int len = 0;
        String result = "";
        // A null stream, a read error or an unknown charset all leave the result as "".
        if(null != inputStream){
            try{
                while ((len = inputStream.read(data)) != -1){
                    //当循环结束末尾跳出循环时是-1
                    arrayOutputStream.write(data, 0, len);
                }
                //读取数据完成
                result = new String(arrayOutputStream.toByteArray(), encode);
                arrayOutputStream.flush();
            } catch (IOException ex){
                ex.printStackTrace();
            }
        }
        return result;
    }

}
