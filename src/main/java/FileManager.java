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
import java.util.List;
import java.util.TreeMap;

/**
 *
 * This FileManager class provides capabilities
 * for manipulating Files using Java NIO API.
 *
 */
public class FileManager {

    /**
     * Root of the id-based file tree used by getFile.
     */
    private static final String GEMS_FILE_SYSTEM_ROOT_DIRECTORY
            = "/home/gemsd/GeMS/GeMSFileSystem";
    /**
     * Read once at class load, so the property must be set before this class is first used.
     */
    private static final String GEMS_TEMPORARY_WORKING_DIRECTORY
            = System.getProperty("gems.config.tmpDir");

    private static final String UNIX_LINK_COMMAND = "ln";
    private static final String UNIX_LINK_SYMBOLIC = "-s";

    private static final String UTF_8 = "UTF-8";
    private static final String ISO_8859_1 = "ISO-8859-1";
    @SuppressWarnings("unused")
    private static final String DOT_ZIP = ".zip";

    /**
     * Number of id characters in each directory level under getFile.
     */
    public static final int PARSING_UNIT = 3;

    private FileManager() {
        // static utility class, not instantiable
    }

    /**
     * copy a file
     */
    public static boolean copyFile(File src,
                                   File dest,
                                   boolean isOverWrite) {
        FileChannel srcFileChannel = null;
        FileChannel destFileChannel = null;

        // Refuses an existing file unless overwriting is allowed, and creates missing parent
        // directories.
        if (!isFileReadyForWrite(dest, isOverWrite)) {
            return false;
        }

        try {
            if (!dest.exists()) {
                dest.createNewFile();
            }

            srcFileChannel = new FileInputStream(src).getChannel();
            destFileChannel = new FileOutputStream(dest).getChannel();
            // A single transferTo call may move fewer bytes than requested, so it is repeated
            // until the whole source has been transferred.
            long size = srcFileChannel.size();
            long position = 0;
            while (position < size) {
                long transferred = srcFileChannel.transferTo(position,
                        size - position, destFileChannel);
                if (transferred <= 0) {
                    break;
                }
                position += transferred;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both channels are closed whether or not the copy succeeded.
            closeFileDestination(srcFileChannel);
            closeFileDestination(destFileChannel);
        }

        return true;
    }

    /**
     * read a single file
     */
    public static String readFile(File src) {
        return readAnyFile(src, false);
    }

    /**
     * read a single text file
     */
    public static String readTextFile(File src) {
        return readAnyFile(src, true);
    }

    /**
     * write a single file
     */
    public static boolean writeFile(File dest,
                                    String srcData,
                                    boolean isOverWrite) {
        return writeAnyFile(dest, srcData, isOverWrite, false);
    }

    /**
     * write a single text file
     */
    public static boolean writeTextFile(File dest,
                                        String srcData,
                                        boolean isOverWrite) {
        return writeAnyFile(dest, srcData, isOverWrite, true);
    }

    /**
     * read data from directories and/or sub directories
     *
     * <pre>
     * Each file found is returned as a single-entry TreeMap mapping its
     * path, relative to the parent of src, to its content.
     * The recursion is done by readSubDirectory, which receives the
     * length of the parent path to strip from each file path.
     * </pre>
     */
    public static List readDirectory(File src,
                                     FilenameFilter fileNameFilter) {
        // The prefix length comes from the parent of src, so keys begin with src's own name, for
        // example "/data/x.txt" for src "/root/data".
        return readSubDirectory(src,
                fileNameFilter,
                src.getParentFile()
                        .getAbsolutePath()
                        .length());
    }

    /**
     * write data from files to directories and/or sub directories
     */
    public static boolean writeDirectory(File dest,
                                         List srcFiles,
                                         boolean isOverWrite) {
        Object object = null;
        String key = null;
        TreeMap map = null;
        boolean result = true;

        Iterator i = srcFiles.iterator();
        while (i.hasNext()) {
            object = i.next();
            // Nested lists are written recursively; a failure anywhere sets the result to false
            // but writing goes on.
            if (object instanceof List) {
                if (!writeDirectory(dest, (List) object, isOverWrite)) {
                    result = false;
                }
            }
            if (object instanceof TreeMap) {
                map = (TreeMap) object;
                key = (String) map.firstKey();
                // Keys are appended to dest directly and begin with a separator, so they form
                // paths below dest.
                if (!writeFile(new File(dest.getAbsolutePath() + key),
                        (String) map.get(key),
                        isOverWrite)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * recursively delete all files and the directory itself
     *
     * @param file the directory where all of its files will be deleted.
     * @return false if the file system can't be fulfilled in the
     * delete operation
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Children are deleted first because File.delete only removes empty directories; their
            // results are ignored.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
            }
        }

        return file.delete();
    }

    /**
     * Transform an ID into its path in the file system: the first
     * character and then groups of three characters of the ID form
     * the subdirectories holding the file named by the ID.
     *
     * @param id
     */
    public static File getFile(String id) {
        File subRoot = null;

        // Ids of length three or less all go in directory "0".
        if (id.length() > PARSING_UNIT) {
            subRoot = new File(GEMS_FILE_SYSTEM_ROOT_DIRECTORY,
                    id.substring(0, 1));
            // Example "1234567" (length 7): (7-1)%3==0, so 6/3-1 = 1 group and the path is
            // root/1/234/1234567. Example "12345" (length 5): one group, giving root/1/234/12345.
            if ((id.length() - 1) % PARSING_UNIT == 0) {
                for (int i = 0; i < (id.length() - 1) / PARSING_UNIT - 1; i++) {
                    subRoot = new File(subRoot,
                            id.substring(1 + i * PARSING_UNIT,
                                    1 + (i + 1) * PARSING_UNIT));
                }
            } else {
                for (int i = 0; i < (id.length() - 1) / PARSING_UNIT; i++) {
                    subRoot = new File(subRoot,
                            id.substring(1 + i * PARSING_UNIT,
                                    1 + (i + 1) * PARSING_UNIT));
                }
            }
        } else {
            subRoot = new File(GEMS_FILE_SYSTEM_ROOT_DIRECTORY, "0");
        }

        return new File(subRoot, id);
    }

    /**
     * To get the temporary working directory.
     */
    public static File getTemporaryWorkingDirectory() {
        return new File(GEMS_TEMPORARY_WORKING_DIRECTORY);
    }

    /**
     * find all files to be filtered
     *
     * @param rootDirectory
     * @param fileNameFilter
     */
    public static List<File> findFiles(File rootDirectory,
                                       FilenameFilter fileNameFilter) {
        return findFiles(rootDirectory,
                fileNameFilter,
                rootDirectory.getPath().length());
    }

    /**
     * list all subdirectories
     *
     * @param dir
     */
    public static File[] listDirectories(File dir) {

        FileFilter fileFilter = new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }

        };

        // Returns null if dir is not a directory or cannot be read.
        return dir.listFiles(fileFilter);
    }

