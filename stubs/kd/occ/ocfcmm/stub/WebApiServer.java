package kd.occ.ocfcmm.stub;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.occ.ocfcmm.webapi.SignResultWebApiPlugin;

/**
 * @description 启动程序（代替平台）：POST 的请求体交给插件，返回 ApiResult 的 JSON
 * 用法：WebApiServer 端口
 */
public class WebApiServer {

    public static void main(String[] args) throws IOException {
        serve(Integer.parseInt(args[0]), "/", body -> new SignResultWebApiPlugin().doCustomService(JSON.parseObject(body)));
    }

    /* 在端口上起 HTTP 服务，请求体交给 handler，返回值写成 JSON */
    public static HttpServer serve(int port, String path, Function<String, Object> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(path, exchange -> {
            String body;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
                body = in.lines().collect(Collectors.joining("\n"));
            }
            byte[] bytes = JSON.toJSONString(handler.apply(body)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
