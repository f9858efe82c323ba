package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description 平台替身：单据存于 JSON 数据文件（实体名 -> 记录数组），路径取系统属性 stub.data
 */
public class BusinessDataServiceHelper {

    /**
     * selectProperties is ignored and every matching record comes back with all its fields, unlike
     * the platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        JSONArray records = read().getJSONArray(entityName);
        return records == null ? new DynamicObject[0] : records.stream().map(record -> (JSONObject) record)
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(record -> new DynamicObject(entityName, record)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static Path dataFile() {
        return Paths.get(System.getProperty("stub.data", "stubs/data.json"));
    }

    public static JSONObject read() {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(JSONObject data) {
        try {
            Files.write(dataFile(), JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
