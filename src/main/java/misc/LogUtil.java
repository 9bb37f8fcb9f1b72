package misc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Collects the text of one SNP-pipeline log and writes it, as given, to dir/logName.
 */
public class LogUtil {

	private String logName;
	private StringBuffer text = new StringBuffer();

	public LogUtil(String logName) {
		this.logName = logName;
	}

	/**
	 * enter, add and exit all just append, with no newline or separator, so callers supply their
	 * own.
	 */
	public void enter(String s) {
		text.append(s);
	}

	public void add(String s) {
		text.append(s);
	}

	public void exit(String s) {
		text.append(s);
	}

	/**
	 * FileWriter replaces any earlier file of the same name.
	 */
	public void write(String dir) throws IOException {
		FileWriter writer = new FileWriter(new File(dir, logName));
		writer.write(text.toString());
		writer.close();
	}
}
