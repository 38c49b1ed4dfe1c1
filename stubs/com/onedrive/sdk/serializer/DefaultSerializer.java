// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: Gson with ISO-8601 date-times read into Calendar; objects that are IJsonBackedObject are
// given their raw JSON.
package com.onedrive.sdk.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only reads JSON; the SDK's DefaultSerializer also writes objects through serializeObject and is
 * constructed with a logger, while this stub has neither.
 */
public class DefaultSerializer implements ISerializer {

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Calendar.class, new JsonDeserializer<Calendar>() {
                @Override
                public Calendar deserialize(JsonElement json, Type type, JsonDeserializationContext c) {
                    return parseDateTime(json.getAsString());
                }
            })
            .create();

    static Calendar parseDateTime(String s) {
        Matcher m = ISO.matcher(s.trim());
        if (!m.matches()) {
            throw new JsonParseException("not an ISO-8601 date-time: " + s);
        }
        String zone = m.group(3) == null || m.group(3).equals("Z") ? "GMT" : "GMT" + m.group(3);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        try {
            long millis = f.parse(m.group(1)).getTime();
            if (m.group(2) != null) {
                millis += Math.round(Double.parseDouble("0" + m.group(2)) * 1000);
            }
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone(zone));
            c.setTimeInMillis(millis);
            return c;
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public <T> T deserializeObject(String json, Class<T> type) {
        T result = gson.fromJson(json, type);
        if (result instanceof IJsonBackedObject) {
            JsonElement raw = JsonParser.parseString(json);
            if (raw.isJsonObject()) {
                ((IJsonBackedObject) result).setRawObject(this, (JsonObject) raw);
            }
        }
        return result;
    }
}
