/*
 * Holds one read pair: the shared id, with sequences[0] as read 1 and sequences[1] as read 2.
 */
package telreTo;

public class RawReadPair {
	public final String id;
	public final String[] sequences;
	public boolean[] hasDimer;

	public RawReadPair(String id, String[] sequences){
		this.id = id;
		this.sequences = sequences;
	}
	
	public RawReadPair(String id, String[] sequences, boolean[] hasDimer){
		this.id = id;
		this.sequences = sequences;
		this.hasDimer = hasDimer;
	}
	

	public String getId() {
		return id;
	}
}
