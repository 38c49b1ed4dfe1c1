package com.zaldenex.filemanager.local;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 *
 * 호환성이 안 좋은 FTP 서버들 예외 처리
 * - Freestyle FTPd
 * - WIN32 ftpdmin
 *
 */
public class FtpSystemParser extends org.apache.commons.b.a.a.c_2 {

    @Override
    public org.apache.commons.b.a.h a(String systemType) throws org.apache.commons.b.a.a.n {
        // The "WIN32 ftpdmin" test must stay ahead of the broader "WIN32" test, or those servers
        // would be parsed as WINDOWS.
        if (systemType != null) {
            if (systemType.contains("Freestyle FTPd")) {
                return super.a("UNIX");
            }
            if (systemType.contains("WIN32 ftpdmin")) {
                return super.a("UNIX");
            }
            if (systemType.contains("WIN32")) {
                return super.a("WINDOWS");
            }
        }
        try {
            // A null or unrecognised type that the parent rejects is reported and then parsed as
            // UNIX.
            return super.a(systemType);
        } catch (org.apache.commons.b.a.a.n e) {
            CrashReporter.getInstance().event("FTP PARSER UNKNOWN SYST").exception(e).send();
            return super.a("UNIX");
        }
    }

}
