package misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <code>FileManager</code> class is static accessor to read/write files. This
 * Class checks file existence before writing and creates missing parent
 * directories. This <code>FileManager</code> accepts various
 * <code>File</code> arguments to point where the files are located. This
 * class uses <code>FileChannel</code> for reading and writing.
 */
public class FileManager {

	private FileManager() {
		// we disable constructor now. Only static access is allowed
	}

	private static final String GEMS_FILE_SYSTEM_ROOT_DIRECTORY = "/home/datauser/GeMS/GeMSFileSystem";
	private static final String GEMS_TEMPORARY_WORKING_DIRECTORY = System.getProperty("gems.config.tmpDir");
	private static final String UNIX_LINK_COMMAND = "ln";
	private static final String UNIX_LINK_SYMBOLIC = "-s";
	private static final String UTF_8 = "UTF-8";
	private static final String ISO_8859_1 = "ISO-8859-1";
	private static final String DOT_ZIP = ".zip";

	public static final int PARSING_UNIT = 3;

	public static boolean copyFile(File src, File dest, boolean isOverWrite) {
		FileChannel srcFileChannel = null;
		FileChannel destFileChannel = null;
		if (!isFileReadyForWrite(dest, isOverWrite)) {
			return false;
		}
		try {
			if (!dest.exists())
				dest.createNewFile();
			srcFileChannel = new FileInputStream(src).getChannel();
			destFileChannel = new FileOutputStream(dest).getChannel();
			long size = srcFileChannel.size();
			long position = 0;
			while (position < size) {
				long transferred = srcFileChannel.transferTo(position, size - position, destFileChannel);
				if (transferred <= 0) {
					break;
				}
				position += transferred;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeFileDestination(srcFileChannel);
			closeFileDestination(destFileChannel);
		}
		return true;
	}

	public static String readFile(File src) {
		return readAnyFile(src, false);
	}

	public static String readTextFile(File src) {
		return readAnyFile(src, true);
	}

	public static boolean writeFile(File dest, String srcData, boolean isOverWrite) {
		return writeAnyFile(dest, srcData, isOverWrite, false);
	}

	public static boolean writeTextFile(File dest, String srcData, boolean isOverWrite) {
		return writeAnyFile(dest, srcData, isOverWrite, true);
	}

	/**
	 * This method reads from specified file which can be directory, and
	 * returns data in <code>List</code> object which includes <code>TreeMap
	 * </code>
	 * data object. This method uses inner recursive method<br>
	 * (<code>private static List&lt;TreeMap&gt; readSubDirectory(File src,
	 * FilenameFilter fileNameFilter, int originalSourceDirectorySize)</code>).
	 * 
	 * @param src            source directory to read
	 * @param fileNameFilter filter to match file names
	 * @return List-object which includes <code>TreeMap</code> data object for
	 *         each file read from source directory
	 */
	public static List readDirectory(File src, FilenameFilter fileNameFilter) {
		return readSubDirectory(src, fileNameFilter, src.getParentFile().getAbsolutePath().length());
	}

	/**
	 * This method writes to specified directory of read date which is
	 * collected by <code>public static List readDirectory(File src,
	 * FilenameFilter fileNameFilter) </code> method.
	 * 
	 * @param dest       destination to determine where the list should be directed
	 * @param srcFiles   the list which is returned by <code>readDirectory(File src,
	 *                   FilenameFilter fileNameFilter)</code>
	 * @param isOverWrite flag to determine if the existing file should be
	 *                   overwritten
	 * @return boolean flag which shows the result of writing operation
	 */
	public static boolean writeDirectory(File dest, List srcFiles, boolean isOverWrite) {
		Object object = null;
		String key = null;
		TreeMap map = null;
		boolean result = true;
		for (Iterator i = srcFiles.iterator(); i.hasNext();) {
			object = i.next();
			if (object instanceof List)
				if (!writeDirectory(dest, (List) object, isOverWrite))
					result = false;
			if (object instanceof TreeMap) {
				map = (TreeMap) object;
				key = (String) map.firstKey();
				if (!writeFile(new File(dest.getAbsolutePath() + key),
						(String) map.get(key), isOverWrite))
					result = false;
			}
		}
		return result;
	}

	/**
	 * This method deletes all files included in specified root directory.
	 * 
	 * @param file - root directory to delete files
	 */
	public static boolean delete(File file) {
		if (file == null)
			return false;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length <= 0)
				return file.delete();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		return file.delete();
	}

