// Stand-in for the agent's API: loggers that write errors to standard error.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public static class Logger {
    private final String name;

    Logger(String name) {
      this.name = name;
    }

    public void error(Throwable t) {
      System.err.println(name + ": " + t);
    }
  }
}
