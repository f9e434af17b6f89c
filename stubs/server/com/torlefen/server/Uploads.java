/*
 * The upload endpoints of the server replacement (see NeighboursServer):
 * SailingUpload.axd, net.UploadFile's resumable upload (bytes held, 1 MiB chunks, COMPLETE), and
 * SEUpload.axd, service.EncryptUploadClient's chunks, whose AES key and IV come RSA-encrypted with
 * this server's own key pair. Finished files are kept by their md5 for sailingdownload.axd.
 */
package com.torlefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.torlefen.TestKeys;
import com.torlefen.base.Convert;
import com.torlefen.data.Security.RSACryption;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Uploads {
    final NeighboursServer server;
    final KeyPair keys;
    /** md5 -> bytes received so far */
    final Map<String, ByteArrayOutputStream> partial = new HashMap<>();

    Uploads(NeighboursServer server) {
        this.server = server;
        try {
            keys = TestKeys.generate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key in the .NET RSAKeyValue form. */
    String publicKeyXml() {
        return TestKeys.publicXml(keys);
    }

    synchronized String sailingUpload(HttpExchange ex, byte[] body) {
        String md5 = ex.getRequestHeaders().getFirst("MD5");
        String status = ex.getRequestHeaders().getFirst("status");
        if (md5 == null || status == null) return "error";
        ByteArrayOutputStream held = partial.get(md5);
        if (status.equals("GET")) {
            byte[] done = server.files.get(md5);
            return String.valueOf(done != null ? done.length : held == null ? 0 : held.size());
        }
        if (status.equals("COMPLETE")) {
            if (held == null) return server.files.containsKey(md5) ? "ok" : "error";
            byte[] data = held.toByteArray();
            if (!Convert.getMD5(data, data.length).equals(md5)) return "md5 error";
            partial.remove(md5);
            server.files.put(md5, data);
            return "ok";
        }
        long offset = Long.parseLong(status);
        if (held == null) {
            held = new ByteArrayOutputStream();
            partial.put(md5, held);
        }
        if (offset != held.size()) return "offset error";
        held.write(body, 0, body.length);
        return "ok";
    }

    synchronized byte[] seUpload(HttpExchange ex, byte[] body) throws Exception {
        String p1 = ex.getRequestHeaders().getFirst("p1");
        String p2 = ex.getRequestHeaders().getFirst("p2");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] key = rsa.doFinal(RSACryption.decodeBase64(p1));
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] iv = rsa.doFinal(RSACryption.decodeBase64(p2));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] chunk = aes.doFinal(body);
        String md5 = ex.getRequestHeaders().getFirst("p3");
        int index = Integer.parseInt(ex.getRequestHeaders().getFirst("p4"));
        String answer;
        if (index >= 0 && !Convert.getMD5(chunk, chunk.length).equals(ex.getRequestHeaders().getFirst("p5"))) {
            answer = "数据传输错误";
        } else {
            ByteArrayOutputStream held = partial.get(md5);
            if (index <= 0 || held == null) {
                held = new ByteArrayOutputStream();
                partial.put(md5, held);
            }
            held.write(chunk, 0, chunk.length);
            byte[] data = held.toByteArray();
            boolean whole = Convert.getMD5(data, data.length).equals(md5);
            if (whole || index < 0) partial.remove(md5);
            if (whole) server.files.put(md5, data);
            // a single piece (p4 -1) must be the whole file
            answer = whole || index >= 0 ? "成功" : "md5 error";
        }
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(answer.getBytes(StandardCharsets.UTF_8));
    }
}
