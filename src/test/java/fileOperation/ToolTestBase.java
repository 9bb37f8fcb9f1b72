package fileOperation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.io.TempDir;

/** Shared helpers of the fileOperation H-Z tool tests: files in a temp dir, captured stdout through T.out. */
abstract class ToolTestBase {
	@TempDir
	Path dir;

	Path file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	String[] args(String... a) {
		// Arguments that are not plain numbers and either hold a dot or name an existing entry
		// become temp-dir paths. So "2.0" and "-2" stay, while a name without a dot must already
		// exist.
		for (int i = 0; i < a.length; i++)
			if (!a[i].matches("-?[0-9.]+") && (a[i].contains(".") || Files.exists(dir.resolve(a[i]))))
				a[i] = dir.resolve(a[i]).toString();
		// The caller's array is changed in place and returned.
		return a;
	}

	static Set<String> lines(String s) {
		return new HashSet<>(Arrays.asList(s.split("\n")));
	}
}