	public static File getFile(String id) {
		File subRoot = null;
		if (id.length() > PARSING_UNIT) {
			subRoot = new File(GEMS_FILE_SYSTEM_ROOT_DIRECTORY, id.substring(0, 1));
			if ((id.length() - 1) % PARSING_UNIT == 0) {
				for (int i = 0; i < (id.length() - 1) / PARSING_UNIT - 1; i++) {
					subRoot = new File(subRoot, id.substring(1 + i * PARSING_UNIT, 1 + (i + 1) * PARSING_UNIT));
				}
			} else {
				for (int i = 0; i < (id.length() - 1) / PARSING_UNIT; i++) {
					subRoot = new File(subRoot, id.substring(1 + i * PARSING_UNIT, 1 + (i + 1) * PARSING_UNIT));
				}
			}
		} else {
			subRoot = new File(GEMS_FILE_SYSTEM_ROOT_DIRECTORY, "0");
		}
		return new File(subRoot, id);
	}

	public static File getFile(String id, File root) {
		File subRoot = null;
		if (id.length() > PARSING_UNIT) {
			subRoot = new File(root, id.substring(0, 1));
			if ((id.length() - 1) % PARSING_UNIT == 0) {
				for (int i = 0; i < (id.length() - 1) / PARSING_UNIT - 1; i++) {
					subRoot = new File(subRoot, id.substring(1 + i * PARSING_UNIT, 1 + (i + 1) * PARSING_UNIT));
				}
			} else {
				for (int i = 0; i < (id.length() - 1) / PARSING_UNIT; i++) {
					subRoot = new File(subRoot, id.substring(1 + i * PARSING_UNIT, 1 + (i + 1) * PARSING_UNIT));
				}
			}
		} else {
			subRoot = new File(root, "0");
		}
		return new File(subRoot, id);
	}

	public static File getTemporaryWorkingDirectory() {
		return new File(GEMS_TEMPORARY_WORKING_DIRECTORY);
	}

	public static List<File> findFiles(File rootDirectory, FilenameFilter fileNameFilter) {
		return findFiles(rootDirectory, fileNameFilter, rootDirectory.getPath().length());
	}

	public static File[] listDirectories(File dir) {
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
		return dir.listFiles(fileFilter);
	}

