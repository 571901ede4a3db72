// Stand-in for the app's logging library (com.fenvolin.lib.log): one Logger per tag.
package com.fenvolin.lib.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    public static Logger getLogger(String tag) {
        Logger logger = loggers.get(tag);
        if (logger == null) {
            logger = new Logger(tag);
            loggers.put(tag, logger);
        }
        return logger;
    }

    public static Logger getDefaultLogger() {
        return getLogger("default");
    }
}
