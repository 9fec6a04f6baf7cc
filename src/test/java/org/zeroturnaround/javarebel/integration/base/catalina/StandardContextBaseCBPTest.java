/*
 * Checks StandardContextBaseCBP against a real embedded Tomcat and against classes built in the
 * shared default pool. The first test needs CatalinaHost's patching, so that each servlet context
 * is registered on start and removed on stop. The other tests hand process classes that lack start
 * or stop.
 */
package org.zeroturnaround.javarebel.integration.base.catalina;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

public class StandardContextBaseCBPTest {

  private final ClassPool cp = ClassPool.getDefault();

  @Test
  public void registersEachContextOnStartAndUnregistersOnStop() throws Exception {
    Tomcat tomcat = CatalinaHost.start("/shop", "/blog");
    Set<?> registered = ServletIntegrationFactory.getInstance().getRegisteredServletContexts();
    for (Container child : tomcat.getHost().findChildren()) {
      assertTrue(registered.contains(((Context) child).getServletContext()));
    }
    tomcat.stop();
    // registered is the stub factory's own set rather than a copy, so it shows the removals done
    // by stop.
    assertTrue(registered.isEmpty());
  }

  @Test(expected = NotFoundException.class)
  public void failsWithoutStart() throws Exception {
    // The test expects process to throw NotFoundException for a class with no start method.
    new StandardContextBaseCBP().process(cp, null, cp.makeClass("NoStart"));
  }

  @Test
  public void rewritesStartAndLogsWhenStopIsMissing() throws Exception {
    // NoStop has a context field, bindThread and a start that calls it, but no stop method.
    CtClass ctClass = cp.makeClass("NoStop");
    ctClass.addField(CtField.make("org.apache.catalina.core.ApplicationContext context;", ctClass));
    ctClass.addMethod(CtNewMethod.make("ClassLoader bindThread() { return null; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void start() { bindThread(); }", ctClass));
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The stub logger prints to System.err, so stderr goes to a buffer and is restored in finally
    // even if process throws.
    System.setErr(new PrintStream(log, true));
    try {
      new StandardContextBaseCBP().process(cp, null, ctClass);
    }
    finally {
      System.setErr(err);
    }
    assertTrue(log.toString().contains("Catalina-Base"));
    assertTrue(ctClass.getRefClasses().contains("org.zeroturnaround.javarebel.ServletIntegrationFactory"));
  }
}
