package com.ibm.jcbimpl;

import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
   Defines the various environment parameters.
   <p>
   The values are read from the com.ibm.jcb.resources.JCB resource bundle.
   <p>
   In case the bundle can not be found, or a value in it is invalid, the
   default parameters are used.
 */

public final class JCBParameters {
  /**
     RUN_FINALIZERS_ON_EXIT requests that finalizers are run when the
     virtual machine exits. Calling Runtime.runFinalizersOnExit(true)
     is a deprecated way to achieve this; failures of that call are
     ignored.

     Default value is <b>true</b>.
  */
  public static boolean RUN_FINALIZERS_ON_EXIT = true;

  /**
     CACHE_PROXIES avoids instantiation and registration of duplicate
     remote objects.

     Default value is <b>true</b>.
  */
  public static boolean CACHE_PROXIES = true;

  /**
     DISPOSE_GUI allows disposal of GUI objects when their tokens are
     released from an ObjectPool.

     Default value is <b>true</b>.
  */
  public static boolean DISPOSE_GUI = true;

  /**
     WINDOW_MESSAGES allows display of messages in a window.

     Default value is <b>false</b>.
  */
  public static boolean WINDOW_MESSAGES = false;

  /**
     LOOPBACK allows a JCB node to specify that only "local" clients
     may connect.

     Default value is <b>false</b>.
  */
  public static boolean LOOPBACK = false;

  /**
     SHARED_CLASSES allows a proxy class's transmission to a remote
     host to be omitted if it is already located there.

     Default value is <b>true</b>.
  */
  public static boolean SHARED_CLASSES = true;

  /**
     PROXY_CLASS_PATH destination of generated proxy classes.
     If PROXY_CLASS_PATH is not an existing, writable directory, it is
     ignored.

     Default value is <b>not defined</b>.
  */
  public static String PROXY_CLASS_PATH;

  /**
     LOG_PATH destination of log file.
     If LOG_PATH is not an existing, writable directory, it is ignored.

     Default value is <b>not defined</b>.
  */
  public static String LOG_PATH;

  /**
     COMPILER is the JDK compiler to be used.

     Default value is <b>not defined</b>.
  */
  public static String COMPILER;

  /**
     COMPILER_ERR captures the compiler error messages.

     Default value is <b>true</b>.
  */
  public static boolean COMPILER_ERR = true;

  /** JAVAC_MAIN compiler main class */
  public static Class JAVAC_MAIN;

  /** JC_SUPPLIER_PORT allows JCB to connect to a JCSupplier */
  public static int JC_SUPPLIER_PORT = 0x1001;

  /** JC_SUPPLIER_PORT_RANGE allows JCB to connect to a JCSupplier */
  public static int JC_SUPPLIER_PORT_RANGE = 8;

  public static int MAX_NUM_INVOKERS = 64;

  /** newline sequence. */
  public static final String nl = System.getProperty("line.separator");

  // number of tokens for ObjectPools
  public static int INITIAL_NO_OF_TOKENS = 100;

  // the increment size for the ObjectPools
  public static int INC_SIZE = 0;

  public static int TIMEOUT = 120000;

  public static int OUTPUT_BUF_SIZE = 4096;

  public static int INPUT_BUF_SIZE = 4096;

  public static byte NO_OF_CONNECTIONS = 3;

  public static ResourceBundle JCB = null;

  /** Resource bundle for MRI strings. */
  public static ResourceBundle NLS = null;

