package fileOperation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Small file and stdout helpers for the fileOperation tool tests. */
class T {

	interface Main {
		void run() throws Exception;
	}

	static Path w(Path dir, String name, String text) throws Exception {
		Path p = dir.resolve(name);
		// Parent directories are created so names may carry subdirectories.
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	static String r(Path p) throws Exception {
		return Files.readString(p);
	}

	static String s(Path p) {
		return p.toString();
	}

	/** Runs a main and returns what it printed. */
	static String out(Main m) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes every print reach the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			m.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}
