/*
 * Builds an empty Nmer list and runs an empty loop, printing nothing.
 */
package ruleset;

import java.util.ArrayList;
import java.util.List;

public class test {

	public static void main(String[] args) throws Exception{
		List<Nmer> nMers = new ArrayList<Nmer>();
		for (int i=0;i<=5; i++){
		}
	}

}
