package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookupTableToolsTest {

	@TempDir
	Path dir;

	/**
	 * Prints go to a buffer that is thrown away; the test checks only the written out file.
	 */
	String run(FastaToolsTest.Main main) throws Exception {
		FastaToolsTest.stdout(main);
		return Files.readString(dir.resolve("out"));
	}

	String in(String text) throws Exception {
		return Files.writeString(dir.resolve("in"), text).toString();
	}

	String out() {
		return dir.resolve("out").toString();
	}

	@Test
	void processLookupTableDropsDominatedRows() throws Exception {
		// 5 errors in 500 give q 20; the first row is dominated by the second, the third has too few
		String in = in("10,1,1,1,1,500,5\n12,2,2,2,2,500,5\n30,0,0,0,0,10,0\n40,0,0,0,0,300,0\n");
		// The 0-error row of 300 prints with q 68, since q is not a straight -10 log10 of zero
		// errors.
		assertEquals("{20, 12.0, 2.0, 2.0, 2.0, 2.0}\n{68, 40.0, 0.0, 0.0, 0.0, 0.0}\n", run(() -> ProcessLookupTable.main(new String[] { in, out() })));
	}

	@Test
	void processLookupTable2KeepsCountedRows() throws Exception {
		// The count threshold lies between 199 and 200: the 200-count row stays and the 199-count
		// row goes.
		String in = in("1,2,3,4,5,200,0\n1,2,3,4,5,199,0\n");
		assertEquals("1,2,3,4,5,200,0\n", run(() -> ProcessLookupTable2.main(new String[] { in, out() })));
	}

	@Test
	void processSnpCallerLookupTableFoldsLowCountRow() throws Exception {
		// the 10-count row folds into the first: 3 errors in 110 give q 16
		String in = in("5,1,3,3,0,100,1\n6,0,4,4,0,10,2\n7,0,0,0,1,0,0\n");
		// -10 log10(3/110) is 15.6, which rounds to 16.
		assertEquals("{16, 5, 1, 3, 3, 0}\n", run(() -> ProcessSnpCallerLookupTable.main(new String[] { in, out() })));
	}

	@Test
	void processSnpCallerLookupTable2DropsRowBeatenAtHigherQ() throws Exception {
		// same type, row 2 has higher q (30 vs 20) and no larger fields: row 1 goes
		String in = in("5,1,3,3,0,100,1\n4,2,2,2,0,1000,1\n");
		// Row 1 gives 1 error in 100, which is q 20. Row 2 gives 1 in 1000, which is q 30.
		assertEquals("{30, 4, 2, 2, 2, 0}\n", run(() -> ProcessSnpCallerLookupTable2.main(new String[] { in, out() })));
	}

	@Test
	void processSnpCallerLookupTable1006UsesCountColumnSix() throws Exception {
		String in = in("5,1,3,3,0,7,100,1\n");
		// With eight columns, column 6 (100) is the count and column 7 (1) the errors, giving q
		// 20. Column 5 (7) is carried into the output.
		assertEquals("{20, 5, 1, 3, 3, 0, 7}\n", run(() -> ProcessSnpCallerLookupTable1006.main(new String[] { in, out() })));
	}
}
