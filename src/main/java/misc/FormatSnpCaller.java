/*
 * For each amplicon name listed in the first argument, converts the comma-separated file name.csv
 * in the output root into a tab-separated name.txt beside it. The first csv row is skipped. The
 * next row becomes a position:quality row, and the two after it become flanking rows. Every later
 * row is copied with commas turned into tabs and spaces removed.
 */
package misc;

import java.io.File;

public class FormatSnpCaller {
	
	
	public static void main(String[] args) throws Exception
	{
		File amp_list = new File(args[0]);
		File outputRoot = new File(args[1]);
		
		
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		File output = null;
		File newOutput = null;
		
		File backbone = null;
		File contigOut = null;
		File editDir = null;
		String[] data = null;
		StringBuilder builder = null;
		
		for(int i = 0; i < amps.length; i++)
		{
			System.out.println(amps[i]);
			output = new File(outputRoot, amps[i]+".csv");
			newOutput = new File(outputRoot, amps[i] + ".txt");
			data=  FileManager.readTextFile(output).split("\n");
			builder = new StringBuilder();
			String[] positionLine = data[1].split(",");
			if(positionLine.length > 1)
			{
				String[] qualityLine = data[2].split(",");
				builder.append("BackbonePosition");
				for(int j = 1; j < positionLine.length; j++)
				{
					// Each position cell gives its third whitespace-separated token, and the
					// matching quality cell gives the text after its colon; the two are joined as
					// position:quality.
					builder.append("\t").append(positionLine[j].trim().split("\\s+")[2].trim()).append(":").append(qualityLine[j].split(":")[1].trim());
				}
				builder.append("\n");
				String[] flanking5 = data[3].split(",");
				if(flanking5.length > 1)
				{
					builder.append("5_end_flanking");
					for(int j = 1; j < flanking5.length; j++)
					{
						builder.append("\t").append(flanking5[j].split("\\s+")[1].trim());
					}
					builder.append("\n");
					
					String[] flanking3 = data[4].split(",");
					// The txt file is written only when the position row and both flanking rows
					// each hold more than one cell.
					if(flanking3.length > 1)
					{
						builder.append("3_end_flanking");
						for(int j = 1; j < flanking3.length; j++)
						{
							builder.append("\t").append(flanking3[j].split("\\s+")[1].trim());
						}
						builder.append("\n");
						
						
						
						
						for(int j = 5; j < data.length; j++)
						{
							builder.append(data[j].trim().replace(',', '\t').replaceAll(" ", "")).append("\n");
						}
						
						FileManager.writeTextFile(newOutput, builder.toString(), true);
					}
					
					
				}
			}
			else
			{
				System.out.println("no snp");
			}
			
			
			
		}
		
		
	}

}
