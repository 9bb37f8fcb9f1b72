/*
 * Reads text files into lists of lines and writes lists of strings back out. It uses this to
 * rewrite FASTA and quality files so each record sits on exactly two lines, and to pull record
 * names or name-to-sequence maps from them. The writer and reader fields hold only the stream of
 * the call in progress and are replaced by each call.
 */
package misc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class which takes care of FileWriting and FileReading
 * 
 */

public class FileHandler {

	private BufferedWriter m_fileWriter;
	private BufferedReader m_fileReader;

	public FileHandler() {
		m_fileWriter = null;
		m_fileReader = null;
	}

	/**
	 * Returns each line without its terminator, in file order.
	 */
	public List readFile(String fn) throws IOException {
		String text;
		List data = new ArrayList();
		m_fileReader = new BufferedReader(new FileReader(fn));
		while ((text = m_fileReader.readLine()) != null) {
			data.add(text);
		}
		m_fileReader.close();
		return data;
	}

	public String writeFile(String fileName, String dirName, List theList)
			throws IOException {
		File theDir = new File(dirName);
		if (!theDir.exists())
			theDir.mkdirs();
		File theFile = new File(theDir, fileName);
		return writeFile(theFile.getAbsolutePath(), theList);
	}

	/**
	 * Strings are written exactly as given, with no separator, so callers append their own "\n";
	 * an existing file is replaced.
	 */
	public String writeFile(String fn, List theList) throws IOException {
		m_fileWriter = new BufferedWriter(new FileWriter(fn));
		for (int i = 0; i < theList.size(); i++) {
			m_fileWriter.write((String) theList.get(i));
		}
		m_fileWriter.flush();
		m_fileWriter.close();
		return fn;
	}

	public static void fastaCorrect(String fastaFn) throws IOException {
		List newData = new ArrayList();
		FileHandler handler = new FileHandler();
		List data = handler.readFile(fastaFn);
		for (int i = 0; i < data.size(); i++) {
			String line1 = (String) data.get(i);
			// Lines before the first header are dropped, and each header takes all lines up to the
			// next header, trimmed and joined, so ">a","ACG"," TT" becomes ">a\n" and "ACGTT\n".
			// The file is rewritten in place.
			if (line1.startsWith(">")) {
				newData.add(line1 + "\n");
				String seq = "";
				for (int j = i + 1; j < data.size(); j++) {
					String line2 = (String) data.get(j);
					if (line2.startsWith(">")) {
						break;
					}
					seq = seq + line2.trim();
				}
				newData.add(seq + "\n");
			}
		}
		handler.writeFile(fastaFn, newData);
	}

	public static void qualCorrect(String qualFn) throws IOException {
		List newData = new ArrayList();
		FileHandler handler = new FileHandler();
		List data = handler.readFile(qualFn);
		for (int i = 0; i < data.size(); i++) {
			String line1 = (String) data.get(i);
			if (line1.startsWith(">")) {
				newData.add(line1 + "\n");
				String seq = "";
				for (int j = i + 1; j < data.size(); j++) {
					String line2 = (String) data.get(j);
					if (line2.startsWith(">")) {
						break;
					}
					// Quality values are joined with single spaces instead, so "20 30" then "40"
					// becomes "20 30 40".
					if (seq.length() > 0)
						seq = seq + " " + line2.trim();
					else
						seq = seq + line2.trim();
				}
				newData.add(seq + "\n");
			}
		}
		handler.writeFile(qualFn, newData);
	}

	public static List getAllChromatNames(String fn) throws IOException {
		List newData = new ArrayList();
		FileHandler handler = new FileHandler();
		List data = handler.readFile(fn);
		for (int i = 0; i < data.size(); i++) {
			String line = (String) data.get(i);
			if (line.length() > 0 && line.substring(0, 1).equals(">")) {
				// The name is the header text up to the first whitespace, so ">r1 len=5" gives
				// "r1".
				newData.add(line.substring(1).split("\\s")[0]);
			}
		}
		return newData;

	}

	public static Map getAllFasta(String fn) throws IOException {
		Map map = new HashMap();
		FileHandler handler = new FileHandler();
		List data = handler.readFile(fn);
		for (int i = 0; i < data.size(); i++) {
			String line = (String) data.get(i);
			if (line.length() > 0 && line.substring(0, 1).equals(">")) {
				// Only the line right after the header is taken as the sequence, so this expects
				// single-line records such as fastaCorrect writes; a repeated name keeps its last
				// sequence.
				map.put(line.substring(1).split("\\s")[0], ((String) data
						.get(i + 1)).trim());
			}
		}
		return map;

	}

}
