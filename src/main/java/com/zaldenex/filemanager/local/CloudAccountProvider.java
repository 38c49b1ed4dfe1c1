package com.zaldenex.filemanager.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.listener.FileListCallback;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * What the cloud stores (Box, Dropbox, Google Drive, OneDrive, Yandex Disk) have in common: the
 * accounts are kept in the store's own preferences, one numbered slot per account ("count" = the
 * number of slots; a slot is in use while its key "&lt;slotKey&gt;_&lt;index&gt;" is set), and the
 * files are read and written through the store's API.
 */
abstract class CloudAccountProvider extends AbstractRemoteFileProvider {

    private final String prefsName;

    private final String slotKey;

    /**
     * The other keys of a slot, removed with it.
     */
    private final String[] accountKeys;

    CloudAccountProvider(String prefsName, String slotKey, String... accountKeys) {
        this.prefsName = prefsName;
        this.slotKey = slotKey;
        this.accountKeys = accountKeys;
    }

    SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public List<VolumeInfo> getVolumes() {
        List<VolumeInfo> list = new ArrayList<VolumeInfo>();
        SharedPreferences sp = getPrefs();
        int count = sp.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            if (sp.getString(slotKey + "_" + i, null) != null) {
                list.add(getItemInfo(i));
            }
        }
        return list;
    }

    public abstract VolumeInfo getItemInfo(int index);

    /**
     * Title = the name stored for the slot (pathKey's value until there is one), path = the value
     * of pathKey.
     */
    VolumeInfo getNamedItemInfo(StorageLocation location, int index, String pathKey) {
        SharedPreferences sp = getPrefs();
        String path = sp.getString(pathKey + "_" + index, null);
        return new VolumeInfo(location, index, sp.getString("name_" + index, path), path, null);
    }

    /**
     * Forgets the account. Its token is not revoked on the server.
     */
    public void releaseItem(int index) {
        SharedPreferences.Editor edit = getPrefs().edit().remove(slotKey + "_" + index);
        for (String key : accountKeys) {
            edit.remove(key + "_" + index);
        }
        edit.commit();
    }

    /**
     * Sets the slot's key to value and counts the slot; the caller commits.
     */
    SharedPreferences.Editor editSlot(int index, String value) {
        SharedPreferences sp = getPrefs();
        SharedPreferences.Editor edit = sp.edit().putString(slotKey + "_" + index, value);
        if (index >= sp.getInt("count", 0)) {
            edit.putInt("count", index + 1);
        }
        return edit;
    }

    static String getString(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * ISO 8601 ("2014-04-21T14:57:13+04:00") to ms; null when absent or not readable.
     */
    static Long parseTime(String time) {
        if (time == null) {
            return null;
        }
        String t = time.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
                .replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(t).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The error for an HTTP answer other than 2xx: 401 and 403 are a refused permission.
     */
    static FileException error(int code, String what, String body) {
        IOException cause = new IOException("HTTP " + code + ": " + body);
        if (code == 401 || code == 403) {
            return new PermissionDeniedException(what, cause);
        }
        return new FileException(what, cause);
    }

    /**
     * The answer's body, closing the answer; an answer other than 2xx is an error.
     */
    static String readBody(Response response, String what) throws FileException {
        try {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw error(response.code(), what, body);
            }
            return body;
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException(what, e);
        } finally {
            response.close();
        }
    }

    /**
     * The JSON object of an answer's body, an empty object for an empty body.
     */
    static JsonObject toJson(String body) {
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    @Override
    public String getUrl(FileEntry file) {
        if (!"Image".equals(file.getCategory())) {
            return null;
        }
        return FileUtils.toUri(file);
    }

    @Override
    public InputStream openInputStream(String scheme, String path) {
        return isConnected() ? openInputStream(path) : null;
    }

    @Override
    public int getOrientation(String scheme, String path) {
        return -1;
    }

    @Override
    public boolean createFile(String path) {
        return createEmptyFile(path);
    }

    @Override
    public boolean isRecursiveDeleteSupported() {
        return true;
    }

    @Override
    public boolean canWrite(FileEntry file) {
        return true;
    }

    @Override
    public boolean isDocumentSupported() {
        return false;
    }

    @Override
    void listDirectory(FileEntry entry, String filter, boolean listHidden,
                       FileListCallback listener, Cancellable cancelled) throws FileException {
        listRecursively(entry, filter, listHidden, listener, cancelled);
    }
}
