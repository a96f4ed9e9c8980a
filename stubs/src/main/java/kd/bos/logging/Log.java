// Stand-in for the platform class kd.bos.logging.Log, written from this project's calls.
package kd.bos.logging;

import java.util.Arrays;

/**
 * A named logger writing to standard error. Messages may hold "{}" placeholders filled from the
 * args in order; a trailing Throwable arg left over after the placeholders is printed with its trace.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg, null, null);
    }

    public void info(String format, Object... args) {
        write("INFO", format, args, null);
    }

    public void warn(String msg) {
        write("WARN", msg, null, null);
    }

    public void warn(String msg, Throwable t) {
        write("WARN", msg, null, t);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args, null);
    }

    public void warn(Throwable t) {
        write("WARN", t.getMessage(), null, t);
    }

    public void error(String msg) {
        write("ERROR", msg, null, null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, null, t);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args, null);
    }

    public void error(Throwable t) {
        write("ERROR", t.getMessage(), null, t);
    }

    private void write(String level, String format, Object[] args, Throwable t) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        if (format != null && args != null) {
            int from = 0;
            int at;
            while (used < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[used] instanceof Object[]
                        ? Arrays.deepToString((Object[]) args[used]) : String.valueOf(args[used]));
                used++;
                from = at + 2;
            }
            sb.append(format.substring(from));
            if (t == null && used < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
        } else {
            sb.append(format);
        }
        synchronized (System.err) {
            System.err.println(level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }
}
