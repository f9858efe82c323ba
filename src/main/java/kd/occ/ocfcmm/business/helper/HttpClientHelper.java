/*
 * Serves the e-signature calls: it encrypts the sign parameter and posts JSON. encryptAES and
 * decryptAES each build their own AES/ECB/PKCS5Padding cipher from the key's UTF-8 bytes, carry
 * ciphertext as standard Base64 and turn any failure into null. post writes the body and returns
 * the reply lines joined by \n.
 */
package kd.occ.ocfcmm.business.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description 电子签章的 AES 加解密（秘钥为 uuid，密文 Base64）及 HTTP 请求
 */
public class HttpClientHelper {

    public static String encryptAES(String key, String content) {
        try {
            // The key's UTF-8 bytes are the AES key, so they must number 16, 24 or 32; any other
            // length makes init throw and this return null.
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /* 解密失败返回 null */
    public static String decryptAES(String key, String content) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(content));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cipher objects keep state between calls, so each call gets its own instead of sharing one.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /* POST 一个 JSON 请求体，返回响应体 */
    public static String post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection.getInputStream throws IOException for status 400 and above, so error
        // replies reach the caller as exceptions, not as bodies.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return in.lines().collect(Collectors.joining("\n"));
        }
    }
}
