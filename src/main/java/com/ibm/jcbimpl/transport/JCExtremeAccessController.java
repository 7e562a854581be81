package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCAccessController;

/**
 * Controls access to the Java virtual machine of the server.<p>
 * Possible values are <code>true</code> or <code>false</code> which can give
 * access to or deny access for the provided action respectively.  The
 * value specified is the answer to which all actions translate.</p>
 */
public class JCExtremeAccessController implements JCAccessController {
    private boolean result;

    public JCExtremeAccessController(boolean result) {
        this.result = result;
    }

    public final boolean checkCreation(String name) {
        return result;
    }

    public final boolean checkInvocation(String name, String method) {
        return result;
    }

    public final boolean checkStaticInvocation (String className, String method) {
	return result;
    }

    public final boolean checkClassLoading () {
	return result;
    }
}