	private static List<File> findFiles(File rootDirectory, FilenameFilter fileNameFilter,
			int originalRootDirectory) {
		List<File> foundFiles = new ArrayList<File>();
		File[] files = rootDirectory.listFiles(fileNameFilter);
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					foundFiles.addAll(findFiles(files[i], fileNameFilter, originalRootDirectory));
				else {
					if (files[i].isFile())
						foundFiles.add(new File(files[i].getPath().substring(originalRootDirectory)));
				}
			}
		} else {
			foundFiles.add(new File(rootDirectory.getPath().substring(originalRootDirectory)));
		}
		return foundFiles;
	}

	/**
	 * This method recursively reads from <code>TreeMap</code> object from
	 * source data directory.
	 * 
	 * @param src File
	 * @param originalSourceDirectorySize int
	 * @return List
	 *         <code>TreeMap</code>
	 */
	private static List<TreeMap> readSubDirectory(File src, FilenameFilter fileNameFilter,
			int originalSourceDirectorySize) {
		List<TreeMap> fileList = new ArrayList<TreeMap>();
		TreeMap<String, String> map = null;
		StringBuffer stringBuffer = null;
		File[] files = src.listFiles(fileNameFilter);
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					fileList.addAll(readSubDirectory(files[i], fileNameFilter, originalSourceDirectorySize));
				} else if (files[i].isFile()) {
					map = new TreeMap<String, String>();
					stringBuffer = new StringBuffer();
					map.put(stringBuffer.append(files[i].getParent().substring(originalSourceDirectorySize))
							.append(File.separator).append(files[i].getName()).toString(), readFile(files[i]));
					fileList.add(map);
				}
			}
		} else {
			return fileList;
		}
		return fileList;
	}

	private static String readAnyFile(File src, boolean isTextOnly) {
		FileChannel srcFileChannel = null;
		ByteBuffer byteBuffer = null;
		String data = null;
		try {
			srcFileChannel = new FileInputStream(src).getChannel();
			byteBuffer = ByteBuffer.allocate((int) srcFileChannel.size());
			srcFileChannel.read(byteBuffer);
			data = new String(byteBuffer.array(), isTextOnly ? UTF_8 : ISO_8859_1);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeFileDestination(srcFileChannel);
		}
		return data;
	}

	private static boolean writeAnyFile(File dest, String srcData, boolean isOverWrite, boolean isTextOnly) {
		if (!isFileReadyForWrite(dest, isOverWrite)) {
			return false;
		}
		FileChannel destFileChannel = null;
		try {
			destFileChannel = new FileOutputStream(dest).getChannel();
			if (srcData == null) {
				System.out.println("srcData=null");
				destFileChannel.write(ByteBuffer.wrap("".getBytes(UTF_8)));
			} else {
				destFileChannel.write(ByteBuffer.wrap(srcData.getBytes(isTextOnly ? UTF_8 : ISO_8859_1)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeFileDestination(destFileChannel);
		}
		return true;
	}

	/**
	 * This method checks the existence of writing destination. If the
	 * destination exists as a file, and if <code>isOverWrite</code> flag is
	 * <code>false</code>, this method returns <code>false</code>. If
	 * destination directory is not exist, this method creates it.
	 * 
	 * @return boolean
	 *         <code>true</code> if the file is ready to write, otherwise
	 *         <code>false</code>.
	 */
	private static boolean isFileReadyForWrite(File dest, boolean isOverWrite) {
		if (dest.exists() && dest.isFile() && !isOverWrite) {
			return false;
		}
		if (!dest.getParentFile().isDirectory()) {
			dest.getParentFile().mkdirs();
		}
		return true;
	}

	private static void closeFileDestination(FileChannel fileChannel) {
		if (fileChannel != null) {
			try {
				fileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeBufferedInputStream(BufferedInputStream bufferedInputStream) {
		if (bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeBufferedOutputStream(BufferedOutputStream bufferedOutputStream) {
		if (bufferedOutputStream != null) {
			try {
				bufferedOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Map<String, String> getSequencesFromFasta(File fastaFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = readTextFile(fastaFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			if (lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i + 1].trim();
				i++;
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}

	static String HEADER = "@Barcode";

	public static Map<String, String> getSequencesFromFastq(File fastqFile) {
		Map<String, String> sequences = new LinkedHashMap<String, String>();
		String[] lines = readTextFile(fastqFile).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(HEADER)) {
				String name = line.trim().substring(1);
				sequences.put(name, lines[i + 1].trim());
				i++;
			}
		}
		return sequences;
	}

	public static void writeFastaFile(File output, Map<String, String> sequences) {
		StringBuilder builder = new StringBuilder();
		for (String name : sequences.keySet()) {
			builder.append(">").append(name).append("\n");
			builder.append(sequences.get(name)).append("\n");
		}
		writeTextFile(output, builder.toString(), true);
	}
	
	public static String revCompSeq(String seq) {
		// reverse complement
		String ret = "";
		String base = "";
		for (int i = seq.length() - 1; i >= 0; i--) {
			base = String.valueOf(seq.charAt(i));
			if ("Aa".indexOf(seq.charAt(i)) > -1) {
				base = "T";
			} else if ("Tt".indexOf(seq.charAt(i)) > -1) {
				base = "A";
			} else if ("Cc".indexOf(seq.charAt(i)) > -1) {
				base = "G";
			} else if ("Gg".indexOf(seq.charAt(i)) > -1) {
				base = "C";
			} else if ("Nn".indexOf(seq.charAt(i)) > -1) {
				base = "N";
			} else if ("Ww".indexOf(seq.charAt(i)) > -1) {
				base = "W";
			} else if (".".indexOf(seq.charAt(i)) > -1) {
				base = ".";
			}
			ret = ret + base;
		}
		return ret;
	}
}
