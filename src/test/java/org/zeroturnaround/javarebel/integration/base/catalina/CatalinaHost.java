/*
 * Rewrites Tomcat's StandardContext with StandardContextBaseCBP and makes ApplicationContextFacade
 * implement RebelServletContext, then starts an embedded Tomcat whose contexts use those rewritten
 * classes. start always calls instrument before it creates any Tomcat object, because the changed
 * bytecode must be defined before the JVM loads the original classes. main prints the
 * ServletIntegrationFactory set after start and again after stop.
 */
package org.zeroturnaround.javarebel.integration.base.catalina;

import org.apache.catalina.core.Constants;
import org.apache.catalina.startup.Tomcat;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/** Example: plays the agent's part for an embedded Tomcat. */
public class CatalinaHost {

  /** Once per JVM, as the agent does. */
  private static synchronized void instrument() throws Exception {
    ClassPool cp = ClassPool.getDefault();
    CtClass context = cp.get("org.apache.catalina.core.StandardContext");
    // toClass freezes a CtClass in the shared default pool, so a frozen StandardContext means an
    // earlier call already defined both classes.
    if (context.isFrozen()) {
      return;
    }
    CtClass facade = cp.get("org.apache.catalina.core.ApplicationContextFacade");
    facade.addInterface(cp.get("org.zeroturnaround.javarebel.RebelServletContext"));
    new StandardContextBaseCBP().process(cp, CatalinaHost.class.getClassLoader(), context);
    // Both classes are defined beside Constants, in its class loader and package.
    facade.toClass(Constants.class);
    context.toClass(Constants.class);
  }

  /** Starts an embedded Tomcat with one context for each path. */
  static Tomcat start(String... paths) throws Exception {
    instrument();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir("target/tomcat");
    for (String path : paths) {
      tomcat.addContext(path, null);
    }
    tomcat.start();
    return tomcat;
  }

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = start(args);
    ServletIntegrationFactory factory = ServletIntegrationFactory.getInstance();
    System.out.println("Registered after start: " + factory.getRegisteredServletContexts());
    tomcat.stop();
    System.out.println("Registered after stop: " + factory.getRegisteredServletContexts());
    tomcat.destroy();
  }
}
