package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.RootUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Access to system files that the app's own user can't read, through the root shell
 * (RootUtils.runAsRoot). The shell writes its output into a file of the app instead of stdout:
 * runAsRoot reads stdout only after su has ended, so a long listing on stdout would block su.
 * Without root, su can't be started and every method gives up at once (null or false).
 */
public class SystemFileAccess {

    /**
     * How long to wait for su to end once it has closed its error output.
     */
    private static final long ROOT_COMMAND_TIMEOUT = 10000L;

    /**
     * Type and permissions, as ls prints them ("drwxr-x--x", maybe followed by '+' or '.').
     */
    private static final Pattern MODE_PATTERN = Pattern.compile("[-dlcbsp][-rwxsStT]{9}\\S*");

    /**
     * The time column of toolbox and toybox ls ("2015-01-31 12:00", toybox may add seconds), with
     * the single space before the name.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "\\s(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})(?::\\d{2}(?:\\.\\d+)?)?(?: [+-]\\d{4})? ");

    /**
     * Lists the folder path as root ("ls -la" parsed). Null when su could not run the command
     * (no root, access refused, timeout); lines that can't be parsed are skipped.
     */
    static ArrayList<LocalFileInfo> listSystemFiles(LocalFileHelper helper, StorageLocation location,
                                                    String path) {
        File output = null;
        try {
            output = File.createTempFile("syslist", null, helper.getContext().getCacheDir());
            // The trailing separator lists the target of a linked folder, not the link.
            String dir = path.endsWith("/") ? path : path + "/";
            // Errors on single entries must not drop the whole listing.
            if (!runAsRoot("ls -la " + quote(dir) + " > " + quote(output.getAbsolutePath())
                    + " 2>/dev/null; true")) {
                return null;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            ArrayList<LocalFileInfo> list = new ArrayList<LocalFileInfo>();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(output), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    LocalFileInfo info = parseLine(helper, location, path, line, dateFormat);
                    if (info != null) {
                        list.add(info);
                    }
                }
            } finally {
                reader.close();
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (output != null) {
                output.delete();
            }
        }
    }

    /**
     * Copies the file path, which the app can't read, to altPath as root and confirms the copy
     * has the expected size. False without root, when both name the same file, or when the copy
     * fails; a wrong copy is deleted.
     */
    static boolean hasAlternatePath(String path, String altPath, long size) {
        File alt = new File(altPath);
        if (new File(path).getAbsoluteFile().equals(alt.getAbsoluteFile())) {
            return false;
        }
        try {
            File parent = alt.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Created by the app first, so the copy stays the app's own file.
            alt.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (runAsRoot("cat " + quote(path) + " > " + quote(altPath)) && alt.length() == size) {
            return true;
        }
        alt.delete();
        return false;
    }

    private static boolean runAsRoot(String command) {
        InputStream is = RootUtils.runAsRoot(command, ROOT_COMMAND_TIMEOUT);
        if (is == null) {
            return false;
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Single quotes for the shell; a quote inside is closed, escaped and reopened.
     */
    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * One line of "ls -la": toybox prints a link count, toolbox doesn't, and toolbox leaves out
     * the size of anything but regular files. Null for "total", ".", ".." and unknown lines.
     */
    private static LocalFileInfo parseLine(LocalFileHelper helper, StorageLocation location,
                                           String dir, String line, SimpleDateFormat dateFormat) {
        String[] head = line.trim().split("\\s+", 2);
        if (!MODE_PATTERN.matcher(head[0]).matches()) {
            return null;
        }
        Matcher m = DATE_PATTERN.matcher(line);
        if (!m.find()) {
            return null;
        }
        char type = head[0].charAt(0);
        String name = line.substring(m.end());
        if (type == 'l') {
            int arrow = name.indexOf(" -> ");
            if (arrow >= 0) {
                name = name.substring(0, arrow);
            }
        }
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }

        long lastModified = 0L;
        try {
            lastModified = dateFormat.parse(m.group(1)).getTime();
        } catch (ParseException e) {
            // keep 0
        }
        long size = 0L;
        String[] fields = line.substring(0, m.start()).trim().split("\\s+");
        String last = fields[fields.length - 1];
        if (type == '-' && fields.length >= 4 && last.matches("\\d+")) {
            size = Long.parseLong(last);
        }

        File file = new File(dir, name);
        // A link counts as a folder when its target is one, as far as the app can see it.
        boolean isDirectory = type == 'd' || (type == 'l' && file.isDirectory());
        return new LocalFileInfo(helper, file, location, isDirectory, type == 'l',
                file.canRead(), file.canWrite(), size, lastModified);
    }
}
