// Stand-in for the app's server, which can't be had here. On 127.0.0.1 it registers devices
// (machine.ashx, machine_invite.ashx), lists the provinces (nemt_province.ashx) and a province's
// data files (nemt_files.ashx), and serves those files, honouring "Range: bytes=N-".
// Its data is stubs/data: provinces.txt ("id name" a line), the files that each province's
// xy.skin.dat holds (skin/), and xy.data.dat.
package io.soldador.nemt.stub;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    private static final File DATA = new File("stubs/data");

    private final HttpServer http;
    private final File folder;
    private final List<String[]> provinces = new ArrayList<>();
    private final Map<String, JSONObject> machines = new HashMap<>();

    /** Each request as "METHOD /path [Range] body", logged once its answer is ready, before it is sent. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Serves on the given port, or on a free one for 0. */
    public StubServer(int port) throws IOException {
        folder = Files.createTempDirectory("nemt-server").toFile();
        for (String line : Files.readAllLines(new File(DATA, "provinces.txt").toPath())) {
            String[] province = line.split(" ", 2);
            provinces.add(province);
            File dir = new File(folder, province[0]);
            dir.mkdirs();
            buildSkin(new File(dir, "xy.skin.dat"), Integer.parseInt(province[0]));
            Files.copy(new File(DATA, "xy.data.dat").toPath(), new File(dir, "xy.data.dat").toPath());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A file that the server serves for a province. */
    public File file(int province, String name) {
        return new File(folder, province + "/" + name);
    }

    public void stop() {
        http.stop(0);
    }

    private static void buildSkin(File file, int province) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("create table province(id int)");
            db.execSQL("insert into province(id) values(?)", new Object[]{province});
            db.execSQL("create table files(name text primary key, data blob)");
            for (File f : new File(DATA, "skin").listFiles()) {
                db.execSQL("insert into files(name, data) values(?, ?)",
                        new Object[]{"/" + f.getName(), Files.readAllBytes(f.toPath())});
            }
        } finally {
            db.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        exchange.setAttribute("log", exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range) + " " + body);
        try {
            JSONObject answer;
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(folder, path.substring("/files/".length())), range);
                return;
            } else if (path.equals("/machine.ashx")) {
                answer = machine(new JSONObject(body));
            } else if (path.equals("/machine_invite.ashx")) {
                answer = invite(new JSONObject(body));
            } else if (path.equals("/nemt_province.ashx")) {
                answer = provinces();
            } else if (path.equals("/nemt_files.ashx")) {
                answer = files(new JSONObject(body).getInt("p"));
            } else {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 200, "{\"r\":false}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Registers a device by its udid; the same udid keeps its machine id. */
    private synchronized JSONObject machine(JSONObject request) throws JSONException {
        String udid = request.getString("udid");
        JSONObject machine = machines.get(udid);
        if (machine == null) {
            machine = new JSONObject().put("machineid", 1001 + machines.size()).put("invite", 0).put("channel", 0);
            machines.put(udid, machine);
        }
        return new JSONObject(machine.toString()).put("r", true).put("project", 0);
    }

    private synchronized JSONObject invite(JSONObject request) throws JSONException {
        for (JSONObject machine : machines.values()) {
            if (machine.getInt("machineid") == request.getInt("machineid")) {
                machine.put("invite", request.getInt("invite")).put("channel", request.getInt("channel"));
                return new JSONObject().put("r", true);
            }
        }
        return new JSONObject().put("r", false);
    }

    private JSONObject provinces() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] province : provinces) {
            list.put(new JSONObject().put("d", Integer.parseInt(province[0])).put("n", province[1]));
        }
        return new JSONObject().put("p", list);
    }

    private JSONObject files(int province) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        File[] files = new File(folder, String.valueOf(province)).listFiles((dir, name) -> name.endsWith(".dat"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                list.put(new JSONObject().put("n", file.getName()).put("m", md5(bytes)).put("l", bytes.length)
                        .put("u", url() + "files/" + province + "/" + file.getName()));
            }
        }
        return new JSONObject().put("f", list);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int start = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (start >= bytes.length && start > 0) {
            send(exchange, 416, new byte[0]);
        } else if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, 206, Arrays.copyOfRange(bytes, start, bytes.length));
        } else {
            send(exchange, 200, bytes);
        }
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        log.add((String) exchange.getAttribute("log"));
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
