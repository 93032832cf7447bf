/*
 * Static file-system helpers for copying, deleting, measuring, reading, writing and unzipping
 * files and directory trees. Most of them report failure through a boolean or a placeholder string
 * instead of throwing, but createTempDirectory, readFileToString, unzip and writeFileIfAbsent
 * throw IOException. copyFilesRelative builds on copyFile, deleteAll on deleteRecursively, and
 * getTotalSize on getSize. Each walks directories recursively through listFiles, and a null
 * listing counts as failure or zero.
 */
package com.belrobex.dixim.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * Errors are printed and give false. force(true) pushes the data to storage before close.
     */
    public static boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean copied = false;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failure to close the input is ignored; only a failure to force or close the output
            // turns the result false.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
            if (outChannel != null) {
                try {
                    try {
                        outChannel.force(true);
                    } finally {
                        outChannel.close();
                    }
                } catch (IOException e) {
                    copied = false;
                }
            }
        }
        return copied;
    }

    public static File createTempDirectory(File parent) throws IOException {
        File temp = null;

        int tryCount = 0;
        // createTempFile reserves a unique name, which is then deleted and reused as a directory.
        // mkdir can lose a race for that name, so up to 100 attempts are made.
        while (tryCount < 100) {
            temp = File.createTempFile("tempDir", Long.toString(System.nanoTime()), parent);
            if (!(temp.delete())) {
                // A failed delete aborts at once instead of retrying.
                throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
            }
            if (temp.mkdir()) {
                return (temp);
            }
            tryCount++;
        }

        throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
    }

    public static boolean deleteRecursively(File path) {
        // A missing path counts as already deleted, so deleteAll succeeds for entries that are
        // gone.
        if (path.exists() == false) {
            return true;
        }
        if (path.isFile()) {
            if (path.delete() == false) {
                return false;
            }

        }
        else if (path.isDirectory()) {
            // Children are deleted before the directory itself. The first failure stops the walk
            // and leaves the remaining entries in place.
            File[] files = path.listFiles();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                if (deleteRecursively(files[i]) == false) {
                    return false;
                }
            }

            if (path.delete() == false) {
                return false;
            }
        }
        return true;
    }

    public static boolean deleteAll(HashSet<String> paths) {
        boolean allSuccess = true;
        if (paths == null) {
            return false;
        }
        // Unlike deleteRecursively, this loop keeps going after a failure so that every path is
        // attempted. A null set gives false and an empty set gives true.
        for(String path: paths) {
            if (deleteRecursively(new File(path)) == false) {
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    // src          配下のディレクトリ構造に従い dst に ファイルをコピーする
    public static boolean copyFilesRelative(File src, File srcListFile, File dst) {
        // src fixes the root for relative paths, and srcListFile is the directory currently
        // walked, which starts out as src itself.
        if ((src == null)||(srcListFile == null)) {
            return false;
        }

        File [] fileList = srcListFile.listFiles();
        if (fileList == null) {
            return false;
        }

        // 再帰的に追いかけてファイルをコピーする
        boolean copied = true;
        for (File file: fileList) {
            if (file.isDirectory()) {
                // Results are combined with &=, so one failed copy makes the result false while
                // the remaining files are still copied.
                copied &= copyFilesRelative(src, file, dst);
            }
            else {

                // dst + srcとの相対のディレクトリ構成を作る
                String path = file.getAbsolutePath();
                String rootPath = src.getAbsolutePath();

                // コピー先のファイルを作成
                String partPath = path.substring(path.indexOf(rootPath) + rootPath.length());
                String dstPath = dst.getAbsolutePath() + File.separator + partPath;
                File newFile = new File(dstPath);
                // Parent directories are created only when missing, and the empty target is
                // pre-created there. An exception from that step is printed, and copyFile still
                // runs.
                final boolean hasParent = newFile.getParentFile().exists();
                if(!hasParent) {
                    final boolean dirState = newFile.getParentFile().mkdirs();
                    try {
                        if(dirState || newFile.isDirectory()) {
                            newFile.createNewFile();
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                copied &= copyFile(file, newFile);
            }
        }
        return copied;
    }

    public static String formatSizeWithUnit(Long Size) {
        final String Units[] = new String[]{"Byte", "KB", "MB", "GB"};
        int i = 0;
        if(Size != null) {
            try {
                double newValue = 0;
                // Picks the first unit whose next power of 1024 exceeds the size. For 1536, 1536
                // is not below 1024 but is below 1024^2, so i is 1 and the text is 1.5KB.
                for (i = 0; i < 4; i++) {
                    if (Size.longValue() < Math.pow(1024, (i + 1))) {
                        newValue = Size.doubleValue() / Math.pow(1024, i);
                        break;
                    }
                }

                // At 1024^4 bytes or more no unit matches and i reaches 4, so the index fails and
                // the catch returns ---. The decimal mark follows the default locale.
                String SizeWithUnit = "%.1f" + Units[i];
                return String.format(SizeWithUnit, newValue);
            } catch(Exception e) {
                Log.e("FileSystemUtil", "getSizeWithUnit error.");
                return "---";
            }
        }
        return "---";
    }

    public static long getSize(File path) throws IOException {
        if (path == null) {
            return 0;
        }
        // Anything that is not a directory uses length(), which is 0 for a missing path. A
        // directory that cannot be listed adds 0.
        if (path.isDirectory() == false) {
            return path.length();
        }
        File[] fileList = path.listFiles();
        if (fileList == null) {
            return 0;
        }
        long size = 0;
        for (int i = 0; i < fileList.length; i++) {
            size += getSize(fileList[i]);
        }
        return size;
    }

    public static long getTotalSize(HashSet<String> paths) {
        if (paths == null) {
            return 0;
        }
        long totalSize = 0;
        for(String path: paths) {
            // An exception on one path is printed and that path is skipped, so the total covers
            // only the paths that were measured.
            try {
                totalSize += getSize(new File(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return totalSize;
    }

    public static String readFileToString(File dir, String fileName) throws IOException {
        Reader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(new File(dir, fileName));
            bufferedReader = new BufferedReader(fileReader);
            // Reads one char at a time in FileReader's default charset and builds the result by
            // string concatenation.
            String str = "";
            while(true) {
                int ch = bufferedReader.read();
                if(ch == -1) {
                    break;
                }
                str += Character.toString((char)ch);
            }
            return str;
        } finally {
            // Both readers are closed and the last close failure is rethrown. Because it is thrown
            // from finally, it replaces the returned string or any read exception.
            IOException closeException = null;
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch(IOException e) {
                    closeException = e;
                }
            }
            if(fileReader != null) {
                try {
                    fileReader.close();
                } catch(IOException e) {
                    closeException = e;
                }
            }
            if(closeException != null) {
                throw closeException;
            }
        }
    }

    public static void unzip(InputStream is, File targetDir) throws java.io.IOException {
        ZipInputStream zis = new ZipInputStream(is);
        byte[] buffer = new byte[65536];
        targetDir.mkdirs();
        try {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                try {
                    File outputFile = new File(targetDir, zipEntry.getName());
                    // security: reject entries that resolve outside the target directory
                    String targetPath = targetDir.getCanonicalPath();
                    String outputPath = outputFile.getCanonicalPath();
                    // Equality admits an entry that resolves to the target itself. The separator
                    // suffix stops a sibling such as /data/out-x from passing for /data/out, and
                    // an entry ../x under /data/out resolves to /data/x and is rejected.
                    if(!outputPath.equals(targetPath) && !outputPath.startsWith(targetPath + File.separator)) {
                        // The unchecked exception passes through closeEntry and close and aborts
                        // the whole extraction; files written earlier stay on disk.
                        throw new SecurityException();
                    }

                    if (zipEntry.isDirectory()) {
                        outputFile.mkdirs();
                    } else {
                        outputFile.getParentFile().mkdirs();
                        FileOutputStream os = new FileOutputStream(outputFile);
                        try {
                            int len = 0;
                            // ZipInputStream returns -1 at the end of the current entry, so the
                            // loop copies one entry and the shared buffer is reused for the next.
                            while ((len = zis.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                            os.flush();
                            // sync forces the entry's bytes to storage before the stream is
                            // closed.
                            os.getFD().sync();
                        } finally {
                            os.close();
                        }
                    }
                } finally {
                    zis.closeEntry();
                }
            }
        } finally {
            // Closing the zip stream also closes the caller's InputStream.
            zis.close();
        }
    }

    public static void writeFileIfAbsent(File dir, String fileName, String textString) throws IOException {
        File file = new File(dir, fileName);
        // An existing file is kept even if its content differs. The text is written in
        // FileWriter's default charset.
        if(file.exists()) {
            return;
        }
        Writer fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(textString);
            fileWriter.flush();
        } finally {
            if(fileWriter != null) {
                fileWriter.close();
            }
        }
    }
}
