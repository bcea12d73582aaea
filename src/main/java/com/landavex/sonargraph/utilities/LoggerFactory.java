package com.landavex.sonargraph.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out ILogger instances backed by java.util.logging, so the library needs no logging
 * dependency. debug maps to FINE, info to INFO, warn to WARNING and error to SEVERE.
 */
public final class LoggerFactory
{
    private LoggerFactory()
    {
    }

    public static ILogger getLogger(final Class<?> clazz)
    {
        assert clazz != null : "Parameter 'clazz' of method 'getLogger' must not be null";
        return new JdkLogger(Logger.getLogger(clazz.getName()));
    }

    private static final class JdkLogger implements ILogger
    {
        private final Logger m_logger;

        JdkLogger(final Logger logger)
        {
            m_logger = logger;
        }

        @Override
        public void debug(final String msg)
        {
            m_logger.fine(msg);
        }

        /**
         * Each "{}" in format is replaced by the next argument, in order, so "Response is {}"
         * with "OK" gives "Response is OK". Placeholders without an argument stay as they are.
         */
        @Override
        public void debug(final String format, final Object... args)
        {
            if (!m_logger.isLoggable(Level.FINE))
            {
                return;
            }
            final StringBuilder builder = new StringBuilder(format);
            int from = 0;
            for (final Object arg : args)
            {
                final int index = builder.indexOf("{}", from);
                if (index < 0)
                {
                    break;
                }
                final String value = String.valueOf(arg);
                builder.replace(index, index + 2, value);
                from = index + value.length();
            }
            m_logger.fine(builder.toString());
        }

        @Override
        public void info(final String msg)
        {
            m_logger.info(msg);
        }

        @Override
        public void warn(final String msg)
        {
            m_logger.warning(msg);
        }

        @Override
        public void warn(final String msg, final Throwable throwable)
        {
            m_logger.log(Level.WARNING, msg, throwable);
        }

        @Override
        public void error(final String msg)
        {
            m_logger.severe(msg);
        }

        @Override
        public void error(final String msg, final Throwable throwable)
        {
            m_logger.log(Level.SEVERE, msg, throwable);
        }
    }
}
