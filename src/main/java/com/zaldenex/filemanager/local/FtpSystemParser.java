/*
 * Chooses the Apache Commons Net listing parser from an FTP server's SYST reply. Replies from some
 * servers are sent to the UNIX or WINDOWS parser. A reply that matches no known parser is reported
 * to CrashReporter and falls back to UNIX.
 */
package com.zaldenex.filemanager.local;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 *
 * 호환성이 안 좋은 FTP 서버들 예외 처리
 * - Freestyle FTPd
 * - WIN32 ftpdmin
 *
 */
public class FtpSystemParser extends org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory {

    @Override
    public org.apache.commons.net.ftp.FTPFileEntryParser createFileEntryParser(String systemType) throws org.apache.commons.net.ftp.parser.ParserInitializationException {
        if (systemType != null) {
            if (systemType.contains("Freestyle FTPd")) {
                return super.createFileEntryParser("UNIX");
            }
            // This test must come before the plain "WIN32" one, because "WIN32 ftpdmin" also
            // contains "WIN32" but needs the UNIX parser.
            if (systemType.contains("WIN32 ftpdmin")) {
                return super.createFileEntryParser("UNIX");
            }
            if (systemType.contains("WIN32")) {
                return super.createFileEntryParser("WINDOWS");
            }
        }
        try {
            return super.createFileEntryParser(systemType);
        } catch (org.apache.commons.net.ftp.parser.ParserInitializationException e) {
            CrashReporter.getInstance().event("FTP PARSER UNKNOWN SYST").exception(e).send();
            return super.createFileEntryParser("UNIX");
        }
    }

}
