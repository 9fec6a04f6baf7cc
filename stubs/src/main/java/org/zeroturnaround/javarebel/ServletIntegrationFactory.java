// Stand-in for the agent's API: keeps the servlet contexts registered with it.
package org.zeroturnaround.javarebel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServletIntegrationFactory {
  private static final ServletIntegrationFactory INSTANCE = new ServletIntegrationFactory();
  private final Set<RebelServletContext> registered = ConcurrentHashMap.newKeySet();

  public static ServletIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void registerServletContext(RebelServletContext context) {
    registered.add(context);
  }

  public void unregisterServletContext(RebelServletContext context) {
    registered.remove(context);
  }

  public Set<RebelServletContext> getRegisteredServletContexts() {
    return registered;
  }
}
