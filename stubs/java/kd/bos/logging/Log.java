package kd.bos.logging;

/**
 * Stand-in for the platform's logger; "{}" in a format is replaced by the next argument.
 */
public interface Log {

    void info(String format, Object... args);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
