/*
 * Prints how many pieces an all-X string gives when split on runs of the mask letter, then prints
 * each piece.
 */
package peldaVo;

public class Test {
	static String MASKER = "X";

	public static void main (String[] args) throws Exception {
		String a = "actXXXgXaaaXXXXtt";
		String b = "XXXXXXXX";
		String[] items = b.split(MASKER + "+");
		System.out.println("item " + items.length + a.substring(0, 0));
		for(String item: items) {
			System.out.println(item);
		}
	}
}
