package com.zaldenex.filemanager.core;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;

/**
 * Picks the charset of a zip's entry names: UTF-8 when every name is flagged UTF-8 or decodes
 * as UTF-8, else the legacy charset of the default locale, else Cp437 (the zip default).
 */
public class ZipCharsetDetector {

    public static Charset detect(File archive) throws IOException {
        Charset utf8 = Charset.forName("UTF-8");
        ZipFile zip = new ZipFile(archive, "Cp437");
        try {
            boolean allUtf8 = true;
            for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements() && allUtf8; ) {
                ZipArchiveEntry entry = e.nextElement();
                allUtf8 = entry.getGeneralPurposeBit().usesUTF8ForNames() || decodes(utf8, entry.getRawName());
            }
            if (allUtf8) {
                return utf8;
            }
        } finally {
            zip.close();
        }
        String local = LocaleCharset.getDefaultCharset();
        return Charset.forName(local != null ? local : "Cp437");
    }

    private static boolean decodes(Charset charset, byte[] bytes) {
        try {
            charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
