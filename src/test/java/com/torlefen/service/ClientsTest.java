/*
 * Exercises the library's HTTP clients against an in-process HttpServer bound to a random
 * localhost port, with a fresh server for each test. Handlers registered with createContext play
 * the server side: they decrypt or parse the request, record what arrived in received, and answer
 * through NeighboursServer.reply. The cases cover a SOAP call, the RSA+AES envelope shared by
 * three clients, the back-end login token, segment upload with a retry, and file download with its
 * duplicate-file error. Asynchronous clients report through overridden callbacks that fill a map
 * or list, and the tests poll with waitFor until something arrives.
 */
package com.torlefen.service;

import static org.junit.Assert.*;
import static com.torlefen.neighbours.AppTestBase.waitFor;


import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlefen.server.NeighboursServer;
import com.torlefen.TestKeys;
import com.torlefen.data.SJson;
import com.torlefen.data.Security.RSACryption;
import com.torlefen.net.BackLogin;
import com.torlefen.net.DownloadFile;
import com.torlefen.net.UploadFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The library's network clients, each against a small server of the caller's made here. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    HttpServer http;
    String base;
    /**
     * Key generation is slow, so the pair is made once and shared by every test through this
     * static field.
     */
    static KeyPair serverKeys;
    /**
     * Each handler appends what it saw here; tests read the first or the last entry.
     */
    final List<String> received = new ArrayList<>();

    @Before
    public void start() throws Exception {
        if (serverKeys == null) serverKeys = TestKeys.generate();
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound, so clients reach this test's server.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Stops with no grace delay, so the next test's server starts on its own port without
        // leftovers.
        http.stop(0);
    }

    static byte[] body(HttpExchange ex) throws Exception {
        return NeighboursServer.readAll(ex.getRequestBody());
    }

    /** The RSA+AES envelope: the key and IV come RSA-encrypted; the reply is "回复:" and the request's text. */
    void envelope(String path) {
        http.createContext("/" + path, ex -> {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
                // Headers p1 and p2 carry the AES key and IV, each as Base64 of an RSA block made
                // with the server's public key; decrypting with the private key recovers the raw
                // bytes.
                byte[] key = rsa.doFinal(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("p1")));
                byte[] iv = rsa.doFinal(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("p2")));
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                String text = new String(aes.doFinal(body(ex)), StandardCharsets.UTF_8);
                // Records the AppName header, then a space, then the plain text; rsaAesClients
                // splits the last entry on spaces to read the app name.
                received.add(ex.getRequestHeaders().getFirst("AppName") + " " + text);
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                // The reply is encrypted with the same key and IV and begins with a byte-order
                // mark; the assertions expect the results without that mark, starting at 回复:.
                NeighboursServer.reply(ex, 200, aes.doFinal(("\ufeff回复:" + text).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Any decryption or parsing error becomes an empty 500 reply.
                NeighboursServer.reply(ex, 500, new byte[0]);
            }
        });
    }

    @Test
    public void soapWebService() {
        http.createContext("/Service.asmx", ex -> {
            try {
                String request = new String(body(ex), StandardCharsets.UTF_8);
                received.add(ex.getRequestHeaders().getFirst("SOAPAction"));
                // Takes the digits inside <a>...</a>. When the request has no such numeric
                // element, the regex does not match, replaceAll returns the whole text, and
                // parseInt throws, which the catch turns into a 500.
                int a = Integer.parseInt(request.replaceAll("(?s).*<a>(\\d+)</a>.*", "$1"));
                int b = Integer.parseInt(request.replaceAll("(?s).*<b>(\\d+)</b>.*", "$1"));
                String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><AddResponse xmlns=\"http://webservice.example/\"><AddResult>" + (a + b)
                        + "</AddResult></AddResponse></soap:Body></soap:Envelope>";
                NeighboursServer.reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                NeighboursServer.reply(ex, 500, new byte[0]);
            }
        });
        Map<String, Object> results = new HashMap<>();
        // The anonymous subclass captures InvokeResult, where the client delivers each result
        // keyed by function name, or under Error on failure, as the second call checks.
        WebService service = new WebService() {
            @Override
            protected void InvokeResult(String tag, Object content) {
                results.put(tag, content);
            }
        };
        service.httpUrl = base + "Service.asmx";
        service.InvokeWebFunction("Add", "<a>2</a><b>3</b>");
        waitFor(() -> !results.isEmpty());
        assertEquals("5", results.get("Add"));
        // The SOAPAction header must be the namespace that appears in the reply followed by the
        // function name.
        assertEquals("http://webservice.example/Add", received.get(0));

        results.clear();
        service.InvokeWebFunction("Add", "<a>x</a>");
        waitFor(() -> !results.isEmpty());
        assertTrue(results.containsKey("Error"));
    }

    @Test
    public void rsaAesClients() {
        envelope("svc");
        Map<String, Object> results = new HashMap<>();
        // The client gets the server's public key as XML, and prepairData receives the connection
        // so a subclass can add headers, here a User header.
        SailingServiceClient async = new SailingServiceClient("Neighbours", base + "svc", TestKeys.publicXml(serverKeys)) {
            @Override
            protected void InvokeResult(String tag, Object content) {
                results.put(tag, content);
            }

            @Override
            protected void prepairData(HttpURLConnection conn) {
                conn.setRequestProperty("User", "test");
            }
        };
        async.call("echo", "你好");
        waitFor(() -> !results.isEmpty());
        assertEquals("回复:你好", results.get("echo"));

        // ServiceClient is used synchronously: call has already run success or failed when it
        // returns, so the array is read straight after with no waiting.
        String[] sync = new String[2];
        new ServiceClient("Neighbours", base + "svc", TestKeys.publicXml(serverKeys)) {
            @Override
            protected void prepairData(HttpURLConnection conn) {
            }

            @Override
            protected void success(Object result) {
                sync[0] = result.toString();
            }

            @Override
            protected void failed(Object error) {
                sync[1] = error.toString();
            }
        }.call("{\"a\":1}");
        assertEquals("回复:{\"a\":1}", sync[0]);
        assertNull(sync[1]);

        results.clear();
        SLExtenalInterface external = new SLExtenalInterface(base + "svc", TestKeys.publicXml(serverKeys)) {
            @Override
            protected void InvokeResult(String tag, Object content) {
                results.put(tag, content);
            }
        };
        // The envelope echoes the decrypted text, so stripping 回复: from the result shows the
        // request getData built: the function name under 功能, and project id 7, as a string, under
        // 参数.
        external.getData(7, null);
        waitFor(() -> !results.isEmpty());
        SJson sent = SJson.parseFrom(results.get("getData").toString().substring("回复:".length()));
        assertEquals("getData", sent.getValue("功能"));
        assertEquals("7", sent.NameAt("参数").getValue("项目ID"));
        assertEquals("SLExtenalInterface", received.get(received.size() - 1).split(" ")[0]);
    }

    @Test
    public void backLogin() throws Exception {
        // A second key pair plays the app: the login endpoint encrypts its reply to this public
        // key, and BackLogin holds the matching private key.
        KeyPair client = TestKeys.generate();
        http.createContext("/sapplogin.axd", ex -> {
            try {
                // The value field hands over the server's public key; the token BackLogin returns
                // is then readable only with the server's private key, as checked below.
                String json = "{\"retcode\":\"0\",\"message\":\"\",\"value\":\"" + TestKeys.publicXml(serverKeys) + "\"}";
                byte[] plain = json.getBytes(StandardCharsets.UTF_8);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, client.getPublic());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A 1024-bit key takes at most 117 bytes per PKCS#1 v1.5 block (128 minus 11 of
                // padding), so the JSON is cut into 117-byte chunks whose ciphertexts are joined;
                // a 300-byte reply gives three blocks.
                for (int i = 0; i < plain.length; i += 117)
                    out.write(rsa.doFinal(plain, i, Math.min(117, plain.length - i)));
                NeighboursServer.reply(ex, 200, out.toByteArray());
            } catch (Exception e) {
                NeighboursServer.reply(ex, 500, new byte[0]);
            }
        });
        http.createContext("/sappcanlogin.axd", ex -> NeighboursServer.reply(ex, 200, "1".getBytes()));
        String url = new BackLogin(base, TestKeys.privateXml(client)).login("张三");
        assertTrue(url.startsWith(base + "sappuserlogin.axd?v="));
        // v is URL-encoded Base64 of RSA ciphertext; after decoding, the server's private key
        // turns it into JSON whose c and p fields are checked.
        String v = URLDecoder.decode(url.substring(url.indexOf("v=") + 2), "UTF-8");
        SJson token = SJson.parseFrom(RSACryption.decrypt(RSACryption.getPrivateKey(TestKeys.privateXml(serverKeys)), Base64.getDecoder().decode(v)));
        assertEquals("1", token.getValue("c"));
        assertEquals("张三", token.getValue("p"));
    }

    @Test
    public void uploadSendsASegmentAgainAfterAShortErrorReply() throws Exception {
        // held keeps only the segments the server accepted, so it matches the file only if the
        // rejected segment is sent again.
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        List<String> replies = new ArrayList<>(Arrays.asList("busy", "ok"));
        http.createContext("/up", ex -> {
            String status = ex.getRequestHeaders().getFirst("status");
            byte[] data = NeighboursServer.readAll(ex.getRequestBody());
            // GET is answered with 0 and COMPLETE with ok, while each data segment takes the next
            // queued reply: first busy, then ok.
            String reply = status.equals("GET") ? "0" : status.equals("COMPLETE") ? "ok" : replies.remove(0);
            // Only data segments answered ok are kept; the body of the COMPLETE request is not
            // part of the file.
            if (reply.equals("ok") && !status.equals("COMPLETE")) held.write(data, 0, data.length);
            NeighboursServer.reply(ex, 200, reply.getBytes());
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.txt");
        Files.write(file.toPath(), "邻里上传".getBytes(StandardCharsets.UTF_8));
        // SynchronousUpload returns after the whole exchange, so held can be compared right away.
        assertTrue(new UploadFile(RuntimeEnvironment.getApplication(), null, false).SynchronousUpload(base + "up", file.getPath()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), held.toByteArray());
    }

    @Test
    public void downloadFile() throws Exception {
        byte[] report = new byte[5000];
        Arrays.fill(report, (byte) 'x');
        // A context path ending in a slash also matches any name beneath it, including the encoded
        // 报告.
        http.createContext("/files/", ex -> {
            // The name and size come from Content-Disposition and not from the URL, so the file is
            // saved as report.txt with 5000 bytes.
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.txt\"; size=5000");
            NeighboursServer.reply(ex, 200, report);
        });
        File dir = new File(DownloadFile.defaultPath(RuntimeEnvironment.getApplication(), null));
        // Removes a leftover from an earlier run, so the first download does not hit the
        // already-exists error.
        new File(dir, "report.txt").delete();
        List<String> events = new ArrayList<>();
        DownloadFile.Callback cb = new DownloadFile.Callback() {
            @Override
            public void downloadFileProgress(int size, int value) {
                // Callbacks may arrive from other threads while waitFor reads the list, so every
                // append locks it.
                synchronized (events) {
                    // Progress reported off the main looper gets a suffix, so the plain entry
                    // progress 5000 5000 shows that the last update ran on the UI thread.
                    events.add("progress " + size + " " + value + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
                }
            }

            @Override
            public void downloadFileError(String err) {
                synchronized (events) {
                    events.add("error " + err);
                }
            }

            @Override
            public void downloadFileFinished(boolean result) {
                synchronized (events) {
                    events.add("finished " + result);
                }
            }
        };
        new DownloadFile(dir.getPath()).download(cb, base + "files/报告", null);
        // Both runs wait for the same finished false event; the first then checks the bytes on
        // disk, and the second checks the duplicate-file error.
        waitFor(() -> events.contains("finished false"));
        assertArrayEquals(report, Files.readAllBytes(new File(dir, "report.txt").toPath()));
        assertTrue(events.contains("progress 5000 5000"));

        events.clear();
        new DownloadFile(dir.getPath()).download(cb, base + "files/报告", null);
        waitFor(() -> events.contains("finished false"));
        // The second download of the same name must report that the file already exists; passing
        // the event list as the message shows every event if that entry is missing.
        assertTrue(events.toString(), events.contains("error 文件已经存在了"));
    }
}
