/*
 * Writes four fake trace records, each an XML metadata file, a FASTA file and a quality file, into
 * the tracedb folder under LIBRARY. It then runs RetriveFosmidFromTraceArchive with no arguments
 * and checks what lands in LIBRARY itself. Only traces 101 and 102 should be copied: they share a
 * center name and have insert size 40000. Trace 103 differs by center and 104 by insert size. The
 * finally block removes every generated file, whether or not the assertions pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RetriveFosmidFromTraceArchiveTest {

	/** the tool works in this fixed folder, where stubs/install puts query_tracedb and its tracedb/ */
	static final Path LIBRARY = Path.of("/home/groups/GeMS/TeamFiles/jdoe/forsmidLibrary");

	@Test
	void fetchesTheWibrFosmidTracesPageByPage() throws Exception {
		Path traces = LIBRARY.resolve("tracedb");
		// Each row is ti, center_name and insert_size; mate_pair is the ti with 9 appended, so 101
		// gives 1019, which the data1.xml check looks for.
		for (String[] trace : new String[][] { { "101", "WIBR", "40000" }, { "102", "WIBR", "40000" }, { "103", "BCM", "40000" },
				{ "104", "WIBR", "2000" } }) {
			Files.writeString(traces.resolve(trace[0] + ".xml"), "<trace>\n<ti>" + trace[0] + "</ti>\n<center_name>" + trace[1]
					+ "</center_name>\n<species_code>HOMO SAPIENS</species_code>\n<insert_size>" + trace[2]
					+ "</insert_size>\n<mate_pair>" + trace[0] + "9</mate_pair>\n</trace>\n");
			Files.writeString(traces.resolve(trace[0] + ".fasta"), ">gnl|ti|" + trace[0] + "\nACGTACGT\n");
			Files.writeString(traces.resolve(trace[0] + ".qual"), ">gnl|ti|" + trace[0] + "\n20 20 20 20 20 20 20 20\n");
		}
		try {
			RetriveFosmidFromTraceArchive.main(new String[0]);
			assertEquals(">gnl|ti|101\nACGTACGT\n", Files.readString(LIBRARY.resolve("101.fasta")));
			assertTrue(Files.exists(LIBRARY.resolve("102.qual")));
			assertFalse(Files.exists(LIBRARY.resolve("103.fasta")));
			assertFalse(Files.exists(LIBRARY.resolve("104.fasta")));
			String xml = Files.readString(LIBRARY.resolve("data1.xml"));
			assertTrue(xml.contains("<mate_pair>1019</mate_pair>") && xml.contains("<mate_pair>1029</mate_pair>"));
			assertFalse(xml.contains("<ti>103</ti>"));
			assertEquals("<trace_volume>\n</trace_volume>\n", Files.readString(LIBRARY.resolve("data58.xml")));
		} finally {
			// Only plain files other than query_tracedb are removed here, so the tool and the
			// tracedb folder stay for the next run; the tracedb contents are cleared in the loop
			// below.
			for (File f : LIBRARY.toFile().listFiles()) {
				if (!f.getName().equals("query_tracedb") && f.isFile()) {
					f.delete();
				}
			}
			for (File f : traces.toFile().listFiles()) {
				f.delete();
			}
		}
	}
}
