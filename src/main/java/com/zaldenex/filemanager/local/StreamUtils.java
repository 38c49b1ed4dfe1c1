package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {


    // InputStream을 끝까지 읽어 바이트 배열로 반환한다.
    // len 은 초기 버퍼 크기로 사용된다.
    public static byte[] readBytes(InputStream in, int len) throws IOException {
        // len only presizes the buffer, and the result can be longer. A negative len makes
        // ByteArrayOutputStream throw.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
        copyStream(in, baos);
        return baos.toByteArray();
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // No Cancellable is passed, so LegacyFileException cannot arise and the byte count is
            // returned.
            return copyStream(in, out, -1, null, null);
        } catch (LegacyFileException e) {

        }
        return -1;
    }

    public static long copyStream(InputStream in, OutputStream out, long total,
                                  Cancellable cancellable, ProgressListener progress) throws LegacyFileException, IOException {

        byte[] buffer = new byte[8192];
        return copyStream(in, out, total, buffer, cancellable, progress);
    }

    // in 스트림을 읽어서 out 스트림에 씀
    // @Param total 진행 알림에 전달되는 총 바이트 크기
    // @Param cancellable 전송을 중단할 수 있는 Cancellable
    // @Param progress 전송 진행을 알릴 수 있는 progress
    public static long copyStream(InputStream in, OutputStream out, long total, byte[] buffer,
                                  Cancellable cancellable, ProgressListener progress) throws LegacyFileException, IOException {
        // Progress and cancellation are checked only after 262144 bytes since the last check. With
        // the default 8192-byte buffer, that is every 32 full reads.
        long progressInterval = 256 * 1024L; // 256kb
        long lastProgress = 0L;
        long nread = 0L;

        for (;;) {
            int n = in.read(buffer);
            if (n < 0) {
                break;
            }
            // A zero-byte read is retried after 5 ms rather than taken as end of stream. An
            // interrupt is swallowed.
            if (n == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    continue;
                }
                continue;
            }
            out.write(buffer, 0, n);
            nread += n;


            // 스트림이 진행 알림 간격보다 크면 알림을 보냄
            if (nread - lastProgress >= progressInterval) {
                if (progress != null) {
                    progress.onProgress(nread, total);
                }
                // 취소를 요청하면 취소 예외를 발생시킴
                if (cancellable != null) {
                    if (cancellable.isCancelled()) {
                        throw new LegacyFileException();
                    }
                }
                // Set to the actual count, so the checks drift by whatever the buffer overshoots.
                lastProgress = nread;
            }
        }


        // 스트림이 끝나면 한번 더 알림
        // 알림은 중복해서 호출될수 있음
        if (progress != null) {
            progress.onProgress(nread, total);
        }

        return nread;
    }


    // InputStream을 파일에 씀
    // 다 쓰면 InputStream은 자동으로 닫힘
    public static void writeStreamToFile(InputStream in, File file, long length) {
        FileOutputStream fos = null;
        boolean failed = false;
        try {
            // length is used only for progress reports. Errors never reach the caller, and both
            // streams are closed in every case.
            fos = new FileOutputStream(file);
            copyStream(in, fos, length, null, null);
        } catch (IOException e) {
            failed = fos != null;
        } catch (LegacyFileException e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (failed) {
                file.delete();
            }
        }
    }

}
