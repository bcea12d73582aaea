/*
 * Logging contract with debug, info, warn and error levels; warn and error can also carry a
 * Throwable.
 */
package com.landavex.sonargraph.utilities;

public interface ILogger
{
    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable throwable);

    void error(String msg);

    void error(String msg, Throwable throwable);
}
