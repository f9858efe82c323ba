/*
 * Fetches the signed file of a contract from the e-signature service at system property
 * elecsign.url and stores it as an attachment of the bill. HttpClientHelper encrypts the bill
 * number under the uuid key and posts it. The JSON reply becomes an ElecHttpResult, whose Base64
 * data is decoded into the file.
 */
package kd.occ.ocfcmm.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;

/**
 * @description 电子签章服务的调用，服务地址取系统属性 elecsign.url
 */
public class ElecSignHelper {

    /* 打印log */
    private static Log logger = LogFactory.getLog(ElecSignHelper.class);

    /**
     * 下载签署文件，存为合同的附件（合同名称.pdf）；任何失败都以 code 不为 "0" 的结果返回
     */
    public static ElecHttpResult downloadSignFile(String kdappid, String uuid, String formId, String pkid, String billno, String contractname) {
        ElecHttpResult result;
        try {
            JSONObject params = new JSONObject();
            params.put("kdAppId", kdappid);
            // JSON.toJSONString quotes and escapes billno, so HT0001 gives the payload
            // {"contractNo":"HT0001"}.
            params.put("sign", HttpClientHelper.encryptAES(uuid, "{\"contractNo\":" + JSON.toJSONString(billno) + "}"));
            String response = HttpClientHelper.post(System.getProperty("elecsign.url") + "/download", params.toJSONString());
            result = JSON.parseObject(response, ElecHttpResult.class);
            if ("0".equals(result.getCode())) {
                AttachmentServiceHelper.upload(formId, pkid, contractname + ".pdf", Base64.getDecoder().decode(result.getData()));
            }
        } catch (Exception e) {
            // This also replaces a code "0" result when the upload throws, so a download whose
            // file could not be stored still counts as failed.
            result = new ElecHttpResult();
            result.setCode("1");
            result.setMsg(String.valueOf(e));
        }
        if (!"0".equals(result.getCode())) {
            logger.error("框架合同电子签章：下载签署文件失败，billno:" + billno + "; msg:" + result.getMsg());
        }
        return result;
    }
}
