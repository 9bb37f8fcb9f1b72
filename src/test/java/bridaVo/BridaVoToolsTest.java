/*
 * Runs three bridaVo file tools on small inputs. GetChromatFiles copies a chromat from a fixed
 * store path into an output folder with an .ab1 suffix. MapSnps matches SNP records to amplicon
 * positions and prints the result. getSingleStrengths reads four signal strengths out of a minimal
 * binary trace. Standard output is swapped for a buffer only around the MapSnps call and restored
 * in finally, so a failing tool cannot leave it redirected.
 */
package bridaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridaVoToolsTest {

	@Test
	void getChromatFilesCopiesFromTheFileStore(@TempDir Path dir) throws Exception {
		// the store root is fixed in misc.FileManager; the part of it this test makes is removed after
		Path chromat = Paths.get("/home/datauser/GeMS/GeMSFileSystem/9/tes/t0p/eld/9test0pelda");
		// made climbs to the topmost directory on the chromat's path that did not exist before the
		// test, so the cleanup removes only what the test created.
		Path made = chromat;
		while (!Files.exists(made.getParent())) made = made.getParent();
		Files.createDirectories(chromat.getParent());
		try {
			Files.writeString(chromat, "trace");
			Path ids = dir.resolve("ids.csv");
			Files.writeString(ids, "9test0pelda,some,columns\n");
			GetChromatFiles.main(new String[] { ids.toString(), dir.resolve("out").toString() });
			assertEquals("trace", Files.readString(dir.resolve("out/9test0pelda.ab1")));
		} finally {
			// Reverse order lists children before parents, so each directory is already empty when
			// File.delete reaches it.
			Files.walk(made).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	void mapSnpsPrintsMatchingRecordPerPosition(@TempDir Path dir) throws Exception {
		Path records = dir.resolve("snps.tsv");
		Files.writeString(records, "rs1\tx\tCCCCCAAAAATTTTTGGGGG\tA/G\tACACACACACTT\n"
				+ "rs2\tx\tNNTGAATTCCGG\tC/T\tATCTGTAATCNN\n");
		Path amp = dir.resolve("amp.csv");
		// Row pos gives the amplicon positions; rows f5 and f3 give the two flanks at each one.
		// rs2's flanks appear at 200 only reverse-complemented: ATCTGTAATCNN turns into
		// NNGATTACAGAT, the end of f5's AAGATTACAGAT. The 300 amplicon, plain C and G runs, is
		// expected to match nothing.
		Files.writeString(amp, "pos,100,200,300\nf5,GGGTTTTTGGGGG,AAGATTACAGAT,CCCCCCCCCC\nf3,ACACACACACGGG,CCGGAATTCATT,GGGGGGGGGG\n");
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MapSnps.main(new String[] { records.toString(), amp.toString() });
		} finally {
			System.setOut(old);
		}
		assertEquals("total snp record seaching 2\n100\trs1\n200\trs2\n300\t\n", buf.toString());
	}

	@Test
	void getSingleStrengthsReadsSignalStrengthsFromTrace(@TempDir Path dir) throws Exception {
		// smallest ABI-like file: a directory entry "S/N%" whose data offset points at 4 shorts
		ByteBuffer abi = ByteBuffer.allocate(48);
		// After the ABIF magic comes one directory entry: tag name S/N%, tag number 1, element
		// type 4 with 2-byte elements, 4 elements, 8 data bytes, and data offset 32, which is
		// where the four shorts are put next.
		abi.put("ABIF".getBytes()).put("S/N%".getBytes()).putInt(1).putShort((short) 4).putShort((short) 2)
				.putInt(4).putInt(8).putInt(32);
		abi.position(32);
		abi.putShort((short) 310).putShort((short) 420).putShort((short) 530).putShort((short) 640);
		Path in = Files.createDirectories(dir.resolve("in"));
		Files.write(in.resolve("t.ab1"), abi.array());
		Path out = dir.resolve("strengths.csv");
		getSingleStrengths.main(new String[] { in.toString(), out.toString() });
		// The four shorts come out in file order under the G,A,T,C header, each followed by a
		// comma, so the row ends with a trailing comma.
		assertEquals("Chromat,G,A,T,C\nt.ab1,310,420,530,640,\n", Files.readString(out));
	}
}
