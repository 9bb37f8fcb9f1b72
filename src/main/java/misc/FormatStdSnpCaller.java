/*
 * Merges paired SNP call rows into one row per cell line, for each amplicon named in a list file.
 * For each amplicon it reads the caller's data file, copies the first three header lines as they
 * are, and folds every two following rows into a single tab-separated row. The result is written
 * to outputRoot/<amplicon>.txt.
 */
package misc;

import java.io.File;

public class FormatStdSnpCaller {
	public static void main(String args[])throws Exception{
		File amp_list=new File(args[0]);
		File snpRoot=new File(args[1]);
		File outputRoot=new File(args[2]);
		
		String[] amps=FileManager.readTextFile(amp_list).split("\n");
		File output=null;
		File snpFile=null;
		File backbone=null;
		File contigOut=null;
		File editDir=null;
		String[] data=null;
		StringBuilder builder=null;
		String cellLine=null;
		String aCall=null;
		String bCall=null;
		String call=null;
		for(int i=0;i<amps.length;i++){
			System.out.println(amps[i]);
			output=new File(outputRoot,amps[i]+".txt");
			snpFile=new File(snpRoot+"/"+amps[i]+"/snp_data_dir/snp_final_data");
			data=FileManager.readTextFile(snpFile).split("\n");
			
			builder=new StringBuilder();
			builder.append(data[0].trim()).append("\n");
			builder.append(data[1].trim()).append("\n");
			builder.append(data[2].trim()).append("\n");
			// Rows after the headers are taken two at a time, rows m and m+1. If the number of
			// data rows is odd, the last row is skipped because m+1 must exist.
			for(int m=3;m<data.length-1;m++,m++){
				String[] aFields=data[m].trim().split("\t");
				String[] bFields=data[m+1].trim().split("\t");
				// A prefix mismatch is only printed. The pair is still merged under the first
				// row's prefix.
				if(!aFields[0].split("-")[0].equals(bFields[0].split("-")[0]))
					System.out.println("wrong !!!"+data[m]);
				cellLine=aFields[0].split("-")[0];
				if(cellLine.equals("FH05"))cellLine="FH5";
				else if(cellLine.equals("LUCE"))cellLine="LUSE";
				builder.append(cellLine);
				for(int n=1; n<aFields.length;n++){
					aCall=aFields[n].trim();
					bCall=bFields[n].trim();
					
					// For example, "A" with "N" gives "?A", "A" with "G" gives "A/G", "?T" with
					// "C" gives "C", and "N" with "N" gives "?".
					if(aCall.startsWith("?")&&bCall.startsWith("?"))call="?";
					else if(aCall.equals("N")&&bCall.equals("N"))call="?";
					else if(aCall.startsWith("?")) call=bCall;
					else if(bCall.startsWith("?"))call=aCall;
					else if(aCall.equals("N"))call="?"+bCall;
					else if(bCall.equals("N"))call="?"+aCall;
					else if(aCall.equals(bCall))call=aCall;
					else if(!aCall.equals(bCall))call=aCall+"/"+bCall;
					
					builder.append("\t").append(call);
				}
				builder.append("\n");
			}
			FileManager.writeTextFile(output, builder.toString(), true);
		}
	}

}
