package guid;

/**
 * Interface to define basic Domain Object Identifiers
 */

public interface Identifier
{
	/**
	 * Implementations compare and hash by identifier value, so equals and hashCode are part of the
	 * contract.
	 */
	public String getId();
	public String toString();
	public boolean equals(Object thatObj);
	public int hashCode();
}
