/*
 * Runs one in-memory HTTP server on a free loopback port, publishes its base URL through the
 * pitrackbike.server system property, and answers each request by the last segment of its path.
 * The form body is split into decoded parameters and answered under the server's lock, so the test
 * thread's addAccount, addDevice and clear calls never interleave with a request. Login and
 * registration are checked by an HMAC-SHA256 of email plus password under a fixed secret. Every
 * other page is checked by an HMAC under the account's own key over the account id plus
 * page-specific fields, before any device rule runs.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the account server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps accounts, their devices, positions and push registrations in memory and answers every
 * URL the app posts to. Each request's hash is checked: keyed with the login secret for login and
 * registration, with the account's key otherwise. start() points the app at it through the
 * system property pitrackbike.server.
 */
public class AccountServer {

    private static final String LOGIN_SECRET = "LOGIN_SECRET_PLACEHOLDER";
    private static final int RC_SUCCESS = 0, RC_AUTHENTICATION_ERROR = 1, RC_ACCOUNT_NOT_FOUND = 3,
            RC_EMAIL_EXISTS = 5, RC_DEVICE_EXITS_IN_ACCOUNT = 7, RC_DEVICE_NOT_FOUND = 8;
    private static AccountServer instance;

    public static class Account {
        public int id;
        public String email;
        public String password;
        public String key;
        public String registrationId;
        public int version;
    }

    public static class Device {
        public int accountId;
        public String name;
        public boolean alarm, find, light, alarmTriggered;
        public int motionSensitivity = 100;
        public int batteryLevel;
        public long alarmTime;
        public String simIccid;
        public final List<JSONObject> positions = new ArrayList<JSONObject>();
    }

