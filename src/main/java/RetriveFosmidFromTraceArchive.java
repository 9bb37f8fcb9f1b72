/*
 * Downloads a trace archive library page by page through the query_tracedb tool in WORKING_DIR.
 * For each page, four shell commands run in order: query one page of trace identifiers into
 * pageN.bin, fetch FASTA and quality data for them as dataN.tgz, unpack it, and fetch their
 * mate-pair XML into dataN.xml. The later commands read files made by earlier ones, so the order
 * matters. Exit values are only printed, and failures do not stop the loop.
 */
import java.io.File;

import misc.SystemCommand;

public class RetriveFosmidFromTraceArchive {

	/**
	 * Total number of traces expected. With MAX_UNIT this sets how many pages are requested.
	 */
	private static int TOTAL_SIZE = 2298885;
	
	private static int MAX_UNIT = 40000;
	private static String WORKING_DIR = "/home/groups/GeMS/TeamFiles/jdoe/forsmidLibrary/";
	
	public static void main(String args[]) throws Exception {
		
		int numIteration = countIteration();
		System.out.println("Total Iteration : " +numIteration);
		String cmd1, cmd2, cmd3, cmd4;
		cmd1 = null;
		cmd2 = null;
		cmd3 = null;
		cmd4 = null;
		// Page numbers sent to the query start at 0, while file names start at 1.
		for(int i = 0; i < numIteration; i++){
			// Requests page i of size MAX_UNIT and writes the binary result to that page's file.
			cmd1 = "./query_tracedb \"query page_size " + MAX_UNIT + " page_number "+i + " binary " 
					+"CENTER_NAME='WIBR' and  species_code='HOMO SAPIENS' and insert_size=40000\" > "+ getPageName(i);
			System.out.println(cmd1);	
			String cmdA [] = new String [] {"/bin/sh", "-c", cmd1};
			
			SystemCommand systemCommand = new SystemCommand(cmdA, new File(WORKING_DIR), false);
			systemCommand.makeItSo();
			System.out.println(systemCommand.getExitValue());
			
			// retrieve the fasta and quality data for the traces listed in this page
			cmd2 = "(echo -n \"retrieve_tgz fasta quality 0b\"; cat "+ getPageName(i)+ ") | ./query_tracedb > " + getDataName(i);
			System.out.println(cmd2);
			String cmdB [] = new String [] {"/bin/sh", "-c", cmd2};
			systemCommand = new SystemCommand(cmdB, new File(WORKING_DIR), false);
			systemCommand.makeItSo();
			System.out.println(systemCommand.getExitValue());
			
			// build up system command statement to unzip the compressed tarball and extract
			// the archive pieces from within the tar archive.
			cmd3 = "gunzip < "+ getDataName(i)+ " | tar xf -";
			System.out.println(cmd3);
			String cmdC [] = new String [] {"/bin/sh", "-c", cmd3};
			systemCommand = new SystemCommand(cmdC, new File(WORKING_DIR), false);
			systemCommand.makeItSo();
			System.out.println(systemCommand.getExitValue());
			
			// retrieve the mate pair information of this page as XML
			cmd4 = "(/bin/echo -n \"retrieve xml mate_pair 0b\"; cat "+ getPageName(i) + ") | ./query_tracedb > " + getXMLName(i);
			System.out.println(cmd4);
			
			String cmdD [] = new String [] {"/bin/sh", "-c", cmd4};		
			systemCommand = new SystemCommand(cmdD, new File(WORKING_DIR), false);	
			systemCommand.makeItSo();
			System.out.println(systemCommand.getExitValue());
		}
	}
	
	/**
	 * Ceiling division. For example, 2298885 / 40000 is 57 with remainder 18885, so 58 pages are
	 * requested.
	 */
	private static int countIteration(){
		if (TOTAL_SIZE % MAX_UNIT == 0)
			return TOTAL_SIZE/MAX_UNIT;
		return TOTAL_SIZE/MAX_UNIT+1;		
	}
	
	/**
	 * All output files use absolute paths in WORKING_DIR and are numbered i+1.
	 */
	private static String getPageName(int i){
		return WORKING_DIR+"page"+(i+1)+".bin";
	}
	
	private static String getDataName(int i){
		return WORKING_DIR+"data"+(i+1)+".tgz";
	}
	
	private static String getXMLName(int i){
		return WORKING_DIR+"data"+(i+1)+".xml";
	}
}
