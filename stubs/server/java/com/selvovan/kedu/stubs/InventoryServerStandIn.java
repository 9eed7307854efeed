/*
 * Stand-in for the inventory server: a small HTTP server on 127.0.0.1 with the two endpoints that
 * the stock-take screen calls, serving the tasks of inventory-tasks.json and recording each check
 * so that a later load shows it.
 */
package com.selvovan.kedu.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryServerStandIn {
    private final HttpServer server;
    private final JSONObject tasks;
    private final List<Integer> checks = Collections.synchronizedList(new ArrayList<>());
    private int refusals = 0;

    /**
     * Serves on 127.0.0.1 at the port given; 0 takes a free one.
     */
    public InventoryServerStandIn(int port) throws IOException, JSONException {
        try (InputStream in = InventoryServerStandIn.class.getResourceAsStream("/inventory-tasks.json")) {
            tasks = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/pandians-equ/", exchange -> handle(exchange, this::load));
        server.createContext("/v2/pandians", exchange -> handle(exchange, this::check));
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The ids of the items checked so far, in the order the checks came.
     */
    public List<Integer> getChecks() {
        return new ArrayList<>(checks);
    }

    /**
     * The next count checks are answered with status 500 and not recorded.
     */
    public synchronized void refuseChecks(int count) {
        refusals = count;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        String answer(HttpExchange exchange) throws IOException, JSONException;
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status = 200;
        String body;
        try {
            if (exchange.getRequestHeaders().getFirst("token") == null) {
                status = 401;
                body = "{\"msg\":\"no token\"}";
            } else {
                body = endpoint.answer(exchange);
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"msg\":\"bad request\"}";
        } catch (IllegalStateException e) {
            status = 500;
            body = "{\"msg\":\"server error\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String load(HttpExchange exchange) throws JSONException {
        String path = exchange.getRequestURI().getPath();
        String taskId = path.substring(path.lastIndexOf('/') + 1);
        JSONArray items = tasks.optJSONArray(taskId);
        return new JSONObject().put("data", items == null ? new JSONArray() : items).toString();
    }

    private synchronized String check(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int id = request.getInt("panDianDepartEquId");
        if (refusals > 0) {
            refusals--;
            throw new IllegalStateException("check refused");
        }
        for (Iterator<String> taskIds = tasks.keys(); taskIds.hasNext(); ) {
            JSONArray items = tasks.getJSONArray(taskIds.next());
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getInt("panDianDepartEquId") == id) {
                    items.getJSONObject(i).put("panDianCode", request.getString("panDianCode"));
                }
            }
        }
        checks.add(id);
        return "{\"code\":200}";
    }
}
