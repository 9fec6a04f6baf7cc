// Stand-in for the agent's API: loggers that write errors to standard error.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    return t -> System.err.println(name + ": " + t);
  }

  public interface Logger {
    void error(Throwable t);
  }
}