    /**
     * find out all of the files recursively
     *
     * @param rootDirectory
     * @param fileNameFilter
     * @param originalRootDirectory length of the root path to strip
     */
    private static List<File> findFiles(File rootDirectory,
                                        FilenameFilter fileNameFilter,
                                        int originalRootDirectory) {
        List<File> foundFiles = new ArrayList<File>();
        // The filter also applies to directories, so a directory it rejects is not descended into.
        File[] files = rootDirectory.listFiles(fileNameFilter);

        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    foundFiles.addAll(findFiles(files[i],
                            fileNameFilter,
                            originalRootDirectory));
                } else if (files[i].isFile()) {
                    foundFiles.add(new File(files[i].getPath()
                            .substring(originalRootDirectory)));
                }
            }
        } else {
            // An empty or unreadable directory is returned as an entry of its own, so results are
            // not only files.
            foundFiles.add(new File(rootDirectory.getPath()
                    .substring(originalRootDirectory)));
        }

        return foundFiles;
    }

    /**
     * recursively read data from a source directory and/or sub directories
     */
    private static List<TreeMap> readSubDirectory(
            File src, FilenameFilter fileNameFilter,
            int originalSourceDirectorySize) {
        List<TreeMap> fileList = new ArrayList<TreeMap>();
        TreeMap<String, String> map = null;
        StringBuffer stringBuffer = null;
        File[] files = src.listFiles(fileNameFilter);

        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    fileList.addAll(readSubDirectory(files[i],
                            fileNameFilter,
                            originalSourceDirectorySize));
                } else if (files[i].isFile()) {
                    map = new TreeMap<String, String>();
                    stringBuffer = new StringBuffer();
                    // The key is the parent path minus the stripped prefix plus the file name,
                    // always starting with a separator.
                    map.put(stringBuffer
                                    .append(files[i]
                                            .getParent()
                                            .substring(originalSourceDirectorySize))
                                    .append(File.separator)
                                    .append(files[i].getName())
                                    .toString(),
                            readFile(files[i]));
                    fileList.add(map);
                }
            }
        }

        return fileList;
    }

    /**
     * read a single file
     */
    private static String readAnyFile(File src, boolean isTextOnly) {
        FileChannel srcFileChannel = null;
        ByteBuffer byteBuffer = null;
        String data = null;

        try {
            srcFileChannel = new FileInputStream(src).getChannel();
            // The whole file is read into one buffer, so files over 2 GB overflow the int cast.
            byteBuffer = ByteBuffer.allocate((int) srcFileChannel.size());
            // One read call may fill the buffer only partly on some channels; the rest stays zero.
            srcFileChannel.read(byteBuffer);
            // Text files are decoded as UTF-8; other files as ISO-8859-1, one char per byte, so
            // writeFile gives the bytes back unchanged. On IOException null is returned.
            data = new String(byteBuffer.array(), isTextOnly ? UTF_8 : ISO_8859_1);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeFileDestination(srcFileChannel);
        }

        return data;
    }

    /**
     * write a single file
     */
    private static boolean writeAnyFile(File dest,
                                        String srcData,
                                        boolean isOverWrite,
                                        boolean isTextOnly) {
        if (!isFileReadyForWrite(dest, isOverWrite)) {
            return false;
        }

        FileChannel destFileChannel = null;

        try {
            destFileChannel = new FileOutputStream(dest).getChannel();
            // Null data writes an empty file rather than failing.
            if (srcData == null) {
                System.out.println("srcData=null");
                destFileChannel.write(ByteBuffer.wrap(("").getBytes(UTF_8)));
            } else {
                destFileChannel.write(ByteBuffer.wrap(srcData.getBytes(
                        isTextOnly ? UTF_8 : ISO_8859_1)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeFileDestination(destFileChannel);
        }

        return true;
    }

    /**
     * returns false if the destination is an existing file
     * that may not be overwritten; otherwise creates the
     * missing parent directories
     */
    private static boolean isFileReadyForWrite(File dest,
                                               boolean isOverWrite) {
        // Only an existing regular file blocks writing; a directory at dest gets through and fails
        // on open.
        if (dest.exists() && dest.isFile() && !isOverWrite) {
            return false;
        }

        // getParentFile is null for a bare relative name, which throws here.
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

    @SuppressWarnings("unused")
    private static void closeBufferedInputStream(
            BufferedInputStream bufferedInputStream) {
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unused")
    private static void closeBufferedOutputStream(
            BufferedOutputStream bufferedOutputStream) {
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
