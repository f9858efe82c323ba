package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * @description 平台替身：一条单据数据，属性名与数据文件中的扁平属性名一致
 */
public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return ((Number) values.get("id")).longValue();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType();
    }

    /* 单据类型，名称即表单标识 */
    public class DynamicObjectType {

        public String getName() {
            return entityName;
        }
    }
}
