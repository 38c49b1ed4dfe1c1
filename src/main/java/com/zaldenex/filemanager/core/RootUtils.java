/*
 * Root helpers. isDeviceRooted looks for an su binary in a fixed list of directories. runAsRoot
 * starts su, writes one command plus exit to its stdin and waits up to a time limit. The command's
 * stdout comes back as an open stream only when su exits with code 0 within the limit and its
 * first stderr line is absent, empty or contains a plus sign; otherwise the stream is closed and
 * null is returned. The caller owns the returned stream and must close it.
 */
package com.zaldenex.filemanager.core;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.zaldenex.filemanager.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ROOT Utils
 */
public class RootUtils {
    private final static Logger logger = LogUtils.getClassLogger(RootUtils.class);
    static final String[] suBinaryDirs = {
            "/data/bin/", 
            "/system/bin/",
            "/system/xbin/",
            "/sbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/"
    };
     

    /**
     * Checks only for a file named su in each listed directory; PATH is not consulted, so an su
     * binary elsewhere is not found.
     */
    public static boolean isDeviceRooted() {
        boolean suInPath = false;
        for (String pathDir : suBinaryDirs) {
            if (new File(pathDir + "su").exists()) {
                suInPath = true;
                break;
            }
        }
        return suInPath;
    }
    
    // [+] or [-]+ or [+]-
    private static boolean containsPlusSign(String str) {
        // The pattern is compiled on every call, and find succeeds for a '+' at any position in
        // the line.
        Pattern pat = Pattern.compile("[+]");
        Matcher m = pat.matcher(str);
        return m.find();
    }
    
    private static class ProcessWaiter extends Thread{
        private final Process process;
        /**
         * Stays null until waitFor returns, so null after the timed join means the process had not
         * finished.
         */
        private Integer exitCode;
        
        private ProcessWaiter(Process process){
            this.process = process;
        }
        
        @Override
        public void run(){
            try {
                // An interrupt leaves exitCode null, which runAsRoot treats like a timeout.
                exitCode = process.waitFor();
            } catch (InterruptedException ignore) {}
        }
    }

    public static InputStream runAsRoot(String command, long maxExecuteTime) {
        BufferedReader error = null;
        InputStream inputStream = null;

        try {
            Process process = null;
            try {
                // Starts an su shell; any failure in this block, including a missing su binary,
                // returns null at once.
                process = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(process.getOutputStream());

    
                os.writeBytes(command + "\n");
                // exit ends the shell after the single command so that waitFor can return.
                os.writeBytes("exit\n");
                os.flush();
                // Closing stdin also signals end of input to the shell.
                os.close();
                inputStream = process.getInputStream();
                error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            
            // This read blocks until su writes a stderr line or closes stderr, and it happens
            // before the timed wait begins.
            String line = error.readLine();
            
            ProcessWaiter waiter = new ProcessWaiter(process);
            waiter.start();
            try {
                // Waits at most maxExecuteTime milliseconds; a value of 0 waits until the waiter
                // thread ends.
                waiter.join(maxExecuteTime);
                if (waiter.exitCode != null) {
                    int exitCode = waiter.exitCode.intValue();
                    // Success needs exit code 0 and a first stderr line that is absent, empty or
                    // contains '+'; for example, exit 0 with "Permission denied" on stderr fails.
                    if (exitCode != 0 || !("".equals(line) || line == null || containsPlusSign(line))) {
                        logger.severe("ROOT CMD : " + command + ", ERROR : " + line);
                        IoUtils.closeSilently(inputStream);
                        return null;
                    }
                } else {
                    // Timed out: the process is killed and null is returned.
                    process.destroy();
                    IoUtils.closeSilently(inputStream);
                    return null;
                }
            } catch (InterruptedException ignore) {
                waiter.interrupt();
                process.destroy();
                IoUtils.closeSilently(inputStream);
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return null;
            }
            
           
            return inputStream;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // stderr is closed on every path, while stdout stays open only when it is returned.
            if (error != null) {
                try {
                    error.close();
                } catch (IOException e) {
                }
            }
        }
        return null;

    }


}
