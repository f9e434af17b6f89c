/*
 * Calls SOAP 1.1 web methods by HTTP POST on a background thread and delivers each result on the
 * constructing thread. InvokeWebFunction wraps the method name and raw parameter XML in an
 * envelope, posts it to httpUrl and extracts the text of the method's Result element. It passes
 * that text to SendMessage keyed by the method name. SendMessage posts a one-key Bundle to the
 * Handler, which calls the subclass's InvokeResult, and subclasses may also call SendMessage
 * directly.
 */
package com.torlefen.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class WebService {

    /**
     * Must be set before InvokeWebFunction; with the empty default, new URL throws and the failure
     * is reported as Error.
     */
    public String httpUrl = "";
    Handler handler = null;

    protected abstract void InvokeResult(String tag,Object content);

    public WebService() {

        // Bound to the constructing thread's Looper, so construction must happen on a thread that
        // has one.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                Bundle data = msg.getData();
                if(data==null){
                    InvokeResult(null, null);
                }
                else{
                    Set<String> set = data.keySet();
                    // Each Bundle holds one key from SendMessage; a null value, including a null
                    // result string, produces no callback.
                    for(String key : set){
                        Object obj = data.get(key);
                        if(obj!=null)
                            InvokeResult(key, obj);
                    }
                }

            }

        };

    }

    public void SendMessage(String tag,String content){

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString(tag, content);
        msg.setData(data);
        handler.sendMessage(msg);

    }

    /**
     * Works like the string overload but stores an int, so InvokeResult receives an Integer.
     */
    public void SendMessage(String tag,int content){

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt(tag, content);
        msg.setData(data);
        handler.sendMessage(msg);

    }

    /**
     * Used both as the xmlns of the method element and as the SOAPAction prefix; funcname GetList
     * gives the action NameSpace followed by GetList.
     */
    public String NameSpace = "http://webservice.example/";

    protected void InvokeWebFunction(final String funcname,final String params){

        new Thread(new Runnable(){

            @Override
            public void run() {

                try{
                    URL url = new URL(httpUrl);
                    // params is inserted verbatim as the method's child elements, so it must be
                    // well-formed XML with its values already escaped.
                    String postData =
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
                                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
                                    "<soap:Body>"+
                                    "<"+funcname +" xmlns=\""+NameSpace+"\">"+
                                    params+
                                    "</"+funcname+">" +
                                    "</soap:Body>"+
                                    "</soap:Envelope>";

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");    //Post方式
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);

                    conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    byte[] bytes = postData.getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    conn.setRequestProperty("SOAPAction",NameSpace +funcname);
                    conn.connect();
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(bytes);
                    out.flush();
                    out.close();

                    // The reply is read with the platform default charset, and each line gets a
                    // newline, so the text is rebuilt apart from its line-ending style.
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(isr);
                    String line;
                    String result = "";
                    while ((line = reader.readLine())!=null) {
                    	result+=line+"\n";
                    }
                    isr.close();
                    conn.disconnect();

                    // The default factory is not namespace-aware, so the lookup below matches the
                    // literal tag name; a prefixed tag would not match.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new InputSource(new StringReader(result)));
                    // Example: funcname GetList looks for GetListResult. With no match or with
                    // several, the whole response XML is delivered unchanged.
                    NodeList nodes = doc.getElementsByTagName(funcname+"Result");
                    if(nodes.getLength()==1){
                        Node node = nodes.item(0);
                        Node first = node.getFirstChild();
                        // Only the first child's value is taken: a text child gives the result and
                        // an empty element gives an empty string. An element child gives null,
                        // which the Handler drops.
                        result = (first == null)?"":first.getNodeValue();
                    }
                    SendMessage(funcname,result);
                }catch(Exception err){
                    // Network failures, HTTP error statuses and XML parse errors all report under
                    // Error.
                    SendMessage("Error",err.toString());
                }
            }
        }).start();

    }

}
