/*
 * A small working replacement of the app's server (the vendor's, which can't be had here), for
 * tests and the start runner. It listens on 127.0.0.1 and keeps its state in memory, seeded from
 * stubs/server/seed.json and the images in stubs/server/images (kept by md5); the plain pages come
 * from stubs/server/www; notice.aspx?projectID=N shows that project's signing rate.
 * - neighbours.axd: the DES-encrypted functions of MainService and ProjectService. Each project's
 *   服务器地址 is <base>p<projectID>/, which points back here.
 * - sailingdownload.axd, SailingUpload.axd (resumable, kept by md5), SEUpload.axd (RSA+AES chunks,
 *   decrypted with this server's own key pair, whose public key publicKeyXml() offers).
 * RegisterCode makes a random 6-digit code and prints it on the console.
 */
package com.torlefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlefen.base.Convert;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJsonArray;
import com.torlefen.data.SJsonDictionary;
import com.torlefen.data.SNewJson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NeighboursServer {
    /** One device known to the server. */
    public static class Device {
        public String id, phone, name = "", password, nick = "", realName = "", sex = "", avatar = "";
        public String idCode = "", showAllNews = "0", toastUri = "";
        public int projectID, regionID;
        public final LinkedHashSet<Integer> focus = new LinkedHashSet<>();
    }

    final HttpServer http;
    final File root;
    final SJsonDictionary seed;
    final SecureRandom random = new SecureRandom();
    public final Map<String, Device> devices = new HashMap<>();
    /** phone -> the last code RegisterCode made */
    public final Map<String, String> codes = new HashMap<>();
    /** md5 -> bytes held (uploads, resumable) */
    public final Map<String, byte[]> files = new HashMap<>();
    public boolean viewAllProjects;
    /** device -> the resident's id code it passed the face check for before signing */
    final Map<String, String> agreedDevices = new HashMap<>();
    final Functions functions;
    final Uploads uploads;

    public NeighboursServer(int port) throws IOException {
        root = new File("stubs/server");
        seed = (SJsonDictionary) Functions.parse(new String(Files.readAllBytes(new File(root, "seed.json").toPath()), StandardCharsets.UTF_8));
        viewAllProjects = "1".equals(seed.getValue("关注所有项目", "1"));
        File[] images = new File(root, "images").listFiles();
        for (File f : images == null ? new File[0] : images) {
            byte[] data = Files.readAllBytes(f.toPath());
            files.put(Convert.getMD5(data, data.length), data);
        }
        functions = new Functions(this);
        uploads = new Uploads(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The main server's address, the value of MainService.MainServeUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/MobileService/";
    }

    public String projectUrl(int projectID) {
        return baseUrl() + "p" + projectID + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public String publicKeyXml() {
        return uploads.publicKeyXml();
    }

    /** Publishes a new app version: CheckVersion offers it, sailingdownload.axd serves the package. */
    public synchronized void publish(int versionCode, String versionName, boolean force, byte[] apk) {
        String md5 = Convert.getMD5(apk, apk.length);
        files.put(md5, apk);
        SJsonDictionary v = (SJsonDictionary) seed.getAt("最新版本");
        v.setValue("版本号", versionCode);
        v.setValue("版本名称", versionName);
        v.setValue("强制更新", String.valueOf(force));
        v.setValue("安装包", md5);
    }

    boolean agreed(String deviceID) {
        return agreedDevices.containsKey(deviceID);
    }

    void agree(String deviceID, String idCode) {
        agreedDevices.put(deviceID, idCode);
    }

    /** The project's signing rate in percent: its residents (安置户) that agreed, of all of them. */
    int signingRate(int projectID) {
        int residents = 0, agreed = 0;
        SJsonArray all = seedArray("安置户");
        for (int i = 0; i < all.count(); i++) {
            SJsonDictionary r = (SJsonDictionary) all.getAt(i);
            if (r.getValue("项目ID", 0) != projectID) continue;
            residents++;
            if (agreedDevices.containsValue(r.getValue("身份证", ""))) agreed++;
        }
        return residents == 0 ? 0 : agreed * 100 / residents;
    }

    SJsonArray seedArray(String key) {
        return (SJsonArray) seed.getAt(key);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String lower = name.toLowerCase();
            byte[] body = readAll(ex.getRequestBody());
            if (lower.equals("neighbours.axd")) {
                rpc(ex, path, body);
            } else if (lower.equals("sailingdownload.axd")) {
                String md5 = query(ex, "md5");
                byte[] data = md5 == null ? null : files.get(md5);
                if (data == null) reply(ex, 404, new byte[0]);
                else reply(ex, 200, data);
            } else if (lower.equals("sailingupload.axd")) {
                reply(ex, 200, uploads.sailingUpload(ex, body).getBytes(StandardCharsets.UTF_8));
            } else if (lower.equals("seupload.axd")) {
                reply(ex, 200, uploads.seUpload(ex, body));
            } else {
                File f = new File(root, "www/" + name);
                if (name.isEmpty() || !f.isFile()) reply(ex, 404, new byte[0]);
                else {
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    String page = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    String project = query(ex, "projectID");
                    if (lower.equals("notice.aspx") && project != null) {
                        synchronized (this) {
                            page = page.replace("{rate}", String.valueOf(signingRate(DataTypeConv.ToInt(project))));
                        }
                    }
                    reply(ex, 200, page.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equalsIgnoreCase(key)) return part.substring(eq + 1);
        }
        return null;
    }

    void rpc(HttpExchange ex, String path, byte[] body) throws Exception {
        boolean base = "Y".equals(ex.getRequestHeaders().getFirst("BaseFunction"));
        String deviceID = ex.getRequestHeaders().getFirst("DeviceID");
        Device device = devices.get(deviceID);
        String pass = base ? "changeme" : (device == null ? null : device.password);
        if (pass == null) {
            reply(ex, 403, new byte[0]);
            return;
        }
        SJsonDictionary request = (SJsonDictionary) SNewJson.parse(new String(des(Cipher.DECRYPT_MODE, pass, body), StandardCharsets.UTF_8));
        SJsonDictionary params = SJsonDictionary.cast(request.getAt("params"));
        if (params == null) params = new SJsonDictionary();
        String function = request.getValue("function", "");
        int project = 0;
        int p = path.indexOf("/p");
        if (p >= 0 && path.lastIndexOf('/') > p) {
            project = DataTypeConv.ToInt(path.substring(p + 2, path.lastIndexOf('/')));
        }
        String answer;
        synchronized (this) {
            answer = project > 0
                    ? functions.project(device, project, function, params)
                    : functions.main(deviceID, device, request.getValue("mobile", ""), function, params);
        }
        reply(ex, 200, answer.isEmpty() ? new byte[0] : des(Cipher.ENCRYPT_MODE, pass, answer.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] des(int mode, String pass, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(pass.getBytes("UTF-8"))),
                new IvParameterSpec(Arrays.copyOf(pass.getBytes("UTF-8"), 8)));
        return cipher.doFinal(data);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    String newPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Starts the server on a port given as the first argument (0 or none: a free one). */
    public static void main(String[] args) throws Exception {
        NeighboursServer server = new NeighboursServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Neighbours server at " + server.baseUrl());
    }
}
