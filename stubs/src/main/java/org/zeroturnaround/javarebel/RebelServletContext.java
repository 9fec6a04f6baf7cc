// Stand-in for the agent's API: marks a servlet context the agent integrates with.
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
}
