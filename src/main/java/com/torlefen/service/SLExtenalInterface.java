/*
 * Sends JSON requests for four fixed operations to one HTTP endpoint. Each request body is
 * encrypted under a fresh AES key and IV, and both travel RSA-encrypted in headers. Each public
 * request method builds a JSON string and passes it with a tag to call, which does the exchange on
 * a new thread. call then hands the decrypted reply, or an error text, to SendMessage, which posts
 * it to the Handler made in the constructor. The Handler unpacks it and calls the subclass's
 * InvokeResult on the thread that built the object, so results arrive in completion order, not
 * request order.
 */
package com.torlefen.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.Security.RSACryption;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class SLExtenalInterface {

    /**
     * Sent as the AppName header on every request.
     */
    String _appname = "SLExtenalInterface";

    /**
     * Sent as the Operator header on every request; unlike the URL and key it has no setter.
     */
    String _operator = "示例运营";

    String _url;
    String _publicKey;

    Handler handler = null;
    /**
     * Receives each reply under the request's tag, or under Error with the exception text, always
     * on the Handler's thread.
     */
    protected abstract void InvokeResult(String tag, Object content);

    public SLExtenalInterface(String url, String publickey) {
        _url = url;
        _publicKey = publickey;

        // A Handler built without a Looper binds to the constructing thread's Looper, so this
        // object must be created on a thread that has one, such as the UI thread, or construction
        // throws.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data == null) {
                    InvokeResult(null, null);
                } else {
                    Set<String> set = data.keySet();
                    // SendMessage puts exactly one key in each Bundle, so this loop normally fires
                    // InvokeResult once per reply; a null value is skipped and produces no
                    // callback.
                    for (String key : set) {
                        Object obj = data.get(key);
                        if (obj != null)
                            InvokeResult(key, obj);
                    }
                }
            }
        };
    }

    public void setUrl(String url) {
        _url = url;
    }
    public String url() {
        return _url;
    }

    public void setPublicKey(String key)
    {
        _publicKey = key;
    }

    public String publicKey() { return _publicKey; }

    private void call(final String tag, final String postData) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The URL and public key are read here on the worker thread, so a setter
                    // called right after a request can still affect that request.
                    URL url = new URL(_url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");    //Post方式
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("AppName", _appname);

                    // A new key and IV for every request; the IV must come out as exactly 16 bytes
                    // and the key as 16, 24 or 32 bytes, so each character must encode to one byte
                    // under getBytes.
                    String skey = DataTypeConv.randomString(32);
                    String viv = DataTypeConv.randomString(16);
                    byte[] key = skey.getBytes();
                    byte[] iv = viv.getBytes();
                    PublicKey pub = RSACryption.getPublicKey(_publicKey);
                    // The server recovers the AES key from p1 and the IV from p2 with its private
                    // key; both headers must be set before connect, since request properties
                    // cannot change once connected.
                    conn.setRequestProperty("p1", RSACryption.encrypt(pub, key));
                    conn.setRequestProperty("p2", RSACryption.encrypt(pub, iv));
                    conn.setRequestProperty("Operator", _operator);

                    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");//生成平台密钥
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//创建密码器
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);//初始化加密器
                    byte[] encrypted = cipher.doFinal(postData.getBytes("UTF-8"));//加密
                    // Ciphertext length, which PKCS5 padding rounds up to a multiple of 16: a
                    // 20-byte UTF-8 body becomes 32 bytes.
                    conn.setRequestProperty("length", Integer.toString(encrypted.length));
                    conn.connect();
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(encrypted);
                    out.flush();
                    out.close();

                    DataInputStream stream = new DataInputStream(conn.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] tempb = new byte[4096];
                    int cnt = 0;
                    // read returns -1 at end of stream, which ends the loop; the whole reply is
                    // buffered in memory before decryption.
                    while ((cnt = stream.read(tempb)) > 0) {
                        bos.write(tempb, 0, cnt);
                    }
                    stream.close();
                    conn.disconnect();

                    String result = "";
                    // An empty reply skips decryption and delivers an empty string under the tag.
                    if (bos.size() > 0) {
                        // The reply is decrypted with the same key and IV used for the request, so
                        // the cipher is only re-initialised.
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
                        byte[] b = cipher.doFinal(bos.toByteArray());
                        result = new String(b, "UTF-8");

                        //去掉开头的BOM字符"\ufeff"
                        if (result.length() > 0 && result.charAt(0) == 65279) {
                            result = result.substring(1);
                        }
                    }
                    bos.close();
                    SendMessage(tag, result);
                } catch (Exception err) {
                    // Any failure, such as a bad URL, network, RSA or padding error, reports under
                    // the fixed tag Error instead of the request's tag.
                    SendMessage("Error", err.toString());
                }
            }
        }).start();
    }

    private void SendMessage(String tag, String content) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString(tag, content);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void getProjectList() {
        call("getProjectList", "{\"功能\":\"getProjectList\"}");
    }

    public void getData(int prjid, String filter) {
        // filter is spliced in unquoted as a second parameter, so it must already be valid JSON;
        // null leaves it out. Example: prjid 7 with filter [1,2] puts 7 and [1,2] as the two
        // parameter values.
        call("getData",String.format("{\"功能\":\"getData\",\"参数\":{\"项目ID\":%d%s}}", prjid, filter==null?"":",\"过滤\":"+filter));
    }

    public void sendEvalResult(int prjid, String result) {
        // result is inserted unquoted, so it must itself be a JSON value such as an object or a
        // quoted string.
        call("sendEvalResult",String.format("{\"功能\":\"sendEvalResult\",\"参数\":{\"项目ID\":%d,\"评估结果\":%s}}", prjid, result));
    }

    public void setSetup(int prjid, String download, String notice) {
        // download and notice are wrapped in quotes without escaping, so they must hold no double
        // quote or backslash for the body to remain valid JSON.
        call("setSetup",String.format("{\"功能\":\"setSetup\",\"参数\":{\"项目ID\":%d,\"下载地址\":\"%s\",\"通知地址\":\"%s\"}}", prjid, download, notice));
    }
}
