package com.melnelor.bdf.util.log;

import org.slf4j.LoggerFactory;

/** Stand-in for the framework's logger, writing to SLF4J. */
public class Loggers {

    public static void error(String message) {
        LoggerFactory.getLogger(Loggers.class).error(message);
    }
}
