// Stand-in for the agent's API: base of the class processors it calls.
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;

public abstract class JavassistClassBytecodeProcessor {
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
