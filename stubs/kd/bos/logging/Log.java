package kd.bos.logging;

import java.util.logging.Logger;

/**
 * @description 平台替身：日志，转交 java.util.logging
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void info(String message) {
        logger.info(message);
    }
}
