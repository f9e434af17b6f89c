/*
 * Performs the encrypted POST exchange synchronously on the calling thread. A fresh AES key and IV
 * protect both the request body and the reply, and each is encrypted with the server's RSA public
 * key into headers p1 and p2. Subclasses add headers in prepairData and get the outcome through
 * success, with the decrypted text, or failed, with the exception text. randomString supplies the
 * key and IV characters from SecureRandom.
 */
package com.torlefen.service;

import com.torlefen.data.Security.RSACryption;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class ServiceClient  {
    protected abstract void prepairData(HttpURLConnection conn);
    protected abstract void success(Object result);
    protected abstract void failed(Object error);

    String _appname;
    String _url;
    String _publicKey;

    public ServiceClient(String appName, String url, String publickey) {
        _appname = appName;
        _url = url;
        _publicKey = publickey;
    }

    public void setAppName(String appName) {
        _appname = appName;
    }
    public String appName() {
        return _appname;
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

    /**
     * Blocks until the reply is read, and on Android a call from the main thread throws
     * NetworkOnMainThreadException, which reaches failed. If success itself throws, failed also
     * runs.
     */
    public void call(final String postData) {
        try {
            URL url = new URL(_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");    //Post方式
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("AppName", _appname);
            // Runs after AppName is set and before connect, so it may only add headers.
            prepairData(conn);

            // Each character lies in 33..126 and takes one byte in ASCII-compatible charsets, so
            // these give a 32-byte AES-256 key and the 16-byte IV that CBC requires.
            String skey = randomString(32);
            String viv = randomString(16);

            byte[] key = skey.getBytes();
            byte[] iv = viv.getBytes();
            PublicKey pub = RSACryption.getPublicKey(_publicKey);
            conn.setRequestProperty("p1", RSACryption.encrypt(pub, key));
            conn.setRequestProperty("p2", RSACryption.encrypt(pub, iv));

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");//生成平台密钥
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//创建密码器
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);//初始化加密器
            byte[] encrypted = cipher.doFinal(postData.getBytes("UTF-8"));//加密
            // With PKCS5 padding a 16-byte body becomes 32 bytes, because a full padding block is
            // added.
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
            while ((cnt = stream.read(tempb)) > 0) {
                bos.write(tempb, 0, cnt);
            }
            stream.close();
            conn.disconnect();

            String result = "";
            // An empty reply passes an empty string to success.
            if (bos.size() > 0) {
                // The reply is decrypted with the same key and IV as the request.
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
                byte[] b = cipher.doFinal(bos.toByteArray());
                result = new String(b, "UTF-8");

                //去掉开头的BOM字符"\ufeff"
                if (result.length() > 0 && result.charAt(0) == 65279) {
                    result = result.substring(1);
                }
            }
            bos.close();
            success(result);
        } catch (Exception err) {
            failed(err.toString());
        }
    }

    //生成由可打印ASCII字符(33-126)组成的随机串
    String randomString(int nLength)
    {
        // A zero or negative length returns an empty string, which would not form a usable AES key
        // or IV.
        if(nLength <= 0)
            return "";
        char [] chars = new char[nLength];

        SecureRandom random = new SecureRandom();
        for(int i = 0; i < nLength; i ++)
            chars[i] = (char)(33 + random.nextInt(94));

        return  new String(chars);
    }
}
