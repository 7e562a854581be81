package com.ibm.jcb;

/** Allows creation and static calls, refuses one method and all class loading. */
public class Controller implements JCAccessController {
	private final String refused;

	public Controller(String refused) {
		this.refused = refused;
	}

	public boolean checkClassLoading() {
		return false;
	}

	public boolean checkCreation(String name) {
		return true;
	}

	public boolean checkInvocation(String name, String methSig) {
		return !methSig.equals(refused);
	}

	public boolean checkStaticInvocation(String name, String methSig) {
		return true;
	}
}
