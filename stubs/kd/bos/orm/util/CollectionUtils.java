package kd.bos.orm.util;

import java.util.Map;

/**
 * @description 平台替身：集合工具
 */
public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
