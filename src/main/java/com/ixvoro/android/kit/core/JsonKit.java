/*
 * Converts objects to and from JSON with Gson, adding adapters that read and write java.util.Date
 * and Joda DateTime in one configurable time zone, plus a helper that indents JSON text.
 * Conversions go through getGson: until setTimeZone changes the zone or setGson supplies an
 * instance, it builds a fresh Gson from gsonBuilder on every call. Changing the zone rebuilds the
 * stored Gson and replaces any instance given to setGson. toJson and fromJson return null for null
 * input and also log and return null on any conversion failure, so null covers errors as well.
 */
package com.ixvoro.android.kit.core;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JsonKit extends BestKit {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Zone passed to both date adapters each time a Gson is built; starts as the system default.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Stays null until setTimeZone changes the zone or setGson is called.
     */
    private Gson gson;

    private Gson getGson() {
        return null == gson ? gsonBuilder().create() : gson;
    }

    JsonKit() {
    }

    /**
     * Returns a new builder on each call, so callers can add their own adapters and pass the built
     * Gson to setGson; serializeNulls writes null fields as JSON null, and the lowercase naming
     * applies both ways.
     */
    public GsonBuilder gsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls().setFieldNamingStrategy(new LowerCaseFieldNaming());
        gsonBuilder.registerTypeAdapter(Date.class, new DateAdapter(timeZone));
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeAdapter(timeZone));
        return gsonBuilder;
    }

    /**
     * 设置使用系统默认时区
     */
    public JsonKit withTimeZoneDefault() {
        return setTimeZone(TimeZone.getDefault());
    }

    /**
     * 设置使用UTC时区
     */
    public JsonKit withTimeZoneUTC() {
        return setTimeZone(UTC);
    }

    /**
     * 设置时区
     */
    public JsonKit setTimeZone(TimeZone timeZone) {
        // The Gson is rebuilt only when the zone ID really differs, so passing the current zone
        // keeps whatever instance was stored, including one from setGson; a null zone is ignored.
        if (isNotNull(timeZone) && !string().equals(timeZone.getID(), this.timeZone.getID())) {
            this.timeZone = timeZone;
            gson = gsonBuilder().create();
        }
        return this;
    }

    /**
     * 设置json操作框架
     */
    public JsonKit setGson(Gson gson) {
        // The instance is used as given, without the date adapters or naming strategy unless it
        // came from gsonBuilder; a later zone change replaces it, and null goes back to building a
        // fresh Gson per call.
        this.gson = gson;
        return this;
    }

    /**
     * 将对象转换成Json
     *
     * @param data 对象
     * @return Json
     */
    public String toJson(Object data) {
        try {
            return isNull(data) ? null : getGson().toJson(data);
        } catch (Throwable e) {
            log(e, data);
        }
        return null;
    }

    /**
     * Json转对象
     *
     * @param classOfT 对象类型
     * @param json     json字符串
     * @param <T>      具体对象
     * @return <T>        具体类型
     */
    public <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return isNull(json) ? null : getGson().fromJson(json, classOfT);
        } catch (Throwable e) {
            log(e, classOfT, json);
        }
        return null;
    }

    /**
     * 如果是泛型请用TypeToken转换成type
     *
     * @param json Json字符串
     * @param type 泛型类型
     * @param <T>  具体类型
     * @return 实例
     */
    public <T> T fromJson(String json, Type type) {
        try {
            return isNull(json) ? null : getGson().fromJson(json, type);
        } catch (Throwable e) {
            log(e, type, json);
        }
        return null;
    }

    /**
     * 把json编程友好的格式
     *
     * @param json json字符串
     * @return 格式化的json
     */
    public String prettyJson(String json) {
        if (isEmpty(json)) return json;
        try {
            // The kind is judged only by the first and last characters, so text with leading
            // whitespace comes back unchanged; parse failures are ignored and the input is
            // returned as given.
            final boolean jsonObject = json.startsWith("{") && json.endsWith("}");
            final boolean jsonArray = json.startsWith("[") && json.endsWith("]");

            // toString(2) indents by two spaces, and then every backslash is removed, so escaped
            // slashes print as plain slashes.
            if (jsonObject)
                json = new JSONObject(json).toString(2).replace("\\", "");
            else if (jsonArray) json = new JSONArray(json).toString(2).replace("\\", "");
        } catch (Throwable ignore) {
        }
        return json;
    }

    /**
     * Its methods are synchronized because SimpleDateFormat keeps mutable state and is not safe
     * for concurrent use.
     */
    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        private final DateFormat dateFormat;
        private static final String DATE_ZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        /**
         * XXX writes the offset with a colon, such as +08:00.
         */
        private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

        DateAdapter(TimeZone timeZone) {
            this(DATE_FORMAT, timeZone);
        }

        DateAdapter(String dataPattern, TimeZone timeZone) {
            DateFormat temp;
            try {
                temp = new SimpleDateFormat(dataPattern, Locale.US);
                temp.setTimeZone(timeZone);
            } catch (Throwable e) {
                // If the first pattern is rejected, the Z pattern is used instead, which writes
                // the offset without a colon, such as +0800.
                temp = new SimpleDateFormat(DATE_ZONE, Locale.US);
                temp.setTimeZone(timeZone);
            }
            dateFormat = temp;
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            if (date == null) {
                // A null date is written as an empty string rather than JSON null.
                return new JsonPrimitive("");
            } else {
                try {
                    return new JsonPrimitive(dateFormat.format(date));
                } catch (Throwable e) {
                    // If formatting fails, the date is written as ISO 8601 with milliseconds.
                    final String dateFormatAsString = ISO8601Utils.format(date, true);
                    return new JsonPrimitive(dateFormatAsString);
                }
            }
        }

        @Override
        public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String j = null;
            try {
                JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
                // Numbers are read as epoch milliseconds, so 0 becomes the Unix epoch.
                if (jsonPrimitive.isNumber()) {
                    return new Date(jsonPrimitive.getAsLong());
                }
                j = jsonPrimitive.getAsString();
            } catch (Exception e) {
                get().logger().log(e, json);
            }
            // An empty string, or a value that could not be read as a primitive, gives null.
            if (j==null || j.length() == 0) return null;
            try {
                // Text is first parsed with the configured pattern and zone, then with Gson's ISO
                // 8601 parser; if both fail the error is logged and null is returned.
                return dateFormat.parse(j);
            } catch (Throwable e) {
                try {
                    return ISO8601Utils.parse(j, new ParsePosition(0));
                } catch (Throwable e1) {
                    get().logger().log(e1, j);
                }
            }
            return null;
        }
    }

    private static class DateTimeAdapter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        private final DateTimeFormatter dateFormatter;
        private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

        DateTimeAdapter(TimeZone timeZone) {
            // ZZ prints the offset with a colon, such as +08:00, and all output is expressed in
            // the configured zone.
            dateFormatter = DateTimeFormat.forPattern(DATE_FORMAT).withZone(DateTimeZone.forTimeZone(timeZone));
        }

        @Override
        public synchronized JsonElement serialize(DateTime date, Type type, JsonSerializationContext jsonSerializationContext) {
            if (date == null) {
                return new JsonPrimitive("");
            } else {
                return new JsonPrimitive(dateFormatter.print(date));
            }
        }

        @Override
        public synchronized DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
                if (jsonPrimitive.isNumber()) {
                    return new DateTime(jsonPrimitive.getAsLong());
                } else {
                    // Text is parsed by Joda's ISO string constructor rather than dateFormatter,
                    // so reading does not depend on the configured zone; numbers are epoch
                    // milliseconds, and any failure is logged and gives null.
                    return new DateTime(jsonPrimitive.getAsString());
                }
            } catch (Throwable e) {
                get().logger().log(e, json);
            }
            return null;
        }
    }

    private static class LowerCaseFieldNaming implements FieldNamingStrategy {

        @Override
        public String translateName(Field f) {
            // Maps each Java field to its lowercase name for both reading and writing, so a field
            // userName matches only the JSON key username.
            return f.getName().toLowerCase();
        }
    }
}
