// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: a drive item as the REST API returns it (field names as in the API JSON).
package com.onedrive.sdk.extensions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.onedrive.sdk.serializer.IJsonBackedObject;
import com.onedrive.sdk.serializer.ISerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Thumbnails are filled only by setRawObject, which deserializes each set in the thumbnails JSON
 * array; remoteItem gets its raw object only when it was already deserialized.
 */
public class Item implements IJsonBackedObject {

    public String id;
    public Calendar lastModifiedDateTime;
    public String name;
    public ItemReference parentReference;
    public Long size;
    public Deleted deleted;
    public File file;
    public Folder folder;
    public Item remoteItem;
    public SpecialFolder specialFolder;
    public transient ThumbnailSetCollectionPage thumbnails;

    private transient JsonObject rawObject;

    public JsonObject getRawObject() {
        return rawObject;
    }

    @Override
    public void setRawObject(ISerializer serializer, JsonObject json) {
        rawObject = json;
        if (json.has("remoteItem") && json.get("remoteItem").isJsonObject() && remoteItem != null) {
            remoteItem.setRawObject(serializer, json.getAsJsonObject("remoteItem"));
        }
        if (json.has("thumbnails") && json.get("thumbnails").isJsonArray()) {
            JsonArray array = json.getAsJsonArray("thumbnails");
            List<ThumbnailSet> sets = new ArrayList<>();
            for (JsonElement e : array) {
                sets.add(serializer.deserializeObject(e.toString(), ThumbnailSet.class));
            }
            thumbnails = new ThumbnailSetCollectionPage(sets);
        }
    }
}
