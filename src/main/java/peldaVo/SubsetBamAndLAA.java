/*
 * Turns its command-line arguments into directory File objects in main.
 */
package peldaVo;

import java.io.File;

public class SubsetBamAndLAA {

	public static void main(String[] args)throws Exception
	{
		File bamDir = new File(args[0]);
		File outputDir = new File(args[1]);
		File laaDir = new File(args[2]);
		File statDir = new File(args[2]);
		
	}
}