    public final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Devices by their address as the app sends it: the MAC address as a decimal number. */
    public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final HttpServer server;
    private int nextAccountId = 1;

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracker/", this::handle);
        server.start();
        System.setProperty("pitrackbike.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/tracker/");
    }

    public static synchronized AccountServer start() throws IOException {
        if (instance == null) {
            instance = new AccountServer();
        }
        return instance;
    }

    public synchronized void clear() {
        accounts.clear();
        devices.clear();
    }

    public synchronized Account addAccount(String email, String sha1Password) {
        Account account = new Account();
        account.id = nextAccountId++;
        account.email = email;
        account.password = sha1Password;
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        account.key = hex(key);
        accounts.put(email, account);
        return account;
    }

    public synchronized Device addDevice(Account account, String address, String name) {
        Device device = new Device();
        device.accountId = account.id;
        device.name = name;
        devices.put(address, device);
        return device;
    }

    /** date in seconds */
    public synchronized void addPosition(String address, long date, double latitude, double longitude, int speed) throws JSONException {
        devices.get(address).positions.add(new JSONObject().put("date", date).put("latitude", latitude).put("longitude", longitude).put("speed", speed));
    }

    private Account accountById(String id) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.id).equals(id)) {
                return account;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        JSONObject reply;
        try {
            synchronized (this) {
                reply = answer(page, params);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String page, Map<String, String> p) throws JSONException {
        JSONObject reply = new JSONObject();
        String email = p.get("email"), password = p.get("password");
        if (page.equals("account_login.php") || page.equals("account_registration.php")) {
            if (!hmac(email + password, LOGIN_SECRET).equals(p.get("hash"))) {
                return reply.put("response_code", RC_AUTHENTICATION_ERROR);
            }
            Account account = accounts.get(email);
            if (page.equals("account_registration.php")) {
                if (account != null) {
                    return reply.put("response_code", RC_EMAIL_EXISTS);
                }
                addAccount(email, password);
                return reply.put("response_code", RC_SUCCESS);
            }
            if (account == null || !account.password.equals(password)) {
                return reply.put("response_code", RC_ACCOUNT_NOT_FOUND);
            }
            return reply.put("response_code", RC_SUCCESS).put("account_id", account.id).put("account_key", account.key);
        }

        String accountId = p.get("account_id"), address = p.get("device_address");
        Account account = accountById(accountId);
        String signed = accountId;
        switch (page) {
            case "account_delete.php":
                signed += email;
                break;
            case "account_update.php":
                signed += email + password;
                break;
            case "account_sign_out.php":
                signed += p.get("push_token");
                break;
            case "push_registration.php":
                signed += p.get("registration_id") + p.get("version");
                break;
            case "device_get_positions3.php":
                signed += address + p.get("position_id");
                break;
            case "device_set_remote.php":
            case "device_set_configuration.php":
                signed += address + p.get("alarm") + p.get("find") + p.get("light") + p.get("motion_sensitivity");
                break;
            case "app_start.php":
                break;
            default:
                signed += address;
                break;
        }
        if (account == null || !hmac(signed, account.key).equals(p.get("hash"))) {
            return reply.put("response_code", RC_AUTHENTICATION_ERROR);
        }

        Device device = devices.get(address);
        boolean isOwn = device != null && device.accountId == account.id;
        switch (page) {
            case "account_delete.php":
                accounts.remove(account.email);
                devices.values().removeIf(d -> d.accountId == account.id);
                break;
            case "account_update.php":
                accounts.remove(account.email);
                account.email = email;
                account.password = password;
                accounts.put(email, account);
                break;
            case "account_sign_out.php":
                account.registrationId = null;
                break;
            case "push_registration.php":
                account.registrationId = p.get("registration_id");
                account.version = Integer.parseInt(p.get("version"));
                break;
            case "app_start.php":
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Device> entry : devices.entrySet()) {
                    if (entry.getValue().accountId == account.id) {
                        list.put(toJson(entry.getValue()).put("name", entry.getValue().name).put("address", Long.parseLong(entry.getKey())));
                    }
                }
                reply.put("devices", list);
                break;
            case "device_add.php":
                if (device != null && !isOwn) {
                    return reply.put("response_code", RC_DEVICE_EXITS_IN_ACCOUNT);
                }
                if (device == null) {
                    int count = 1;
                    for (Device d : devices.values()) {
                        count += d.accountId == account.id ? 1 : 0;
                    }
                    device = addDevice(account, address, "Bike " + count);
                }
                device.simIccid = p.get("sim_iccid");
                reply.put("device_name", device.name);
                break;
            default:
                if (!isOwn) {
                    return reply.put("response_code", RC_DEVICE_NOT_FOUND);
                }
                answerDevice(page, p, device, reply);
                break;
        }
        return reply.put("response_code", RC_SUCCESS);
    }

    private void answerDevice(String page, Map<String, String> p, Device device, JSONObject reply) throws JSONException {
        switch (page) {
            case "device_remove.php":
                devices.values().remove(device);
                break;
            case "device_update.php":
                device.name = p.get("device_name");
                break;
            case "device_get_remote.php":
                reply.put("device", toJson(device));
                break;
            case "device_set_remote.php":
            case "device_set_configuration.php":
                device.alarm = p.get("alarm").equals("1");
                device.find = p.get("find").equals("1");
                device.light = p.get("light").equals("1");
                device.motionSensitivity = Integer.parseInt(p.get("motion_sensitivity"));
                break;
            case "device_get_positions3.php":
                JSONArray positions = new JSONArray();
                long latestId = Long.parseLong(p.get("position_id"));
                for (int i = (int) latestId; i < device.positions.size(); i++) {
                    positions.put(device.positions.get(i));
                }
                reply.put("positions", positions).put("alarm_time", device.alarmTime).put("is_alarm_triggered", device.alarmTriggered ? "1" : "0");
                break;
        }
    }

    private static JSONObject toJson(Device device) throws JSONException {
        return new JSONObject().put("alarm_on", device.alarm ? "1" : "0").put("find_on", device.find ? "1" : "0")
                .put("light_on", device.light ? "1" : "0").put("motion_sensitivity", device.motionSensitivity)
                .put("alarm_triggered", device.alarmTriggered ? "1" : "0").put("battery_level", device.batteryLevel);
    }

    private static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
