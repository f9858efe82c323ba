package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 平台替身：把单据按 id 写回数据文件
 */
public class SaveServiceHelper {

    public static void update(DynamicObject dataEntity) {
        JSONObject data = BusinessDataServiceHelper.read();
        JSONArray records = data.getJSONArray(dataEntity.getDataEntityType().getName());
        for (int i = 0; i < records.size(); i++) {
            if (dataEntity.getPkValue().equals(records.getJSONObject(i).getLong("id"))) {
                records.set(i, dataEntity.getValues());
            }
        }
        BusinessDataServiceHelper.write(data);
    }
}
