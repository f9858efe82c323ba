package kd.bos.logging;

import java.util.logging.Logger;

/**
 * @description 平台替身：按类取日志
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
