/*
 * Extends each line of a comma-separated primer file with amplicon coordinates, the amplicon
 * sequence and its RepeatMasker output. The genomic sequence comes from a single FASTA file. The
 * new lines overwrite the primer file itself.
 */
package misc;

import java.io.File;

public class GenerateAmplicon {
	/**
	 * generate amplicon sequence of given primer information and sequence
	 * @param args primer file, orig genomic sequence file
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception{
		File primerFile=new File(args[0]);	//Chr,f-primer,poitons, r-primer, positions
		File fasta=new File(args[1]);
		
		String sequence=getSequenceFromFasta(fasta);
		StringBuilder newData=new StringBuilder();
		String[] lines=FileManager.readTextFile(primerFile).split("\n");
		String[] data=null;
		String fPrimer=null;
		String rPrimer=null;
		String maskedSeq=null;
		for(String line:lines){
			newData.append(line.trim());
			data=line.split(",");
			fPrimer=data[1].trim();
			rPrimer=data[3].trim();
			int start=sequence.indexOf(fPrimer);
			// The reverse-complemented reverse primer is searched only from the forward primer's
			// position onward. For example, with start=100, end=400 and a 20-base reverse primer,
			// the amplicon is substring [100,420).
			int end=sequence.indexOf(StringUtils.revCompSeq(rPrimer), sequence.indexOf(fPrimer));
			
			// A line where either primer is not found keeps only its original text.
			if(start>0&&end>0){
				newData.append(",").append(start).append(",").append(end+rPrimer.length());
				newData.append(",").append(sequence.substring(start,end+rPrimer.length()));
				maskedSeq=getMaskedSeq(sequence.substring(start,end+rPrimer.length()));
				newData.append(",").append(maskedSeq);
				System.out.println(data[0]+" "+data[2]);
			}
			newData.append("\n");
		}
		FileManager.writeTextFile(primerFile, newData.toString(), true);
		
		
	}
	private static String getMaskedSeq(String sequence)throws Exception{
		File tmpFile=File.createTempFile("abc","seq");
		FileManager.writeTextFile(tmpFile, ">\n"+sequence, true);
		// RepeatMasker writes its result next to the input file as <input>.masked, which is read
		// back below.
		OsHelper.excuteCommand("/genome/bin_common/RepeatMasker "+tmpFile.getAbsolutePath());
		return getSequenceFromFasta(new File(tmpFile+".masked"));
		
	}
	
	
	/**
	 * Treats the file as one record: every line after the first is joined and uppercased.
	 */
	private static String getSequenceFromFasta(File fasta){
		String[] lines=FileManager.readTextFile(fasta).split("\n");
		StringBuilder seq=new StringBuilder();
		for(int i=1;i<lines.length;i++){
			seq.append(lines[i].trim());
		}
		return seq.toString().toUpperCase();
	}

}
