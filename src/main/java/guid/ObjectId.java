/*
 * Holds a domain object's identifier as a 32-character string, the form that getId returns and
 * equals compares. Each constructor turns its input into that string, using IdentifierFactory for
 * new ids, byte arrays and inputs that are not 32 characters long. Every path ends in
 * setHexadecimalId, which rejects null or any length other than 32, so a constructed ObjectId
 * always holds a 32-character id.
 */
package guid;

import java.io.Serializable;

/**
 * A class to store uniquely identifiable Objects. Identifiable means that it must
 * be uniquely identifiable among peer objects within a type/Table. eg.
 *	Locus, Primer, Sequence'	s 
 */

public final class ObjectId implements Identifier, Serializable
{

	private static final long serialVersionUID = 8978111673092807429L;

	//Members
	private String hexadecimalId;

	//Constructor
	public ObjectId ()
	{
		// A fresh id from IdentifierFactory is read as a decimal string and converted before it is
		// stored.
		setDecimalId (IdentifierFactory.createUniqueIdentifier().getId());
	}

	public ObjectId (byte [] binoid)
	{
		setHexadecimalId (IdentifierFactory.stringFromBytes (binoid));
	}

	//Constructor
	public ObjectId (String id)
	{
		// A 32-character input is kept as given. Any other length, empty included, goes through
		// the decimal conversion, and that result must still be 32 characters long.
		if (id.length() == 32) {
			setHexadecimalId (id);
		}
		else {
			setHexadecimalId (IdentifierFactory.hexStringFromDecimalString (id));
		}
	}

	//Public Instance Methods

	public boolean equals (Object obj)
	{
		if (obj == null || !(obj instanceof ObjectId)) {
			return false;
		}
		// Letter case is ignored, so two ids that differ only in case are equal.
		return (this.getId().equalsIgnoreCase(((ObjectId)obj).getId()));
	}

	public String getId ()
	{
		return this.getHexadecimalId();
	}

	public String getDecimalId ()
	{
		return IdentifierFactory.decimalStringFromHexString (this.getHexadecimalId());
	}

	public byte [] getByteArrayId ()
	{
		return IdentifierFactory.bytesFromHexString (this.getHexadecimalId());
	}

	public String getHexadecimalId ()
	{
		return this.hexadecimalId;
	}

	public int hashCode()
	{
		// The hash comes from the decimal form, which is converted again on every call.
		return this.getDecimalId().hashCode();
	}

	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("ObjectId").append (" = ");
		sb.append (this.getId());
		return sb.toString();
	}

	//Private Instance Methods

	private void setDecimalId (String decimalId)
	{
		setHexadecimalId (IdentifierFactory.hexStringFromDecimalString (decimalId));
	}

	private void setHexadecimalId (String hexadecimalId)
	{
		if (hexadecimalId == null) {
			throw new IllegalArgumentException ("Parameter cannot be null");
		}
		if (hexadecimalId.length() != 32)	{
			throw new IllegalArgumentException ("Invalid length of number");
		}
		this.hexadecimalId = hexadecimalId;
	}

}
