/*
 * Builds a login URL for a back-end site by talking to it over plain GETs. On the first call, or
 * when the site's check returns "0", it fetches a response, decrypts it with the private key given
 * to the constructor and reads a public key from that JSON. It then encrypts a JSON holding the
 * check value and the user under that public key and appends it, URL-encoded, to the user-login
 * handler URL. The public key is cached in _publicKey and reused across calls until a check
 * returns "0" again.
 */
package com.torlefen.net;

import com.torlefen.data.SJson;
import com.torlefen.data.Security.RSACryption;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;

public class BackLogin
{
    String _Url;
    PrivateKey _privateKey = null;
    PublicKey _publicKey = null;

    public BackLogin(String url, String privateKey)
    {
        _Url = url;
        // The private key is parsed once from its string form and used for every key fetch.
        _privateKey = RSACryption.getPrivateKey(privateKey);
    }

    public PublicKey getPublicKey()
    {
        // This stays null until login has fetched a key successfully.
        return _publicKey;
    }

    public String login(String user) throws Exception
    {
        String c;
        // With no cached key, the key is fetched before the first check.
        if (_publicKey == null)
        {
            String p = appLogin();
            SJson json = SJson.parseFrom(p);
            if (json == null)
                throw new IllegalArgumentException("登录服务器错误!");
            // A retcode other than "0" throws with the server's message and leaves _publicKey
            // unchanged.
            if (!json.getValue("retcode").equals("0"))
                throw new IllegalArgumentException(json.getValue("message"));
            _publicKey = RSACryption.getPublicKey(json.getValue("value"));
            c = canLogin();
        } else {
            // With a cached key, the check runs first, and a reply of "0" forces a key refetch
            // followed by a second check.
            c = canLogin();
            if (c.equals("0"))
            {
                String p = appLogin();
                SJson json = SJson.parseFrom(p);
                if (json == null)
                    throw new IllegalArgumentException("登录服务器错误!");
                if (!json.getValue("retcode").equals("0"))
                    throw new IllegalArgumentException(json.getValue("message"));
                _publicKey = RSACryption.getPublicKey(json.getValue("value"));
                c = canLogin();
            }
        }

        // Null is returned when the check still yields "0" after a refetch. For example, a first
        // check of "0", a new key and a second check of "k9" produce a URL.
        if (_publicKey != null &&  !c.equals("0"))
        {
            SJson json = new SJson();
            // The check value goes under c and the user under p, and both are encrypted together.
            json.set("c", c);
            json.set("p", user);
            RSACryption cryption = new RSACryption();
            String e = cryption.encrypts(_publicKey, json.toString());
            // The ciphertext is URL-encoded as UTF-8 so that it can be carried in the v query
            // parameter.
            String in = URLEncoder.encode(e, "UTF-8");
            return _Url + "sappuserlogin.axd?v=" + in;
        }
        return null;
    }

    String appLogin() throws Exception
    {
        URL url = new URL(_Url + "sapplogin.axd");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setUseCaches(false);
        DataInputStream is = new DataInputStream(con.getInputStream());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] temp = new byte[2048];
        int n = -1;
        // The loop reads 2048-byte chunks until read returns zero or -1.
        while ((n = is.read(temp)) > 0) {
            os.write(temp, 0, n);
        }
        is.close();
        con.disconnect();
        // The whole response body is treated as one ciphertext and decrypted with the private key.
        String s = RSACryption.decrypt(_privateKey, os.toByteArray());
        os.close();
        return s;
    }

    String canLogin() throws IOException
    {
        URL ur2 = new URL(_Url + "sappcanlogin.axd");
        HttpURLConnection con2 = (HttpURLConnection) ur2.openConnection();
        con2.setRequestMethod("GET");
        con2.setUseCaches(false);
        DataInputStream is2 = new DataInputStream(con2.getInputStream());
        byte[] data2 = new byte[1024];
        // The reply is taken from a single read of at most 1024 bytes.
        int len = is2.read(data2);
        is2.close();
        con2.disconnect();
        return new String(data2, 0, len, "UTF-8");
    }

}
