package kd.occ.ocfcmm.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import kd.occ.ocfcmm.business.helper.HttpClientHelper;

/**
 * @description 电子签章服务的替身：POST /download 返回 文件夹/合同编号.pdf 的 Base64
 * 用法：ElecSignServer 端口 uuid 文件夹
 */
public class ElecSignServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
    }

    public static HttpServer start(int port, String uuid, Path folder) throws IOException {
        return WebApiServer.serve(port, "/download", body -> download(uuid, folder, body));
    }

    private static JSONObject download(String uuid, Path folder, String body) {
        JSONObject result = new JSONObject();
        result.put("code", "1");
        String contract = HttpClientHelper.decryptAES(uuid, JSON.parseObject(body).getString("sign"));
        if (contract == null) {
            result.put("msg", "sign 解密失败");
            return result;
        }
        Path file = folder.resolve(JSON.parseObject(contract).getString("contractNo") + ".pdf");
        try {
            result.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
            result.put("code", "0");
            result.put("msg", "success");
        } catch (IOException e) {
            result.put("msg", "没有签署文件：" + file.getFileName());
        }
        return result;
    }
}
