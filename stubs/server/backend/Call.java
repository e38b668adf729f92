// Stands in for the app's backend server: one request to the replacement server and its answer.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Call {
    public final String path;
    public final JSONObject req;
    public final Map<String, String> form;
    public final Map<String, byte[]> files;
    private final BackendServer server;
    private final HttpExchange exchange;
    int status;
    String rspcode = "";

    Call(BackendServer server, HttpExchange exchange, String path, JSONObject req,
         Map<String, String> form, Map<String, byte[]> files) {
        this.server = server;
        this.exchange = exchange;
        this.path = path;
        this.req = req;
        this.form = form;
        this.files = files;
    }

    public void ok(JSONObject body) {
        if (!body.containsKey("rspcode")) {
            body.put("rspcode", "0000");
        }
        send(body);
    }

    public void send(JSONObject body) {
        rspcode = body.getString("rspcode") == null ? "" : body.getString("rspcode");
        String text = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
        reply(200, text.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    public void fail(String code, String desc) {
        JSONObject o = new JSONObject();
        o.put("rspcode", code);
        o.put("rspdesc", desc);
        send(o);
    }

    public void bytes(byte[] data, String contentType) {
        reply(200, data, contentType);
    }

    public void html(String page) {
        reply(200, page.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

    public void notFound() {
        reply(404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
    }

    public BackendServer server() {
        return server;
    }

    boolean answered() {
        return status != 0;
    }

    void reply(int code, byte[] data, String contentType) {
        if (status != 0) {
            throw new IllegalStateException("already answered: " + path);
        }
        status = code;
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } catch (IOException e) {
            server.log("write failed for " + path + ": " + e);
        }
    }
}
