// Stand-in for the helper that narrows a server object to a workspace.
package com.ralnoro.iom.SAS;

/**
 * Narrows server object references to {@link IWorkspace}.
 */
public final class IWorkspaceHelper {
	private IWorkspaceHelper() {
	}

	/**
	 * @param obj a server object reference
	 * @return the reference as a workspace, or null for null
	 * @throws org.omg.CORBA.BAD_PARAM if the object is no workspace
	 */
	public static IWorkspace narrow(org.omg.CORBA.Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof IWorkspace) {
			return (IWorkspace) obj;
		}
		// Only a Java instance of IWorkspace narrows here; a standard generated CORBA helper also
		// narrows a remote reference that answers _is_a for the workspace id.
		throw new org.omg.CORBA.BAD_PARAM("Not an IWorkspace: " + obj.getClass().getName());
	}
}
