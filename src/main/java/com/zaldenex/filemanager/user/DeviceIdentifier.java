/*
 * Provides a per-install identifier kept in two copies, a hidden file in app storage and one at
 * the external storage root. getDeviceId returns the static cache when it is set; otherwise
 * resolveDeviceId reads both files. It generates a random UUID when neither file exists, copies
 * whichever exists to the missing side, and rewrites the external copy when the two differ, so the
 * internal copy wins.
 */
package com.zaldenex.filemanager.user;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdentifier {

    private static String cachedDeviceId = null;

    public static String getDeviceId(Context context) {
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        } else {
            // 내부 파일과 외부 저장소 파일에서 아이디를 읽어서 반환한다.
            File externalRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (!externalRoot.exists()) {
                // Creates the external root if it is absent, so the external copy has a directory
                // to be written into.
                externalRoot.mkdirs();
            }
            File internalDevId = new File(context.getFilesDir(), ".deviceinfo");
            File extrenalDevId = new File(externalRoot, ".deviceinfo");
            cachedDeviceId = resolveDeviceId(context, internalDevId, extrenalDevId);
            return cachedDeviceId;
        }
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and write a different UUID
     * at the same moment.
     */
    synchronized static String resolveDeviceId(Context context, File internalDevId, File extrenalDevId) {

        String extId = null;
        String intId = null;

        try {
            if (extrenalDevId.exists()) {
                extId = readIdFile(extrenalDevId);
            }
            if (internalDevId.exists()) {
                intId = readIdFile(internalDevId);
            }

            // Write failures are only printed, so the returned id can exist in memory without
            // being on disk.
            if (intId == null && extId == null) {
                // 양쪽 모두 기록된 아이디가 없다면 새로 생성
                intId = UUID.randomUUID().toString();
                writeIdFile(internalDevId, intId);
                writeIdFile(extrenalDevId, intId);
            } else if (intId != null && extId == null) {
                // 내부 저장소에 아이디가 있고 외부 저장소에 없다면 외부 복원
                writeIdFile(extrenalDevId, intId);
            } else if (intId == null && extId != null) {
                // 내부 저장소에 아이디가 없고, 외부 저장소에 있다면 내부 복원
                intId = extId;
                writeIdFile(internalDevId, intId);
            } else if (intId != null && extId != null) {
                if (!intId.equals(extId)) {
                    // 두 개의 아이디가 다르다면 내부 기준으로 수정
                    writeIdFile(extrenalDevId, intId);
                }
            } else {
                intId = "";
            }
        } catch (Exception e) {
            // Anything thrown here escapes as an unchecked RuntimeException and leaves the cache
            // unset.
            throw new RuntimeException(e);
        }

        return intId;
    }

    static String readIdFile(File devIdFile) {
        String id = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(devIdFile, "r");
            // The whole file is read; an empty file yields an empty string rather than null, while
            // an I/O or security error yields null.
            byte[] b = new byte[(int) raf.length()];
            raf.readFully(b);
            id = new String(b);
        } catch (IOException | SecurityException e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        return id;
    }

    // 입출력 및 보안 예외는 출력만 하고 무시한다
    static void writeIdFile(File devIdFile, String id) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(devIdFile);
            fout.write(id.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
