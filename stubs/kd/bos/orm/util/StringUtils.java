package kd.bos.orm.util;

/**
 * @description 平台替身：字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
