// Stand-in for the maker's oracle.spatial.util.Logger: named loggers with a level, lower levels
// meaning more output, that print to the streams added for their name. At the default level, INFO,
// the debug (level 3) and finest (level 0) messages print nothing.
package oracle.spatial.util;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
  public static final int FINEST = 0;
  public static final int FINE = 3;
  public static final int CONFIG = 4;
  public static final int INFO = 5;
  public static final int WARNING = 6;
  public static final int MSGS = 7;
  public static final int OFF = 8;
  private static final int DEBUG = 3;
  private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

  private volatile int level = INFO;
  private final List<PrintStream> streams = new CopyOnWriteArrayList<>();

  public static Logger getLogger(String name) {
    return loggers.computeIfAbsent(name, n -> new Logger());
  }

  public static void addGlobalOutputStream(PrintStream stream, String name) {
    getLogger(name).streams.add(stream);
  }

  public static void setGlobalLevel(int level, String name) {
    getLogger(name).level = level;
  }

  public int getLevel() {
    return level;
  }

  public void debug(String msg) {
    log(DEBUG, msg);
  }

  public void finest(String msg) {
    log(FINEST, msg);
  }

  private void log(int msgLevel, String msg) {
    if (msgLevel >= level) {
      for (PrintStream s : streams) s.println(msg);
    }
  }
}
