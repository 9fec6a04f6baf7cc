/*
 * Rewrites the bytecode of a context class that has a start and a stop method (or startInternal
 * and stopInternal) so that it registers its servlet context on start and unregisters it on stop.
 * In the start method, the first bindThread call is wrapped so that registration happens just
 * before it. The stop method's original body is kept as a new method, __stop, and the stop body is
 * replaced with a wrapper. Registration errors propagate out of process, while unregistration
 * errors are only logged.
 */
package org.zeroturnaround.javarebel.integration.base.catalina;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardContextBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source refer to names like RebelServletContext and
    // ServletIntegrationFactory without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("javax.naming.directory.DirContext");
    CtMethod startMethod = getStart(ctClass);
    registerServletContext(startMethod);
    // A failure here is logged rather than thrown, so the start instrumentation already applied is
    // kept.
    try {
      unregisterServletContext(ctClass);
    }
    catch (Exception e) {
      LoggerFactory.getLogger("Catalina-Base").error(e);
    }
  }

  /**
   * Throws NotFoundException when the class declares neither start nor startInternal.
   */
  private CtMethod getStart(CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("start");
    }
    catch (NotFoundException e) {
      // fall back to startInternal when start is not declared
      result = ctClass.getDeclaredMethod("startInternal");
    }
    return result;
  }

  private CtMethod getStop(CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("stop");
    }
    catch (NotFoundException e) {
      // fall back to stopInternal when stop is not declared
      result = ctClass.getDeclaredMethod("stopInternal");
    }
    return result;
  }

  private void registerServletContext(CtMethod startMethod) throws CannotCompileException {
    // A one-element array lets the anonymous editor flip the flag, so only the first bindThread
    // call is wrapped.
    final boolean[] registeredServletContext = new boolean[] { false };
    startMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("bindThread".equals(m.getMethodName()) && !registeredServletContext[0]) {
          registeredServletContext[0] = true;
          // After registering, $_ = $proceed($$) runs the original bindThread call with its
          // arguments and keeps its result.
          m.replace("{"
              + "  if (context != null && context.getFacade() instanceof RebelServletContext) {"
              + "    RebelServletContext sc = (RebelServletContext) context.getFacade();"
              +
              "    ServletIntegrationFactory.getInstance().registerServletContext(sc);"
              + "  }"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }

  private void unregisterServletContext(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = getStop(ctClass);
    // keep the original stop logic as __stop and wrap it
    ctClass.addMethod(CtNewMethod.copy(method, "__stop", ctClass, null));
    // sc is read before __stop runs, and the finally block unregisters it even when the original
    // stop throws.
    method.setBody("{"
        + "   RebelServletContext sc=null;"
        + "   if (context != null && context.getFacade() instanceof RebelServletContext) {"
        + "    sc = (RebelServletContext) context.getFacade();"
        + "  }"
        + "  try {"
        + "     $0.__stop($$);"
        + "   }"
        + "   finally {"
        + "     if (sc != null) {"
        + "      ServletIntegrationFactory.getInstance().unregisterServletContext(sc);"
        + "    }"
        + "  }"
        +
        " }");
  }
}
