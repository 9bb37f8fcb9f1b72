/*
 * Runs a Perl one-liner on every file in the input directory. It builds a CSV headed Chromat, G,
 * A, T, C with one row per file, holding the whitespace-separated numbers the script prints.
 */
package bridaVo;

import java.io.File;

import misc.FileManager;
import misc.SystemCommand;

public class getSingleStrengths {
	
	// reads the four signal strength values from the trace file given as argument
	private static  String PERL_LINE="/usr/local/bin/perl -e 'undef $/; $trace=<>;" 
		+" ($sigptr)=$trace =~ m{S/N%.{16}(.{4})}s; ($fwo)=$trace =~ /FWO_.{16}(.{4})/s;"
		+"print join(\" \",unpack(\"n*\",substr($trace,unpack(\"N*\",$sigptr),8))),\"\n\"'";
	
	public static void main (String [] args) {
		File inputDir = new File(args[0]);
		File outputFile = new File(args[1]);
		
		File[] files = inputDir.listFiles();
		StringBuilder builder = new StringBuilder();
		builder.append("Chromat").append(",").append("G").append(",")
			.append("A").append(",").append("T").append(",").append("C").append("\n");
		for (File file : files) {
			
				// The path goes in as positional parameter $1, with sh as $0, so it is never
				// spliced into the script text.
				String[] cmd = {"/bin/sh","-c", PERL_LINE + " \"$1\"", "sh", file.getAbsolutePath()};
				SystemCommand command = new SystemCommand(cmd, null, true);
				command.makeItSo();
				builder.append(file.getName()).append(",");
				
				String[] output = command.getStandardOut().trim().split("\\s+");
				for (String num : output) {
					builder.append(num).append(",");
				}
				builder.append("\n");
				// The whole text built so far is written after each file, not just the new row.
				FileManager.writeTextFile(outputFile, builder.toString(), true);
		}
		
	}
}
