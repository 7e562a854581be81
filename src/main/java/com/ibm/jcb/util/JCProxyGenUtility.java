package com.ibm.jcb.util;

import com.ibm.jcbimpl.JCBParameters;
import com.ibm.jcbimpl.JCProxyGenerator;

/**
* Utility for generating a proxy class independent from a running application.
*/
   
public final class JCProxyGenUtility
{
   private JCProxyGenUtility()
   {
   }

   /**
   * Start the proxy generation process.
   *
   * @param args Values in option positional order:
   * <ul>
   * <li> 0: targetClass (the name of the target class to create a proxy for)
   * <li> 1: proxyClass (the name of the proxy class to generate)
   * <li> 2: proxyClassPath (the directory where to place the generated proxy)
   * </ul>
   */

   public static final void main(String[] args)
   {
      // usage exits the JVM for any non-negative code, so the three args below are always present.
      if (args.length != 3) {
         usage(1);
      }
      String targetClass = args[0];
      String proxyClass = args[1];
      String proxyClassPath = args[2];
      try {
         // On failure the stack trace goes to stderr and the process ends with status 1, so the
         // success message is never printed.
         JCProxyGenerator.writeJCProxy(null, proxyClassPath, proxyClass, targetClass, null);
      } catch (Exception e) {
         System.err.println(e); e.printStackTrace(); System.exit(1);
      }
      System.err.println(JCBParameters.NLS.getString("W")); // proxy class was generated successfully
      System.exit(0);
   }

   private static void usage(int exitCode)
   {
      System.err.println(JCBParameters.NLS.getString("T")); // usage
      // A negative exit code prints the usage text and returns instead of exiting.
      if (exitCode >= 0)  System.exit(exitCode);
   }
}
