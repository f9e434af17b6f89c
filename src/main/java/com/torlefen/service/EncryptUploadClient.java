/*
 * Uploads a file with per-request hybrid encryption. Each request draws a random AES key and IV,
 * sends both RSA-encrypted under the server's public key in headers, and posts an
 * AES-CBC-encrypted body. Files up to 1 MiB go in one request marked with offset -1. Larger files
 * go in 1 MiB chunks numbered from 0, and each chunk is retried up to ten times on the 数据传输错误
 * reply. A background thread posts one-key bundles to a Handler, which calls the subclass's
 * Success, Failed and Progress on the handler's thread.
 */
package com.torlefen.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torlefen.base.Convert;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.Security.RSACryption;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptUploadClient {
    String _url = null;
    /**
     * The Handler is created without a Looper argument, so it binds to the Looper of the
     * constructing thread, which must have one, such as the main thread.
     */
    Handler handler = null;
    /**
     * Set by upload(md5, file). The handler uses it as Progress's max, and the success message
     * includes it.
     */
    long length = 0;
    public EncryptUploadClient(String url) {
        _url = url;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                if(b ==null)
                {
                    Failed("数据错误");
                }else{
                    // Each bundle from SendMessage holds one key. 成功 goes to Success, 失败 to
                    // Failed, and 进度 is parsed as a byte offset for Progress. Any other key goes
                    // to Failed.
                    for (String key: b.keySet()) {
                        String value =	b.get(key).toString();
                        if(key.equals("成功")){
                            Success(value);
                        }else if(key.equals("失败")){
                            Failed(value.toString());
                        }else if(key.equals("进度")){
                            Progress(Integer.valueOf(value.toString()),length);
                        }else{
                            Failed("数据错误");
                        }
                    }
                }
            }
        };
    }

    protected abstract void Success(String result);
    protected abstract void Failed(String result);
    protected abstract void Progress(long pos,long max);
    public String appName(){
        return "EncryptUpload";
    }
    public void setUrl(String url){
        _url = url;
    }
    public String url(){
        return _url;
    }

    /** The server's RSA public key in the .NET RSAKeyValue form; a run may point it at another server's key. */
    public static String ServerPublicKey = "<RSAKeyValue><Modulus>jzXwOoxGXFwMG610NB2KWEzC0LbEtbXWWo+SpTot8of2QW36AT57ZBWYjWpnnjqWEzS4rzgB8VMcUaMXpVBnZIlsVAGSuw2hl8SQypBlXRx3pXHn0sbiOahvvhQ9hHgVxu/wBuxFxmZSJSk1877Nc8ec9t9szs/jCS4LS4kBcDU=</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>";
    /**
     * uploadSingle reads this on every request, so a subclass can override it to use another
     * server key.
     */
    public String publicKey(){
        return ServerPublicKey;
    }

    /**
     * 上传数据
     */
    String uploadSingle(String md5,int pos,byte[] buffer,int count){
        // Returns the server's decrypted reply, an empty string if the reply body is empty, or the
        // exception text on failure. Callers compare the result with 成功 and 数据传输错误.
        String reStr = "成功";
        byte[] bRet = null;
        try {
            URL targetUrl = new URL(_url);
            HttpURLConnection hConnect = (HttpURLConnection) targetUrl.openConnection();
            hConnect.setDoOutput(true);
            hConnect.setDoInput(true);
            hConnect.setRequestMethod("POST");
            hConnect.setUseCaches(false);
            hConnect.setInstanceFollowRedirects(true);
           
            hConnect.setRequestProperty("AppName", appName());

            // p1 becomes the AES key and p2 the IV. 32 single-byte characters give a 256-bit key,
            // and 16 bytes match the AES block size. The server receives them only as the
            // RSA-encrypted p1 and p2 headers.
            String p1 = DataTypeConv.randomString(32),p2=DataTypeConv.randomString(16);
            byte[] bp1 = p1.getBytes(),bp2=p2.getBytes();
            PublicKey publicKey = RSACryption.getPublicKey(this.publicKey());
            hConnect.setRequestProperty("p1", RSACryption.encrypt(publicKey,bp1));
            hConnect.setRequestProperty("p2", RSACryption.encrypt(publicKey,bp2));
            // p3 is the whole file's MD5, and p4 is the chunk index, or -1 for a single-block
            // upload. p5, the MD5 of the first count plaintext bytes, is sent only for chunks.
            hConnect.setRequestProperty("p3",md5);
            hConnect.setRequestProperty("p4",String.valueOf(pos));
            if(pos>=0)
                hConnect.setRequestProperty("p5",Convert.getMD5(buffer,count));

            SecretKeySpec key = new SecretKeySpec(bp1, "AES");
            IvParameterSpec iv = new IvParameterSpec(bp2);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,key,iv);

            // Only count bytes are encrypted, so a short last chunk in the reused buffer carries
            // no stale data. PKCS5 padding rounds up to the next 16-byte multiple; a full
            // 1048576-byte chunk becomes 1048592 bytes.
            bRet = cipher.doFinal(buffer,0,count);

            hConnect.setRequestProperty("length", Integer.toString(bRet.length));
            hConnect.connect();

            DataOutputStream output = new DataOutputStream(hConnect.getOutputStream());
            output.write(bRet);
            output.flush();
            output.close();
            DataInputStream inStream = new DataInputStream(hConnect.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int size;
            while ((size = inStream.read(bytes)) > 0) {
                bos.write(bytes, 0, size);
            }
            inStream.close();
            hConnect.disconnect();
            bRet = null;
            if(bos.size()>0){
                // The reply is decrypted with the same key and IV, which the server learned from
                // the p1 and p2 headers.
                cipher.init(Cipher.DECRYPT_MODE,key,iv);
                bRet = cipher.doFinal(bos.toByteArray());
                reStr=new String(bRet,"UTF-8");
                if(reStr.charAt(0)=='\ufeff') {
                    reStr = reStr.substring(1);
                }
            }else
                reStr = "";

            bos.close();
        }catch (Exception ex){
            reStr = ex.toString();
        }
        return reStr;
    }
    /**
     * Blocking. Returns the last reply, which is 成功 only when every block was accepted. Before
     * each chunk it posts the chunk's start offset as progress (0, 1048576, 2097152, …). It stops
     * at the first chunk whose final reply is not 成功.
     */
    public String upload(String md5,File uploadFile) throws IOException {
        String result="成功";
        length=uploadFile.length();
        FileInputStream fis = new FileInputStream(uploadFile);
        if(length >1048576L){
            byte[] buffer = new byte[1048576];
            int pos = 0;
            int count = 0;
            // count can be below 1 MiB at the end of the file, and only those bytes are encrypted
            // and hashed.
            while ((count = fis.read(buffer)) > 0) {
                pos++;
                SendMessage("进度",String.valueOf((pos-1)*1048576));
                // Only the 数据传输错误 reply is retried; any other reply, success included, ends the
                // retries for this chunk.
                for (int i=0;i<10;i++){
                    result = uploadSingle(md5, pos-1, buffer, count);
                    if(!result.equals("数据传输错误")) {
                        break;
                    }
                }
                if(!result.equals("成功")) break;
            }
        }else {
            // Files of 1 MiB or less are read in a single call and sent with index -1.
            byte[] buffer = new byte[(int) length];
            int count = fis.read(buffer);
            for(int i=0;i<10;i++) {
                result = uploadSingle(md5, -1, buffer, count);
                if (!result.equals("数据传输错误")) break;
            }
        }
        fis.close();
        return result;
    }
    /**
     * Non-blocking. Computes the MD5 and uploads on a new thread, then posts 成功 with "md5,length",
     * or 失败 with the reply or exception text.
     */
    public void upload(String filePath){
        new Thread(new Runnable() {
            @Override
            public void run() {
                File defaultFile =new File(filePath);
                String MD5 = Convert.getFileMD5(defaultFile);
                String result="成功";
                try {
                    result =upload(MD5,defaultFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = e.toString();
                }
                if(result.equals("成功")){
                    SendMessage("成功",String.format("%s,%d",MD5, length));
                }else{
                    SendMessage("失败",result);
                }
            }
        }).start();
    }
   

    /**
     * Wraps one key/value pair in a Bundle so that the handler's loop sees exactly one entry per
     * message.
     */
    private void SendMessage(String key,String value){
        Message msg = new Message();
        Bundle bundle =  new  Bundle();
        bundle.putString(key,value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

}
