// Stand-in for the Adjust SDK's LogLevel: the log levels a config can be set to.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
