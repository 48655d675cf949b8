// Replacement for the Light deploy gateway ("deploygw" for offline packs, "gmuconfgw" for config packs), which can't
// be had here: a small HTTP server on loopback whose every answer is computed from a catalog folder.
//
// Catalog layout:
//   packs/<h5AppId>/<version>/...      the files of each version of an offline pack; the newest version is listed
//   packs/<h5AppId>/pack.json          optional fields copied into the pack's list entry (update_strategy, network,
//                                      jsapi_permission, virtualDomain, h5pkg_type, failbackUrl); "source": true
//                                      lists the zip as source_url, fetched through LightRequestHelper
//   full/<version>/...                 the full offline pack (www/, stream/, gmu/), listed as type "2"
//   configs/<aging|nonAging>/<version>/...   config packs (gmu/<name>.json inside)
//   configs/<aging|nonAging>/config.json     optional: updateStrategy, startTime, endTime, network
//
// A diff zip holds the new version's new and changed files and DiffManager.DELETED_LIST; its X-Light-Info header
// gives contentCRC32 (DiffManager.contentCRC32 of the new version) and fileId.
package com.wellebex.deploygw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.servicegmu.DiffManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeployGateway implements HttpHandler {
    private final File mCatalog;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private String mBaseUrl;

    public DeployGateway(File catalog) {
        mCatalog = catalog;
    }

    /** Serves on 127.0.0.1 (port 0 takes a free one) and gives the address for the gateway_url setting. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new DeployGateway(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject request = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            String[] parts = path.substring(1).split("/");
            if (path.equals("/deploygw/apppkg")) {
                sendJson(exchange, new JSONObject().put("err_no", 0).put("data", packList(request)));
            } else if (path.equals("/deploygw/apppkgList")) {
                sendJson(exchange, new JSONObject().put("err_no", 0).put("data", packsById(request)));
            } else if (path.equals("/gmuconfgw/appconfig")) {
                sendJson(exchange, new JSONObject().put("err_no", 0).put("data", configList()));
            } else if (parts.length == 4 && parts[0].equals("files") && !parts[1].equals("diff")) {
                // /files/<packs|configs>/<name>/<version>.zip and /files/full/-/<version>.zip
                File folder = parts[1].equals("full") ? new File(mCatalog, "full/" + zipVersion(parts[3]))
                        : new File(mCatalog, parts[1] + "/" + parts[2] + "/" + zipVersion(parts[3]));
                sendZip(exchange, folder, null, null);
            } else if (parts.length == 5 && parts[0].equals("files") && parts[1].equals("diff")) {
                // /files/diff/<h5AppId>/<old version>/<new version>.zip
                File pack = new File(mCatalog, "packs/" + parts[2]);
                sendZip(exchange, new File(pack, zipVersion(parts[4])), new File(pack, parts[3]), parts[2] + "-" + parts[3] + "-" + zipVersion(parts[4]));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String zipVersion(String name) {
        return name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }

    private JSONArray packList(JSONObject request) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (String id : children(new File(mCatalog, "packs"))) {
            list.put(packEntry(id, request));
        }
        String full = newest(new File(mCatalog, "full"));
        if (full != null) {
            list.put(new JSONObject().put("type", "2").put("version", full).put("network", "wifi,wwan")
                    .put("url", mBaseUrl + "/files/full/-/" + full + ".zip"));
        }
        return list;
    }

    private JSONObject packsById(JSONObject request) throws JSONException, IOException {
        JSONObject data = new JSONObject();
        JSONArray ids = request.optJSONArray("h5AppIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            if (newest(new File(mCatalog, "packs/" + id)) != null) {
                data.put(id, packEntry(id, request));
            }
        }
        return data;
    }

    private JSONObject packEntry(String id, JSONObject request) throws JSONException, IOException {
        File pack = new File(mCatalog, "packs/" + id);
        String version = newest(pack);
        JSONObject entry = readJson(new File(pack, "pack.json"));
        String url = mBaseUrl + "/files/packs/" + id + "/" + version + ".zip";
        entry.put(entry.optBoolean("source") ? "source_url" : "url", url);
        entry.remove("source");
        entry.put("h5AppId", id).put("version", version).put("type", "1");
        entry.put("virtualDomain", entry.optString("virtualDomain", id + ".vhost.light.com"));
        entry.put("network", entry.optString("network", "wifi,wwan"));
        JSONArray oldVersions = request.optJSONArray("oldVList");
        for (int i = 0; oldVersions != null && i < oldVersions.length(); i++) {
            JSONObject old = oldVersions.getJSONObject(i);
            String oldVersion = old.optString("oldV");
            if (id.equals(old.optString("businessIdentity")) && !version.equals(oldVersion)
                    && new File(pack, oldVersion).isDirectory()) {
                entry.put("diffUrl", mBaseUrl + "/files/diff/" + id + "/" + oldVersion + "/" + version + ".zip");
            }
        }
        return entry;
    }

    private JSONArray configList() throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (String type : Arrays.asList("nonAging", "aging")) {
            File folder = new File(mCatalog, "configs/" + type);
            String version = newest(folder);
            if (version != null) {
                JSONObject entry = readJson(new File(folder, "config.json"));
                entry.put("url", mBaseUrl + "/files/configs/" + type + "/" + version + ".zip");
                entry.put("gmuConfVersion", version);
                entry.put("confLifeTimeSwitch", "aging".equals(type) ? 1 : 0);
                entry.put("updateStrategy", entry.optInt("updateStrategy", 1));
                entry.put("network", entry.optString("network", "wifi,wwan"));
                list.put(entry);
            }
        }
        return list;
    }

    /** The newest version folder, or null. */
    private static String newest(File folder) {
        String newest = null;
        for (String name : children(folder)) {
            if (new File(folder, name).isDirectory() && BaseTool.compareVersion(name, newest) == 1) {
                newest = name;
            }
        }
        return newest;
    }

    private static List<String> children(File folder) {
        String[] names = folder.list();
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    /**
     * Zips folder, with an entry for each folder as zip tools make them; with a base folder, only what differs
     * from it, the deleted list and the info header.
     */
    private void sendZip(HttpExchange exchange, File folder, File base, String fileId) throws IOException, JSONException {
        if (!folder.isDirectory() || (base != null && !base.isDirectory())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        TreeMap<String, File> files = new TreeMap<>();
        list(folder, "", files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            TreeMap<String, File> baseFiles = new TreeMap<>();
            if (base != null) {
                list(base, "", baseFiles);
                StringBuilder deleted = new StringBuilder();
                for (String path : baseFiles.keySet()) {
                    if (!files.containsKey(path)) {
                        deleted.append(path).append('\n');
                    }
                }
                zip.putNextEntry(new ZipEntry(DiffManager.DELETED_LIST));
                zip.write(deleted.toString().getBytes(StandardCharsets.UTF_8));
                exchange.getResponseHeaders().add("X-Light-Info", new JSONObject()
                        .put("contentCRC32", DiffManager.contentCRC32(folder)).put("fileId", fileId).toString());
            }
            List<String> folders = new ArrayList<>();
            for (String path : files.keySet()) {
                byte[] content = Files.readAllBytes(files.get(path).toPath());
                File old = baseFiles.get(path);
                if (old == null || !Arrays.equals(content, Files.readAllBytes(old.toPath()))) {
                    for (int slash = path.indexOf('/'); slash > 0; slash = path.indexOf('/', slash + 1)) {
                        String folderEntry = path.substring(0, slash + 1);
                        if (!folders.contains(folderEntry)) {
                            folders.add(folderEntry);
                            zip.putNextEntry(new ZipEntry(folderEntry));
                        }
                    }
                    zip.putNextEntry(new ZipEntry(path));
                    zip.write(content);
                }
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void list(File folder, String prefix, TreeMap<String, File> files) {
        for (String name : children(folder)) {
            File child = new File(folder, name);
            if (child.isDirectory()) {
                list(child, prefix + name + "/", files);
            } else {
                files.put(prefix + name, child);
            }
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
