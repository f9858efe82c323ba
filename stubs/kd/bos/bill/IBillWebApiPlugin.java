package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * @description 平台替身：web API 插件接口，由启动程序调用
 */
public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
