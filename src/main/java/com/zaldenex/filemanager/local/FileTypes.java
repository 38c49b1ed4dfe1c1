/*
 * Classifies file names by extension into categories such as Audio, Image or PDF, and maps
 * categories to bundled icon resources and to library storage locations. The static initializer
 * fills all the tables in a fixed order: extension lists first, then the reverse
 * extension-to-category index, the combined Document list, icons, and the category/location maps
 * in both directions. It ends by asserting that every library location has a category. Icon
 * lookups go from extension to category to drawable resource. When no bundled icon applies, they
 * fall back to the icon of an installed app that views the extension's MIME type, and those icons
 * are cached per MIME type. The remaining helpers answer category questions about names,
 * extensions and FileEntry objects.
 */
package com.zaldenex.filemanager.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.zaldenex.filemanager.StorageLocation;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class FileTypes {

    /**
     * Category name to its extension list; every list except the derived Document list comes from
     * Arrays.asList and has a fixed size.
     */
    private static final Map<String, List<String>> extensionsByCategory;
    /**
     * Reverse index filled by indexCategory; when an extension sits in two categories, the
     * category indexed later wins.
     */
    private static final Map<String, String> categoryByExtension;

    private static final Map<String, Integer> smallIconByCategory;
    private static final Map<String, Integer> iconByCategory;
    private static final ArrayList<String> mediaCategories;
    private static final ArrayList<String> documentCategories;
    private static final ArrayList<String> noExtensions;
    private static final Map<String, StorageLocation> locationByCategory;
    private static final Map<StorageLocation, String> categoryByLocation;
    /**
     * MIME type to the icon of the first matching viewer app; null is stored too, so a type with
     * no handler is not queried again.
     */
    private static final Map<String, Drawable> systemIconCache;
    private static final Map<String, Integer> smallGoogleIcons;
    private static final Map<String, Integer> googleIcons;
    /**
     * Same extensions as the Image list, held as a set for isImage.
     */
    private static final Set<String> imageExtensions;

    static {
        extensionsByCategory = new HashMap<>();
        categoryByExtension = new HashMap<>();
        smallIconByCategory = new HashMap<>();
        iconByCategory = new HashMap<>();
        mediaCategories = new ArrayList<>();
        documentCategories = new ArrayList<>();
        noExtensions = new ArrayList<>();
        locationByCategory = new HashMap<>();
        categoryByLocation = new HashMap<>();
        systemIconCache = new HashMap<>();
        smallGoogleIcons = new HashMap<>();
        googleIcons = new HashMap<>();
        imageExtensions = new HashSet<>();

        extensionsByCategory.put("Audio", Arrays.asList(new String[]{"aac", "flac", "m4a", "mid", "mp3", "mxmf", "ogg", "rtttl", "rtx", "xmf", "wav", "m4p", "wma", "opus", "amr", "mp4a"}));
        extensionsByCategory.put("Video", Arrays.asList(new String[]{"3gp", "mp4", "mkv", "ts", "avi", "asf", "wmv", "flv", "divx", "mpeg", "mpeg4", "webm", "mts", "m2ts"}));
        extensionsByCategory.put("Image", Arrays.asList(new String[]{"bmp", "gif", "jpeg", "jpg", "png", "webp"}));
        imageExtensions.addAll(Arrays.asList(new String[]{"bmp", "gif", "jpeg", "jpg", "png", "webp"}));
        extensionsByCategory.put("Presentation", Arrays.asList(new String[]{"pot", "pps", "ppt", "pptx", "gslides", "odp", "show"}));
        extensionsByCategory.put("Spreadsheet", Arrays.asList(new String[]{"xla", "xlc", "xlm", "xls", "xlsx", "xlt", "xlw", "gsheet", "ods"}));
        extensionsByCategory.put("Text", Arrays.asList(new String[]{"htm", "html", "rtf", "rtx", "txt", "gdoc", "odt", "hwp", "hwpx", "epub", "fb2", "djview"}));
        extensionsByCategory.put("PlainText", Arrays.asList(new String[]{"log", "conf", "csv", "css", "java", "c", "yaml", "cfg", "ini"}));
        extensionsByCategory.put("Word", Arrays.asList(new String[]{"dot", "doc", "docx"}));
        extensionsByCategory.put("PDF", Arrays.asList(new String[]{"pdf"}));
        extensionsByCategory.put("Archive", Arrays.asList(new String[]{"zip", "rar", "7z", "gz", "tgz", "bz2", "tar"}));
        // Order matters here: "rtx" is listed in both Audio and Text, and Text is indexed later,
        // so getCategory("rtx") returns "Text".
        indexCategory("Audio");
        indexCategory("Video");
        indexCategory("Image");
        indexCategory("Presentation");
        indexCategory("Spreadsheet");
        indexCategory("Text");
        indexCategory("PlainText");
        indexCategory("PDF");
        indexCategory("Word");
        indexCategory("Archive");
        mediaCategories.add("Image");
        mediaCategories.add("Audio");
        mediaCategories.add("Video");
        documentCategories.add("Text");
        documentCategories.add("PDF");
        documentCategories.add("Word");
        documentCategories.add("Presentation");
        documentCategories.add("Spreadsheet");
        // Document joins the Text, PDF, Word, Presentation and Spreadsheet lists in that order; it
        // is built after indexing, so those extensions keep their specific category and
        // getCategory never returns "Document".
        ArrayList<String> docs = new ArrayList<>();
        for (String e : documentCategories) {
            docs.addAll(extensionsByCategory.get(e));
        }
        extensionsByCategory.put("Document", docs);
        smallIconByCategory.put("Audio", R.drawable.icon_file_music_s);
        iconByCategory.put("Audio", R.drawable.icon_file_music);
        smallIconByCategory.put("Video", R.drawable.icon_file_video_s);
        iconByCategory.put("Video", R.drawable.icon_file_video);
        smallIconByCategory.put("Image", R.drawable.icon_file_image_s);
        iconByCategory.put("Image", R.drawable.icon_file_image);
        smallIconByCategory.put("Presentation", R.drawable.icon_file_presentation_s);
        iconByCategory.put("Presentation", R.drawable.icon_file_presentation);
        smallIconByCategory.put("Spreadsheet", R.drawable.icon_file_sheet_s);
        iconByCategory.put("Spreadsheet", R.drawable.icon_file_sheet);
        smallIconByCategory.put("Text", R.drawable.icon_file_document_s);
        iconByCategory.put("Text", R.drawable.icon_file_document);
        smallIconByCategory.put("PlainText", R.drawable.icon_file_plaintext_s);
        iconByCategory.put("PlainText", R.drawable.icon_file_plaintext);
        smallIconByCategory.put("Word", R.drawable.icon_file_word_s);
        iconByCategory.put("Word", R.drawable.icon_file_word);
        smallIconByCategory.put("PDF", R.drawable.icon_file_pdf_s);
        iconByCategory.put("PDF", R.drawable.icon_file_pdf);
        smallIconByCategory.put("Archive", R.drawable.icon_file_archive_s);
        iconByCategory.put("Archive", R.drawable.icon_file_archive);
        // "Others" is the fallback key that getIcon uses when nothing else matches.
        smallIconByCategory.put("Others", R.drawable.icon_unknown_s);
        iconByCategory.put("Others", R.drawable.icon_unknown);
        locationByCategory.put("Audio", StorageLocation.AUDIO);
        locationByCategory.put("Video", StorageLocation.VIDEO);
        locationByCategory.put("Image", StorageLocation.IMAGE);
        locationByCategory.put("Document", StorageLocation.DOCUMENT);
        locationByCategory.put("Archive", StorageLocation.ARCHIVE);
        // Each location appears once in locationByCategory, so inverting the map loses no entries.
        for (String e : locationByCategory.keySet()) {
            categoryByLocation.put(locationByCategory.get(e), e);
        }

        // Runs at class load; a library location without a category fails the assertion, and the
        // class then cannot be initialised.
        for (StorageLocation l : StorageLocation.getLibraryLocations()) {
            Assert.assertTrue(categoryByLocation.containsKey(l));
        }

        // These icon maps are keyed by full Google Apps MIME types rather than by category.
        smallGoogleIcons.put("application/vnd.google-apps.document", R.drawable.icon_file_gdoc_s);
        googleIcons.put("application/vnd.google-apps.document", R.drawable.icon_file_gdoc);
        smallGoogleIcons.put("application/vnd.google-apps.presentation", R.drawable.icon_file_gslides_s);
        googleIcons.put("application/vnd.google-apps.presentation", R.drawable.icon_file_gslides);
        smallGoogleIcons.put("application/vnd.google-apps.spreadsheet", R.drawable.icon_file_gsheet_s);
        googleIcons.put("application/vnd.google-apps.spreadsheet", R.drawable.icon_file_gsheet);
        smallGoogleIcons.put("application/vnd.google-apps.form", R.drawable.icon_file_gform_s);
        googleIcons.put("application/vnd.google-apps.form", R.drawable.icon_file_gform);
        smallGoogleIcons.put("application/vnd.google-apps.drawing", R.drawable.icon_file_gdraw_s);
        googleIcons.put("application/vnd.google-apps.drawing", R.drawable.icon_file_gdraw);
        smallGoogleIcons.put("application/vnd.google-apps.map", R.drawable.icon_file_mymap_s);
        googleIcons.put("application/vnd.google-apps.map", R.drawable.icon_file_mymap);
    }

    /**
     * The parameter is a category name; each of its extensions is pointed at that category,
     * overwriting any earlier mapping.
     */
    private static void indexCategory(String extensionMap) {
        for (String e : extensionsByCategory.get(extensionMap)) {
            categoryByExtension.put(e, extensionMap);
        }
    }

    public static List<String> getExtensions(String category) {
        // An unknown category gets the shared empty list rather than null, so callers can iterate
        // or call contains without a null check.
        return (extensionsByCategory.containsKey(category) ? extensionsByCategory.get(category) : noExtensions);
    }

    /**
     * Example: "Song.MP3" gives an extension that getCategory lowercases to "mp3", then "Audio",
     * then the music icon; an unknown extension gives a null category, which is in neither map, so
     * the unknown icon of the requested size is returned.
     */
    public static int getIconResId(String filename, boolean large) {
        String ext = PathUtils.getExtension(filename);
        String category = getCategory(ext);
        Map<String, Integer> map;
        if (large) {
            map = iconByCategory;
        } else {
            map = smallIconByCategory;
        }
        return (map.containsKey(category) ? map.get(category) : large ? R.drawable.icon_unknown : R.drawable.icon_unknown_s);
    }

    /**
     * A category with a bundled icon returns that icon. Otherwise the icon of a system app for the
     * extension's MIME type is tried, then the "Others" icon.
     */
    public static Drawable getIcon(Context context, String filename, boolean large) {
        int iconid;
        String ext = PathUtils.getExtension(filename);
        String category = getCategory(ext);
        Map<String, Integer> map;
        if (large) {
            map = iconByCategory;
        } else {
            map = smallIconByCategory;
        }

        if ("Others".equals(category)) {
            Drawable systemDrawable = getSystemIcon(context, ext);
            if (systemDrawable != null)
                return systemDrawable;
            iconid = map.get(category);
        } else if (map.containsKey(category)) {
            iconid = map.get(category);
        } else {
            Drawable systemDrawable = getSystemIcon(context, ext);
            if (systemDrawable != null)
                return systemDrawable;
            iconid = map.get("Others");
        }
        return context.getResources().getDrawable(iconid);
    }

    /**
     * Returns null for any MIME type that has no Google icon in the chosen size map.
     */
    public static Drawable getGoogleIcon(Context context, String mimeType, boolean large) {
        Drawable d = null;
        Map<String, Integer> map;
        if (large)
            map = googleIcons;
        else
            map = smallGoogleIcons;

        if (map.containsKey(mimeType)) {

            int iconid = map.get(mimeType);
            d = context.getResources().getDrawable(iconid);
        }

        return d;
    }

    /**
     * A blank extension, or one that FileUtils maps to no MIME type, returns null without touching
     * the cache.
     */
    public static Drawable getSystemIcon(Context context, String ext) {
        if (TextUtils.isEmpty(ext))
            return null;
        Drawable d = null;
        String mime = FileUtils.getMimeTypeFromExtension2(ext);
        if (mime != null) {
            if (systemIconCache.containsKey(mime)) {
                d = systemIconCache.get(mime);
            } else {
                PackageManager pm = context.getPackageManager();
                // search activity to get specified icon
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The data URI is a placeholder file path under the main storage root; only its
                // file scheme and the MIME type take part in matching.
                intent.setDataAndType(Uri.fromFile(new File(StorageLocation.MAINSTORAGE.getRootPath() + "/nofile")), mime);

                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list != null && list.size() > 0) {
                    // The first resolved activity's icon is used; when nothing resolves, d stays
                    // null and that null is cached.
                    d = list.get(0).loadIcon(pm);
                }
                systemIconCache.put(mime, d);
            }
        }
        return d;
    }

    /**
     * Root icons are considered only for folders in the SYSTEM or MAINSTORAGE locations whose path
     * equals a known root. SYSTEM folders are checked against the main storage, USB mount and USB
     * volume roots first. Then both locations are checked against the SD card and download roots,
     * and a match there replaces any earlier one.
     */
    public static Drawable getFolderIcon(Context context, FileEntry folder, boolean hasChild, boolean useSmallIcon) {
        int icon = 0;
        if (folder != null && (folder.getLocation() == StorageLocation.SYSTEM || folder.getLocation() == StorageLocation.MAINSTORAGE)) {
            String path = folder.getPath();
            if (folder.getLocation() == StorageLocation.SYSTEM) {
                if (path.equals(StorageLocation.MAINSTORAGE.getRootPath())) {
                    if (!useSmallIcon) {
                        icon = StorageLocation.MAINSTORAGE.getIconResId();
                    } else {
                        icon = StorageLocation.MAINSTORAGE.getSmallIconResId();
                    }
                } else if (path.equals(StorageLocation.USBMOUNT.getRootPath())) {
                    if (!useSmallIcon) {
                        icon = StorageLocation.USBMOUNT.getIconResId();
                    } else {
                        icon = StorageLocation.USBMOUNT.getSmallIconResId();
                    }
                } else if (path.equals(StorageLocation.USBVOLUME.getRootPath())) {
                    if (!useSmallIcon) {
                        icon = StorageLocation.USBVOLUME.getIconResId();
                    } else {
                        icon = StorageLocation.USBVOLUME.getSmallIconResId();
                    }
                }
            }
            if (path.equals(StorageLocation.SDCARD.getRootPath())) {
                if (!useSmallIcon) {
                    icon = StorageLocation.SDCARD.getIconResId();
                } else {
                    icon = StorageLocation.SDCARD.getSmallIconResId();
                }
            } else if (path.equals(StorageLocation.DOWNLOAD.getRootPath())) {
                if (!useSmallIcon) {
                    icon = StorageLocation.DOWNLOAD.getIconResId();
                } else {
                    icon = StorageLocation.DOWNLOAD.getSmallIconResId();
                }
            }
        }

        // Zero means no root matched, since 0 is never a valid Android resource id. The generic
        // folder icon is then chosen from hasChild and useSmallIcon.
        if (icon == 0) {
            if (hasChild) {
                if (useSmallIcon) {
                    icon = R.drawable.icon_folder_full;
                } else {
                    icon = R.drawable.icon_folder_full_s;
                }
            } else {
                if (useSmallIcon) {
                    icon = R.drawable.icon_folder_empty;
                } else {
                    icon = R.drawable.icon_folder_empty_s;
                }
            }
        }
        return context.getResources().getDrawable(icon);
    }

    @SuppressLint("DefaultLocale")
    public static String getCategory(String extension) {
        if (extension != null) {
            extension = extension.toLowerCase();
        }
        return (categoryByExtension.containsKey(extension) ? categoryByExtension.get(extension) : null);
    }

    public static boolean isExtensionInCategory(String ext, String category) {
        // ext must not be null; the check uses the lowercased form and, for "Document", the
        // combined list of all document extensions.
        return getExtensions(category).contains(ext.toLowerCase());
    }

    public static String documentCategoryOf(String category) {
        // Folds Text, PDF, Word, Presentation and Spreadsheet into "Document"; every other
        // category gives null.
        return documentCategories.contains(category) ? "Document" : null;
    }

    public static String getCategoryName(StorageLocation location) {
        return categoryByLocation.get(location);
    }

    /**
     * Example: "PDF" becomes "Document" and then StorageLocation.DOCUMENT; "PlainText" is not a
     * document category and has no location, so it gives null.
     */
    public static StorageLocation locationOfCategory(String category) {
        String documentCategory = documentCategoryOf(category);
        if (documentCategory != null)
            category = documentCategory;
        return locationByCategory.get(category);
    }

    /**
     * Takes an extension, not a category; only Image, Audio and Video count.
     */
    public static boolean isMediaCategory(String extension) {
        String category = getCategory(extension);
        return mediaCategories.contains(category);
    }

    public static boolean isVideoOrAudio(FileEntry fi) {
        return "Video".equals(fi.getCategory()) || "Audio".equals(fi.getCategory());
    }

    public static boolean isMediaOrDocument(String filename) {
        String category = getCategory(PathUtils.getExtension(filename));
        // An unrecognised extension gives a null category, which neither list contains, so the
        // result is false.
        return mediaCategories.contains(category) || documentCategories.contains(category);
    }

    public static boolean isDocumentCategory(String category) {
        return ("Document".equals(category));
    }

    public static List<String> getDocumentExtensions(String category) {
        // Returns the five document category names, not extensions, for "Document", and null for
        // anything else.
        return ("Document".equals(category) ? documentCategories : null);
    }

    public static boolean isAudio(FileEntry fe) {
        return "Audio".equals(fe.getCategory());
    }

    public static boolean isImage(FileEntry fi) {
        // For local files, Video entries also count as images; for other files only the image
        // extensions count, and they are compared without lowercasing here.
        if (FileUtils.isLocalFile(fi)) {
            return imageExtensions.contains(fi.getExtension()) || "Video".equals(fi.getCategory());
        } else {
            return imageExtensions.contains(fi.getExtension());
        }
    }

    public static boolean isAudioItem(FileEntry fi) {
        return "Audio".equals(fi.getCategory());
    }

    public static boolean isPlainText(FileEntry item) {
        // "txt" is listed under Text, not PlainText, so it is matched on its own here.
        return "PlainText".equals(item.getCategory()) || "txt".equals(item.getExtension());
    }

    public static boolean isZip(FileEntry item) {
        return "zip".equals(item.getExtension());
    }

}
