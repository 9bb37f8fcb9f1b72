/*
 * Copies every file in the input directory whose name ends in fasta to the output directory under
 * the same name. The first line is kept, and all later lines are trimmed and joined into one
 * unbroken sequence line.
 */
package misc;

import java.io.File;

public class FormatFastaFiles {
	public static int LIMIT = 100;
	
	public static void main(String[] args) throws Exception
	{
		File input = new File(args[0]);
		File output = new File(args[1]);
		File[] files = input.listFiles();
		File fastaDir = null;
		File[] fastas = null;
		int count = 1;
		StringBuilder stringBuilder = null;
		for(File file : files)
		{
			if(file.getName().endsWith("fasta"))
			{
				stringBuilder = new StringBuilder();
				String[] data = FileManager.readTextFile(file).split("\n");
				stringBuilder.append(data[0].trim()).append("\n");
				for(int i = 1; i < data.length; i++)
				{
					stringBuilder.append(data[i].trim());
				}
				FileManager.writeTextFile(new File(output, file.getName()), stringBuilder.toString(), true);
			}
		}
	}
	
	

}
