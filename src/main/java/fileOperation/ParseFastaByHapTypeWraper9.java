package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A wrapper class batch process the alleles type
 * **/
public class ParseFastaByHapTypeWraper9{
	/**
	 * Expects twelve arguments; the last is the fast-mode flag.
	 */
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]); //input directory
		File hapTypeRoot = new File(args[1]); //target alleles
		File outputRoot = new File(args[2]);  //output directory
		File outputFile = new File(args[3]);   //stats output
		double mismatchAllowed = new Double(args[4]);
		int misPenalty =  new Integer(args[5]);
		int matchMinScore =  new Integer(args[6]);
		int readSize =  new Integer(args[7]);
		boolean alignType = new Boolean(args[8]); //global alignment or local alignment
		boolean isPrimerMaskOff = new Boolean(args[9]);//whether preserve or mask out the two primer ends
		boolean drawImage = new Boolean(args[10]); //whether to redraw the reference image
		// Boolean parsing yields true only for "true" in any case; any other text becomes false.
		boolean useFastMode = new Boolean(args[11]);//whether use fast mode
		StringBuilder result = new StringBuilder();
		result.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t").append("#Pairs Perfect Match\t").
		append("#Positions w >=10x Coverage\t").append("Positions w >50% mismatch\t").append("#Pairs Unique for this Type\t").append("#Bridge Reads\t")
		.append("index\n");
		// The header is appended, so an existing stats file keeps its old content.
		appendToFile(result, outputFile);
		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty(misPenalty);
		mp.setReadSize(readSize); 
		mp.setAlignType(alignType);
		mp.setPrimerMaskOff(isPrimerMaskOff);
		mp.setDrawImage(drawImage);
		mp.setUseFastMode(useFastMode);
		
		File[] fastaFiles = fastaFileRoot.listFiles();
		Arrays.sort(fastaFiles);
		// Starts before the loop, so the total includes non-".fa" entries and every sample's time.
		long iStartTime = System.currentTimeMillis();
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+getSampleName(fastaFile)+"<<<<<<<<<<<<<<<<<<");
			long startTime = System.currentTimeMillis();

			System.out.println("memory usage start one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));
			// Reset per sample so only this sample's rows are appended.
			result = new StringBuilder();
			ParseFastaByHapType9.startType(fastaFile, hapTypeRoot, new File(outputRoot, getSampleName(fastaFile)+".txt"), outputRoot,getSampleName(fastaFile), result,mp);
			// Written after each sample so finished rows survive a later failure.
			appendToFile(result, outputFile);
			System.out.println("memory usage finish one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));
			logMethodTime(" Typing time : ", (System.currentTimeMillis()-startTime));
		}
		System.out.println("Typing Done");
		logMethodTime("Total Typing time : ", (System.currentTimeMillis()-iStartTime));
	}
	
	/**
	 * Duration in milliseconds for method
	 */
	private static void logMethodTime(String message, long time) {
	    // The duration is read as a date since the epoch in the local zone, then shifted back four
	    // hours. HOUR is 12-hour, so durations of 12 hours or more wrap.
	    Calendar deltaCalendar = Calendar.getInstance();
	    deltaCalendar.setTimeInMillis(time);
	    deltaCalendar.add(Calendar.HOUR, -4);
	    System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" + deltaCalendar.get(Calendar.MINUTE) + ":" + deltaCalendar.get(Calendar.SECOND));
	}
	
	/**
	 * Get the sample name based on the file name, i.e. everything before the last '-'
	 * @param fastaFile
	 * @return
	 */
	private static String getSampleName(File fastaFile){
		// Example: "S01-L001.fa" gives "S01". With no dash the whole name is dropped and the
		// result is empty.
		String[] items =  fastaFile.getName().split("-");
		String del = items[items.length-1];
		return fastaFile.getName().substring(0, Math.max(0, fastaFile.getName().length()-del.length()-1));
	}
	
	/**
	 * append the string to the file
	 * @param result
	 * @param toFile
	 * @throws Exception
	 */
	private static void appendToFile(StringBuilder result, File toFile)
			throws Exception {
		// Append mode; the writer is closed on every call.
		BufferedWriter bw = new BufferedWriter(new FileWriter(toFile, true));
		bw.write(result.toString());
		bw.close();
	}
	
	

}