  static {
    try {
      NLS = ResourceBundle.
          getBundle("com.ibm.jcb.resources.MRI", Locale.getDefault());
    } catch (Throwable e) {
      e.printStackTrace();
      // without the message bundle there is nothing to report with
      try {
        System.exit(1);
      } catch (Throwable t) {}
    }

    try {
      JCB = ResourceBundle.getBundle("com.ibm.jcb.resources.JCB", Locale.getDefault());
    } catch (MissingResourceException e) {
      System.err.println(NLS.getString("\u0002"));
    }

    if(JCB != null){
      try {
        RUN_FINALIZERS_ON_EXIT = 
            (Boolean.valueOf(JCB.getString("RUN_FINALIZERS_ON_EXIT"))). 
            booleanValue();
      } catch (Exception e) {
        PrintOtherEx("RUN_FINALIZERS_ON_EXIT", String.
                     valueOf(RUN_FINALIZERS_ON_EXIT));
      }
      try {
        CACHE_PROXIES = 
            (Boolean.valueOf(JCB.getString("CACHE_PROXIES"))).
            booleanValue();
      } catch (Exception e) {
        PrintOtherEx("CACHE_PROXIES", String.valueOf(CACHE_PROXIES));
      }
      try {
        DISPOSE_GUI = 
            (Boolean.valueOf(JCB.getString("DISPOSE_GUI"))).
            booleanValue();
      } catch (Exception e) {
        PrintOtherEx("DISPOSE_GUI", String.valueOf(DISPOSE_GUI));
      }
      try {
        WINDOW_MESSAGES = 
            (Boolean.valueOf(JCB.getString("WINDOW_MESSAGES"))).
            booleanValue();
      } catch (Exception e) {
        PrintOtherEx("WINDOW_MESSAGES", String.valueOf(WINDOW_MESSAGES));
      }
      try {
        LOOPBACK =  
            (Boolean.valueOf(JCB.getString("LOOPBACK"))).
            booleanValue();
      } catch (Exception e) {
        PrintOtherEx("LOOPBACK", String.valueOf(LOOPBACK));
      }
      try {
        SHARED_CLASSES = 
            (Boolean.valueOf(JCB.getString("SHARED_CLASSES"))).
            booleanValue();
      } catch (Exception e) {
        PrintOtherEx("SHARED_CLASSES", String.valueOf(SHARED_CLASSES));
      }
      try {
        JC_SUPPLIER_PORT_RANGE = Integer.parseInt(JCB.getString("JC_SUPPLIER_PORT_RANGE"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("JC_SUPPLIER_PORT_RANGE",
                               String.valueOf(JC_SUPPLIER_PORT_RANGE));
      } catch (Exception e) {
        PrintOtherEx("JC_SUPPLIER_PORT_RANGE",
                     String.valueOf(JC_SUPPLIER_PORT_RANGE));
      }
      try {
        JC_SUPPLIER_PORT = Integer.parseInt(JCB.getString("JC_SUPPLIER_PORT"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("JC_SUPPLIER_PORT",
                               String.valueOf(JC_SUPPLIER_PORT));
      } catch (Exception e) {
        PrintOtherEx("JC_SUPPLIER_PORT",
                     String.valueOf(JC_SUPPLIER_PORT));
      }
      try {
        INITIAL_NO_OF_TOKENS = Integer.parseInt(JCB.getString("INITIAL_NO_OF_TOKENS"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("INITIAL_NO_OF_TOKENS",
                               String.valueOf(INITIAL_NO_OF_TOKENS));
      } catch (Exception e) {
        PrintOtherEx("INITIAL_NO_OF_TOKENS",
                     String.valueOf(INITIAL_NO_OF_TOKENS));
      }
      try {
        INC_SIZE = Integer.parseInt(JCB.getString("INC_SIZE"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("INC_SIZE",
                               String.valueOf(INC_SIZE));
      } catch (Exception e) {
        PrintOtherEx("INC_SIZE",
                     String.valueOf(INC_SIZE));
      }
      try {
        MAX_NUM_INVOKERS = Integer.parseInt(JCB.getString("MAX_NUM_INVOKERS"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("MAX_NUM_INVOKERS",
                               String.valueOf(MAX_NUM_INVOKERS));
      } catch (Exception e) {
        PrintOtherEx("MAX_NUM_INVOKERS",
                     String.valueOf(MAX_NUM_INVOKERS));
      }
      try {
        PROXY_CLASS_PATH = JCB.getString("PROXY_CLASS_PATH");
        // an empty value means not defined
        if (PROXY_CLASS_PATH.length() == 0) {
          PROXY_CLASS_PATH = null;
        }
      } catch (Exception e) {
        PrintOtherEx("PROXY_CLASS_PATH", "");
      }
      if (PROXY_CLASS_PATH != null) {
        File proxyDir = new File(PROXY_CLASS_PATH);
        if ((!proxyDir.isDirectory()) ||
            (!proxyDir.canWrite())) {
          PROXY_CLASS_PATH = null;
          PrintForNumberFormatEx("PROXY_CLASS_PATH", "");
        }
      }
      try {
        LOG_PATH = JCB.getString("LOG_PATH");
        // an empty value means not defined
        if (LOG_PATH.length() == 0) {
          LOG_PATH = null;
        }
      } catch (Exception e) {
        PrintOtherEx("LOG_PATH", "");
      }
      if (LOG_PATH != null) {
        File lDir = new File(LOG_PATH);
        if ((!lDir.isDirectory()) ||
            (!lDir.canWrite())) {
          LOG_PATH = null;
          PrintForNumberFormatEx("LOG_PATH", "");
        }
      }
      try {
        TIMEOUT = Integer.parseInt(JCB.getString("TIMEOUT"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("TIMEOUT",
                               String.valueOf(TIMEOUT));
      } catch (Exception e) {
        PrintOtherEx("TIMEOUT",
                     String.valueOf(TIMEOUT));
      }
      try {
        OUTPUT_BUF_SIZE = Integer.parseInt(JCB.getString("OUTPUT_BUF_SIZE"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("OUTPUT_BUF_SIZE",
                               String.valueOf(OUTPUT_BUF_SIZE));
      } catch (Exception e) {
        PrintOtherEx("OUTPUT_BUF_SIZE",
                     String.valueOf(OUTPUT_BUF_SIZE));
      }
      try {
        INPUT_BUF_SIZE = Integer.parseInt(JCB.getString("INPUT_BUF_SIZE"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("INPUT_BUF_SIZE",
                               String.valueOf(INPUT_BUF_SIZE));
      } catch (Exception e) {
        PrintOtherEx("INPUT_BUF_SIZE",
                     String.valueOf(INPUT_BUF_SIZE));
      }
      try {
        NO_OF_CONNECTIONS = Byte.parseByte(JCB.getString("NO_OF_CONNECTIONS"));
      } catch (NumberFormatException e) {
        PrintForNumberFormatEx("NO_OF_CONNECTIONS",
                               String.valueOf(NO_OF_CONNECTIONS));
      } catch (Exception e) {
        PrintOtherEx("NO_OF_CONNECTIONS",
                     String.valueOf(NO_OF_CONNECTIONS));
      }
    }
    if (RUN_FINALIZERS_ON_EXIT) {
      try {
        Runtime.getRuntime().runFinalizersOnExit(true);
      } catch (Throwable t) {
        // the method may be unsupported or missing on this VM
      }
    }
  }

  static void PrintForNumberFormatEx(String name, String value) {
    // print a message about defaulting to hard coded parameters
    System.err.println( NLS.getString("6"));
    System.err.println( name + " = " + value );
  }

  static void PrintOtherEx(String name, String value) {
    // print a message about defaulting to hard coded parameters
    System.err.println( NLS.getString("7"));
    System.err.println( name + " = " + value );
  }
}
