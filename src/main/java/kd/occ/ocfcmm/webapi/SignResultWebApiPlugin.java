/*
 * Handles an asynchronous e-signature result callback and records the outcome on the matching
 * contract. It finds the AES key for the caller's kdAppId in contractsubject, decrypts the sign
 * payload, and reads the contract number, time, user id and result code from its data object. It
 * then looks up the signer's company name in contractsubject, or in companyauth if there is none.
 * It finds a contract in one of three contract forms, moves its sign status on according to
 * whether the signer is the first or second party, and saves it. When both parties have signed,
 * the signed file is also downloaded through ElecSignHelper.
 */
package kd.occ.ocfcmm.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocfcmm.business.helper.ElecSignHelper;
import kd.occ.ocfcmm.business.helper.HttpClientHelper;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;

/**
 * @description 处理电子签章签署结果的回调通知，更新合同的签署状态
 *
 */
public class SignResultWebApiPlugin implements IBillWebApiPlugin {

    /* 打印log */
    private static Log logger = LogFactory.getLog(SignResultWebApiPlugin.class);

    /* 待查找的合同表单 */
    private static String[] formIds = new String[]{"ocfcmm_salcontract", "ocfcmm_salsupagrt", "ocfcmm_salendagrt"};

    /**
     * Returns success only when every step through the save completes. Any exception inside the
     * try, including the KDException thrown by each failed check, is turned into ApiResult.ex. An
     * empty parameter map or duplicate contractsubject matches return ApiResult.fail directly
     * instead.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        logger.error("框架合同电子签章回调：开始回调");
        // A null or empty map is rejected before any lookup, so there is no contract number to log
        // yet.
        if (CollectionUtils.isEmpty(params)) {
            logger.warn("框架合同电子签章：billno:null; 异步信息通知信息为空");
            return ApiResult.fail(ResManager.loadKDString("异步通知内容为空", "SignResultWebApiPlugin_10",
                    "occ-ocfcmm-webapi", new Object[0]), "500");
        }
        // Declared outside the try so the catch block can log it; it stays null if the failure
        // happens before the decrypted payload is read.
        String billno = null;
        logger.error("框架合同电子签章：签章回调参数：" + JSON.toJSONString(params));
        // A missing kdAppId or sign entry makes toString throw a NullPointerException, which the
        // catch block turns into an exception result.
        try {
            // 获取请求参数中的kdappid和sign
            String kdappid = params.get("kdAppId").toString();
            // 获取kdappid对应的uuid秘钥
            QFilter kdappidFilter = new QFilter("kdappid", "=", kdappid);
            // Only a subject whose resultcode is "1" supplies the key for this kdAppId.
            QFilter resultcodeFilter = new QFilter("resultcode", "=", "1");
            DynamicObject subject = BusinessDataServiceHelper.loadSingle("contractsubject",
                    "id,uuid,resultcode,resultdesc",
                    new QFilter[]{kdappidFilter.and(resultcodeFilter)});

            if (subject == null) {
                logger.error("框架合同电子签章：获取kdappid为:" + kdappid + "的contractsubject失败");
                throw new KDException(new ErrorCode("sign notify error", ResManager.loadKDString("获取uuid失败,param:kdappid", "SignResultWebApiPlugin_0",
                        "occ-ocfcmm-webapi", new Object[0]) + kdappid));
            }
            // The uuid is the AES key for decrypting the sign value below and is passed again to
            // the file download.
            String uuid = subject.getString("uuid");
            String sign = params.get("sign").toString();
            if (StringUtils.isEmpty(uuid) || StringUtils.isEmpty(sign)) {
                logger.error("框架合同电子签章：获取uuid失败：uuid=" + uuid);
                throw new KDException(new ErrorCode("sign notify error", MessageFormat.format(ResManager.loadKDString("获取uuid失败,param:kdappid:{0}; uuid:{1}", "SignResultWebApiPlugin_11",
                        "occ-ocfcmm-webapi", new Object[0]), kdappid, uuid)));
            }
            // Decrypts sign with uuid as the key; an empty result is treated as a decryption
            // failure.
            String signStr = HttpClientHelper.decryptAES(uuid, sign);
            logger.error("框架合同电子签章：回调签章参数" + signStr);
            if (StringUtils.isEmpty(signStr)) {
                logger.error("框架合同电子签章：解密失败：" + JSON.toJSONString(signStr));
                throw new KDException(new ErrorCode("sign notify error", MessageFormat.format(ResManager.loadKDString("AES解密失败,param:kdappid:{0}; uuid:{1}", "SignResultWebApiPlugin_1",
                        "occ-ocfcmm-webapi", new Object[0]), kdappid, uuid)));
            }

            // Expects a payload shaped like
            // {"data":{"resultCode":..,"contractNo":..,"createTime":..,"userId":..}}. A different
            // shape makes a cast or toString throw, and the catch block handles it.
            JSONObject jsonObject = (JSONObject) JSON.parse(signStr);
            JSONObject data = (JSONObject) jsonObject.get("data");
            String resultCode = (String) data.get("resultCode");
            billno = data.get("contractNo").toString();
            String createTime = data.get("createTime").toString();
            String userId = data.get("userId").toString();
            // The check comes after billno is read so the failure message can name the contract. A
            // null resultCode also fails it, because the comparison is made on the literal "1".
            if (!"1".equalsIgnoreCase(resultCode)) {
                logger.error("框架合同电子签章： billno:" + billno + ";签署返回状态:失败");
                throw new KDException(new ErrorCode("sign notify error", String.format(ResManager.loadKDString("签署失败billno:%s", "SignResultWebApiPlugin_2",
                        "occ-ocfcmm-webapi", new Object[0]), billno)));
            }
            // The same companyid filter on userId is used for both the contractsubject lookup and
            // the companyauth lookup.
            QFilter filter = new QFilter("companyid", "=", userId);
            // 获取签署方公司名称，先查contractsubject，查不到再查companyauth
            String name = null;
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("contractsubject",
                    "id,fiorg.ffirmname,resultcode,resultdesc",
                    new QFilter[]{filter});
            // contractsubject takes priority and must match exactly one row. Several matches end
            // the call with a fail result instead of an exception.
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                if (dynamicObjects.length != 1) {
                    logger.error("框架合同电子签章：billno:" + billno + "存在多个companyid为" + userId + "的数据");
                    return ApiResult.fail("框架合同电子签章：billno:" + billno + "存在多个companyid为" + userId + "的数据");
                }
                name = dynamicObjects[0].getString("fiorg.ffirmname");
            } else {
                // Reached only when contractsubject has no row; here both zero matches and several
                // matches throw.
                dynamicObjects = BusinessDataServiceHelper.load("companyauth",
                        "id,bizpartner.name,resultcode,resultdesc",
                        new QFilter[]{filter});
                if (dynamicObjects == null || dynamicObjects.length <= 0) {
                    logger.error("框架合同电子签章：billno:" + billno + "不存在companyid为" + userId + "的数据");
                    throw new KDException(new ErrorCode("sign notify error", MessageFormat.format(ResManager.loadKDString("billno:{0}不存在companyid为{1}的数据", "SignResultWebApiPlugin_3",
                                    "occ-ocfcmm-webapi", new Object[0]), billno, userId)));
                }
                if (dynamicObjects.length != 1) {
                    logger.error("框架合同电子签章：billno:" + billno + " ;在companyauth找到多个companyid为" + userId + "的数据");
                    throw new KDException(new ErrorCode("sign notify error", MessageFormat.format(ResManager.loadKDString("billno:{0};在companyauth找到多个companyid为{1}的数据","SignResultWebApiPlugin_5",
                            "occ-ocfcmm-webapi", new Object[0]), billno, userId)));
                }
                name = dynamicObjects[0].getString("bizpartner.name");
            }
            // The name must be non-empty because it is the value matched against party1st and
            // party2nd when finding the contract.
            if (StringUtils.isEmpty(name)) {
                logger.error("框架合同电子签章：billno:" + billno + ";在contractsubject或companyauth中找到了companyid为" + userId + "的数据，但名称为空");
                throw new KDException(new ErrorCode("sign notify error", MessageFormat.format(ResManager.loadKDString("billno:{0};在contractsubject或companyauth中找到了companyid为{1}的数据，但名称为空", "SignResultWebApiPlugin_6",
                        "occ-ocfcmm-webapi", new Object[0]), billno, userId)));
            }
            // 按合同编码、审核状态及甲乙方名称依次在各合同表单中查找
            QFilter billnoFilter = new QFilter("billno", "=", billno);
            QFilter billstatus = new QFilter("billstatus", "=", "C");
            QFilter party1stFilter = new QFilter("party1st", "=", name);
            QFilter party2ndFilter = new QFilter("party2nd", "=", name);
            // Combined filter: billno equals the contract number AND billstatus is "C" AND
            // (party1st equals name OR party2nd equals name).
            QFilter contractFilter = billnoFilter.and(billstatus).and(party1stFilter.or(party2ndFilter));
            DynamicObject contract = null;
            // Forms are searched in array order. The first form that returns any row wins, and
            // only that row is used, so a same-numbered contract in a later form is never updated.
            for (String formId : formIds) {
                DynamicObject[] contracts = BusinessDataServiceHelper.load(formId, "id,billname,signstatus,signer,signdate,party1st,party2nd",
                        new QFilter[]{contractFilter});
                if (contracts != null && contracts.length > 0) {
                    contract = contracts[0];
                    break;
                }
            }

            if (contract == null) {
                logger.error("框架合同电子签章：billno:" + billno + ";系统中不存在合同编码等于" + billno + "甲乙方名称等于" + name + "的数据");
                throw new KDException(new ErrorCode("sign notify error", MessageFormat.format(ResManager.loadKDString("系统中不存在合同编码等于{0},甲乙方名称等于{1}的数据", "SignResultWebApiPlugin_8",
                        "occ-ocfcmm-webapi", new Object[0]), billno, name)));
            }

            String party1st = contract.getString("party1st");
            String party2nd = contract.getString("party2nd");
            String signstatus = contract.getString("signstatus");
            String contractname = contract.getString("billname");
            // The entity name and primary key identify the contract to the download helper.
            String formId = contract.getDataEntityType().getName();
            String pkid = String.valueOf(contract.getPkValue());
            // The first party is checked first, so if both party names equal the signer's name,
            // the first-party branch applies. Example: a first-party notice on a contract in
            // status D sets it to B, stamps signdate and downloads the file. Statuses other than
            // the two handled in each branch leave the contract unchanged, but it is still saved.
            if (name.equalsIgnoreCase(party1st)) {
                if ("F".equalsIgnoreCase(signstatus)) {
                    // 更新签署状态（甲方已签署）
                    contract.set("signstatus", "E");
                    // createTime is read as epoch milliseconds; a non-numeric value throws
                    // NumberFormatException and nothing is saved.
                    contract.set("signdate", new Date(Long.parseLong(createTime)));
                } else if ("D".equalsIgnoreCase(signstatus)) {
                    // 更新签署状态（双方已签署）
                    contract.set("signstatus", "B");
                    contract.set("signdate", new Date(Long.parseLong(createTime)));
                    // 下载签署文件
                    ElecHttpResult signFile = ElecSignHelper.downloadSignFile(kdappid, uuid, formId, pkid, billno, contractname);
                    // The download outcome is only logged; a code other than "0" does not stop the
                    // status update from being saved.
                    logger.info("框架合同电子签章：下载结果:" + (signFile.getCode().equals("0") ? "成功" : "失败") + "; msg:formid:" + formId + "; pkid:" + pkid + " ;billno:" + billno);
                }
            } else if (name.equalsIgnoreCase(party2nd)) {
                // Second-party transitions mirror the first-party ones: F becomes D, and E becomes
                // B with the signed file downloaded.
                if ("F".equalsIgnoreCase(signstatus)) {
                    // 更新签署状态（乙方已签署）
                    contract.set("signstatus", "D");
                    contract.set("signdate", new Date(Long.parseLong(createTime)));
                } else if ("E".equalsIgnoreCase(signstatus)) {
                    // 更新签署状态（双方已签署）
                    contract.set("signstatus", "B");
                    contract.set("signdate", new Date(Long.parseLong(createTime)));
                    // 下载签署文件
                    ElecHttpResult signFile = ElecSignHelper.downloadSignFile(kdappid, uuid, formId, pkid, billno, contractname);
                    logger.info("框架合同电子签章：下载结果:" + (signFile.getCode().equals("0") ? "成功" : "失败") + "; msg:formid:" + formId + "; pkid:" + pkid + " ;billno:" + billno);
                }
            }
            /**
             * 保存回调信息
             */
            logger.info("框架合同电子签章：  保存成功");
            // Runs whether or not the status changed, writing the in-memory changes back to the
            // contract form.
            SaveServiceHelper.update(contract);

        } catch (Exception e) {
            logger.error("框架合同电子签章：billno:" + billno + ";异步信息通知失败：" + e.getMessage());
            // The exception is wrapped in the returned result rather than rethrown.
            return ApiResult.ex(e);
        }
        // Reached only after the update call returns without an exception.
        logger.info("框架合同电子签章： 回调成功" + "billno:" + billno);
        return ApiResult.success("框架合同电子签章： 回调成功");
    }

}
