package kd.bos.orm.query;

import java.util.Map;

/**
 * @description 平台替身：查询条件，"=" 条件以 and/or 组合，逐条记录求值
 */
public class QFilter {

    private String property;

    private Object value;

    private QFilter left;

    private QFilter right;

    private boolean or;

    /**
     * Ignores cp: each leaf tests string equality, unlike the platform, which applies the given
     * operator.
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    private QFilter(QFilter left, QFilter right, boolean or) {
        this.left = left;
        this.right = right;
        this.or = or;
    }

    public QFilter and(QFilter filter) {
        return new QFilter(this, filter, false);
    }

    public QFilter or(QFilter filter) {
        return new QFilter(this, filter, true);
    }

    public boolean test(Map<String, Object> record) {
        if (left == null) {
            Object actual = record.get(property);
            return actual != null && actual.toString().equals(String.valueOf(value));
        }
        return or ? left.test(record) || right.test(record) : left.test(record) && right.test(record);
    }
}
