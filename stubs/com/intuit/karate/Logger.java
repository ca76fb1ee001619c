// Stand-in for Karate's Logger (the host, not used here): writes through SLF4J.
package com.intuit.karate;

import org.slf4j.LoggerFactory;

public class Logger {

    private final org.slf4j.Logger logger = LoggerFactory.getLogger("com.intuit.karate");

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

}
