/*
 * Calls named functions on a web service by posting a DES-CBC-encrypted JSON envelope from a
 * background thread. The decrypted reply is passed to the subclass through a Handler. Base
 * functions are encrypted with defaultPass and all other functions with password, so the matching
 * key must be set before calling. Each reply, or an Error entry on failure, is posted as a one-key
 * bundle; the handler passes each non-null value to InvokeResult on its own thread.
 */
package com.torlefen.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class MobileService {
    public String httpUrl = "";
    Handler handler = null;
    public String UserAgent ="SailingMobile";
    public String deviceID;
    public String defaultPass = "changeme";
    public String password = "changeme";
    public String mobile;
    /**
     * Receives the function name or "Error" with its string, an int from the int overload of
     * SendMessage, or (null, null) for a message without data.
     */
    abstract protected void InvokeResult(String function,Object result) ;


    public void SendMessage(String key,String value){
        Message msg = new Message();
        Bundle bundle =  new  Bundle();
        bundle.putString(key,value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    public void SendMessage(String key,int value){
        Message msg = new Message();
        Bundle bundle =  new  Bundle();
        bundle.putInt(key,value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    /**
     * deviceID is checked on the calling thread, before any thread starts; an empty one only posts
     * an Error message.
     */
    public void InvokeWebFunction(final String funcName, final boolean isBaseFunction,final String params){
        if(deviceID.isEmpty()){
            SendMessage("Error","deviceID必须有");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL targetUrl = new URL(httpUrl);
                    HttpURLConnection hConnect = (HttpURLConnection) targetUrl.openConnection();
                    hConnect.setDoOutput(true);
                    hConnect.setDoInput(true);
                    hConnect.setRequestMethod("POST");
                    hConnect.setUseCaches(false);
                    hConnect.setInstanceFollowRedirects(true);
                    hConnect.setRequestProperty("AppName",UserAgent);
                    hConnect.setRequestProperty("DeviceID",deviceID);
                    hConnect.setRequestProperty("BaseFunction",isBaseFunction?"Y":"N");
                    // params is inserted unquoted, so it must already be JSON. An empty string is
                    // sent as "". For example, funcName "login" with params {"a":1} gives
                    // {"deviceID":…,"mobile":…,"function":"login","params":{"a":1}}.
                    String sendParams = String.format("{\"deviceID\":\"%s\",\"mobile\":\"%s\",\"function\":\"%s\",\"params\":%s}",deviceID,mobile,funcName,params.isEmpty()?"\"\"":params);
                    byte[] bRet = null;
                    String pass = isBaseFunction?defaultPass:password;
                    // DESKeySpec uses the first 8 bytes of the password and throws if there are
                    // fewer. An Error message is then posted.
                    DESKeySpec keySpec = new DESKeySpec(pass.getBytes("UTF-8"));
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                    SecretKey key = keyFactory.generateSecret(keySpec);
                    byte[] iv = Arrays.copyOf(pass.getBytes(), 8); // DES takes an 8-byte IV, as the key's first 8 bytes
                    IvParameterSpec ivSpec = new IvParameterSpec(iv);
                    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE,key,ivSpec);

                    bRet = cipher.doFinal(sendParams.getBytes("UTF-8"));
                    // The length header carries the ciphertext size, which PKCS5 padding rounds up
                    // to a multiple of 8.
                    hConnect.setRequestProperty("length", Integer.toString(bRet.length));
                    hConnect.connect();

                    DataOutputStream output = new DataOutputStream(hConnect.getOutputStream());
                    output.write(bRet);
                    output.flush();
                    output.close();
                    DataInputStream inStream = new DataInputStream(hConnect.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] bytes = new byte[2048];
                    int size=0;
                    while ((size = inStream.read(bytes)) > 0) {
                        bos.write(bytes, 0, size);
                    }
                    inStream.close();
                    hConnect.disconnect();
                    bRet = null;
                    String reStr="";
                    if(bos.size()>0){
                        // The reply is decrypted with the same key and IV, so the server must
                        // answer under the same password.
                        cipher.init(Cipher.DECRYPT_MODE,key,ivSpec);
                        bRet = cipher.doFinal(bos.toByteArray());
                        reStr=new String(bRet,"UTF-8");
                        if(!reStr.isEmpty() && reStr.charAt(0)=='\ufeff'){
                            reStr = reStr.substring(1);
                        }
                    }else
                        reStr = "";

                    bos.close();
                    // The reply is posted under the function name, so InvokeResult can tell
                    // results of different functions apart.
                    SendMessage(funcName,reStr);

                }catch (Exception ex){
                    SendMessage("Error",ex.toString());

                }
            }
        });
        thread.start();
    }

    public MobileService(String fromDeviceID, String fromMobile){
        deviceID=fromDeviceID;
        mobile=fromMobile;
        // This Handler binds to the constructing thread's Looper, so InvokeResult runs on that
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                if(b ==null)
                {
                    InvokeResult(null,null);
                }else{
                    for (String key: b.keySet()) {
                        Object value =	b.get(key);
                        // A null value is skipped rather than passed on, so InvokeResult gets a
                        // null value only from a message without data.
                        if(value==null)
                            continue;

                        InvokeResult(key,value);
                    }
                }
            }
        };
    }
}
