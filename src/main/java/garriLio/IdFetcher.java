/*
 * Prints one generated identifier, then runs a short loop that prints a counter and a cleaned file
 * name.
 */
package garriLio;

import guid.IdentifierFactory;

public class IdFetcher {

	public static void main(String[] args) throws Exception{
	System.out.println(IdentifierFactory.createUniqueIdentifier().getId());
	for(int i = 0;i<=8;i++){
		System.out.println(i);
		// This step plus the loop's own increment moves i by 3 each pass, so 0, 3 and 6 print and
		// the name prints three times.
		i += 2;
		// Removing #, turning underscores into hyphens and dropping whitespace gives
		// H019-63-C09(1).ab1.
		System.out.println(("H019_63#_C09 (1).ab1".replaceAll("#", "").replaceAll("_", "-")).replaceAll("\\s+", ""));
	}
	}
}
