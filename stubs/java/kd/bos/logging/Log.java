/*
 * Stand-in of the host platform's logger; "{}" in a message takes the next argument.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message, Object... args) {
        logger.log(Level.FINE, () -> format(message, args));
    }

    public void info(String message, Object... args) {
        logger.log(Level.INFO, () -> format(message, args));
    }

    public void warn(String message, Object... args) {
        logger.log(Level.WARNING, () -> format(message, args));
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }

    private static String format(String message, Object[] args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
