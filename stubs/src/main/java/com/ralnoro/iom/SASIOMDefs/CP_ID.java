// Stand-in for the workspace server's connection point identifier.
package com.ralnoro.iom.SASIOMDefs;

/**
 * Identifies an outgoing (event) interface of a server object by its interface id.
 */
public final class CP_ID implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** The interface id of the event interface. */
	public String id;

	/**
	 * @param id the interface id of the event interface
	 */
	public CP_ID(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CP_ID) && java.util.Objects.equals(id, ((CP_ID) o).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
