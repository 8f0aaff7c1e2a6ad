/* Stand-in of the platform's log factory: one logger per class, writing "time LEVEL [thread] name - message" lines
   to standard error, with slf4j-style {} placeholders; a Throwable (own argument or last vararg) prints its stack trace. */
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        public void info(String msg) {
            write("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            write("INFO", format(format, args), lastThrowable(args));
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        public void error(String format, Object... args) {
            write("ERROR", format(format, args), lastThrowable(args));
        }

        private void write(String level, String msg, Throwable t) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            PrintStream err = System.err;
            synchronized (err) {
                err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }

        /** Replaces each "{}" with the next argument; arguments left over are appended. */
        static String format(String format, Object[] args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            // Unlike slf4j, a backslash before {} does not escape it here.
            while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(toText(args[i++]));
                from = at + 2;
            }
            sb.append(format.substring(from));
            // Arguments left over are appended with a space before each, where slf4j drops them; a
            // trailing Throwable is left out because write prints its stack trace. E.g. format("a
            // {}", [1, 2]) gives "a 1 2".
            for (; i < args.length; i++) {
                if (!(i == args.length - 1 && args[i] instanceof Throwable)) {
                    sb.append(' ').append(toText(args[i]));
                }
            }
            return sb.toString();
        }

        private static String toText(Object o) {
            if (o instanceof Object[]) {
                return java.util.Arrays.deepToString((Object[]) o);
            }
            return String.valueOf(o);
        }
    }
}
