// Stand-in for the host platform (kd.bos): loggers that write to the console (SLF4J-style "{}" placeholders).
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalTime;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                write(System.out, "INFO", msg, null);
            }

            public void info(String format, Object... args) {
                write(System.out, "INFO", format, args);
            }

            public void warn(String msg, Throwable t) {
                write(System.err, "WARN", msg, new Object[]{t});
            }

            public void error(Throwable t) {
                write(System.err, "ERROR", String.valueOf(t), new Object[]{t});
            }

            public void error(String msg, Throwable t) {
                write(System.err, "ERROR", msg, new Object[]{t});
            }

            public void error(String format, Object... args) {
                write(System.err, "ERROR", format, args);
            }

            private void write(PrintStream out, String level, String format, Object[] args) {
                StringBuilder sb = new StringBuilder(String.valueOf(format));
                Throwable t = null;
                for (int i = 0; args != null && i < args.length; i++) {
                    int at = sb.indexOf("{}");
                    if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(args[i]));
                    } else if (args[i] instanceof Throwable) {
                        t = (Throwable) args[i];
                    }
                }
                synchronized (out) {
                    out.println(LocalTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                    if (t != null) {
                        t.printStackTrace(out);
                    }
                }
            }
        };
    }
}
