/*
 * Writes zips with one entry whose name is encoded in a chosen charset, either with java.util.zip
 * or with Commons Compress and the UTF-8 flag off. The tests check which charset
 * ZipCharsetDetector picks under different default locales and how LocaleCharset maps a locale to
 * a legacy charset name. Both tests change the default locale, so the locale is saved per instance
 * and put back after each test.
 */
package com.zaldenex.filemanager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The charset extraction reads entry names in: UTF-8 when the names are flagged or valid UTF-8,
 * otherwise the legacy charset of the user's language, otherwise the zip default Cp437.
 */
public class ZipCharsetDetectorTest {

    /**
     * The name is non-ASCII, so its bytes differ between the charsets the tests use.
     */
    private static final String NAME = "\u65e5\u672c\u8a9e.txt";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void namesDecideTheCharset() throws Exception {
        // Under a Japanese default locale, the legacy fallback is Shift_JIS.
        Locale.setDefault(Locale.JAPAN);
        // java.util.zip flags non-ASCII UTF-8 names
        assertEquals("UTF-8", ZipCharsetDetector.detect(jdkZip("UTF-8")).name());
        // valid UTF-8 without the flag
        assertEquals("UTF-8", ZipCharsetDetector.detect(unflaggedZip("UTF-8")).name());
        // anything else is read in the language's legacy charset
        assertEquals("Shift_JIS", ZipCharsetDetector.detect(jdkZip("Shift_JIS")).name());

        Locale.setDefault(Locale.US);
        // US English has no legacy charset, so the same Shift_JIS zip falls back to the zip
        // default, whose Java name is IBM437.
        assertEquals("IBM437", ZipCharsetDetector.detect(jdkZip("Shift_JIS")).name());
    }

    @Test
    public void languagesMapToTheirLegacyCharsets() {
        // LocaleCharset gives upper-case names, unlike the Charset.name() values checked in the
        // other test.
        assertEquals("SHIFT_JIS", charsetOf(Locale.JAPAN));
        assertEquals("EUC-KR", charsetOf(Locale.KOREA));
        assertEquals("GBK", charsetOf(Locale.CHINA));
        assertEquals("BIG5", charsetOf(Locale.TAIWAN));
        // Hong Kong maps like Taiwan, and Singapore maps like mainland China. Locales with no
        // entry, here US and ROOT, give null.
        assertEquals("BIG5", charsetOf(new Locale("zh", "HK")));
        assertEquals("GBK", charsetOf(new Locale("zh", "SG")));
        assertEquals("WINDOWS-1251", charsetOf(new Locale("ru", "RU")));
        assertEquals("WINDOWS-1250", charsetOf(new Locale("pl", "PL")));
        assertEquals("WINDOWS-1254", charsetOf(new Locale("tr", "TR")));
        assertNull(charsetOf(Locale.US));
        assertNull(charsetOf(Locale.ROOT));
    }

    /**
     * getDefaultCharset takes no locale argument, so the locale is set as the default first.
     * restoreLocale undoes this after the test.
     */
    private static String charsetOf(Locale l) {
        Locale.setDefault(l);
        return LocaleCharset.getDefaultCharset();
    }

    private File jdkZip(String charset) throws Exception {
        File f = tmp.newFile();
        // The entry is given one byte of content, and close writes the archive with the name
        // encoded in the given charset.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f), Charset.forName(charset));
        out.putNextEntry(new ZipEntry(NAME));
        out.write(1);
        out.close();
        return f;
    }

    private File unflaggedZip(String charset) throws Exception {
        File f = tmp.newFile();
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(f);
        out.setEncoding(charset);
        // With the language encoding flag off, the UTF-8 name carries no marker, so detection has
        // to go by whether the bytes are valid UTF-8.
        out.setUseLanguageEncodingFlag(false);
        out.putArchiveEntry(new ZipArchiveEntry(NAME));
        out.write(1);
        // closeArchiveEntry finishes the entry before close finishes the archive.
        out.closeArchiveEntry();
        out.close();
        return f;
    }
}
