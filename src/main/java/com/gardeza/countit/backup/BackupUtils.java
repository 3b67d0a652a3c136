/*
 * Converts item lists to and from backup text and builds CSV export text. A version 1 backup is
 * the Gson JSON of an ItemsList wrapper. Version 2 is that JSON encoded as Base64, and loading it
 * falls back to reading the input as plain version 1 JSON. Both directions get their Gson from
 * getGson, whose date deserializer tries several patterns and locales, so timestamps written under
 * other device languages still load.
 */
package com.gardeza.countit.backup;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.gardeza.commons.objects.ICSVConvertible;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.util.Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class BackupUtils {

    /**
     * A new Gson is built on every call, and its deserializer captures the Context's locale at
     * that moment. Only date reading is customised, so writing uses Gson's default Date output.
     */
    private static Gson getGson(Context context) {
        GsonBuilder builder = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer(context));
        return builder.create();
    }

    public static String getBackupStringV1(List<Item> items, Context context) {
        Gson gson = getGson(context);
        // The wrapper stamps the current time, so two backups of identical items still differ in
        // their timestamp field.
        ItemsList list = new ItemsList(items, Utils.getVersionCode(context));
        return gson.toJson(list);
    }

    /**
     * Throws on malformed JSON; returns null when the input is empty, since Gson then yields no
     * ItemsList.
     */
    public static List<Item> loadBackupV1(String jsonInput, Context context) {
        Gson gson = getGson(context);
        ItemsList list = gson.fromJson(jsonInput, ItemsList.class);
        return list == null ? null : list.getItems();
    }

    public static String getBackupStringV2(List<Item> items, Context context) {
        String json = getBackupStringV1(items, context);
        // Base64.DEFAULT inserts line breaks in long output, and the matching DEFAULT decode in
        // loadBackupV2 accepts them.
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }

    public static List<Item> loadBackupV2(String jsonInput, Context context) {
        try {
            byte[] encoded = Base64.decode(jsonInput, Base64.DEFAULT);
            String decoded = new String(encoded);
            Timber.d("decodedData " + decoded);
            return loadBackupV1(decoded, context);
        } catch (Exception e) {
            Timber.w(e, "Problem parsing json from file.");
            FirebaseCrashlytics.getInstance().recordException(e);
            return loadBackupV1(jsonInput, context);
        }
    }

    /**
     * Returns null rather than an empty string when no item passes shouldLogToCSV, including for
     * an empty list; callers must check for null.
     */
    public static String getCSVString(List<? extends ICSVConvertible> items) {
        int itemsToLog = 0;
        StringBuilder builder = new StringBuilder();
        for (ICSVConvertible event : items) {
            if (event.shouldLogToCSV()) {
                builder.append(event.toCSVString());
                builder.append("\n");
                itemsToLog++;
            }
        }
        // Every kept line ends with a newline, so two kept items with lines a and b give "a\nb\n".
        return itemsToLog > 0 ? builder.toString() : null;
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {

        private static final String[] DATE_FORMATS = new String[]{"MMM dd, yyyy HH:mm:ss", "MMM dd, yyyy, hh:mm:ss"};

        private static final Locale[] LOCALE = new Locale[]{Locale.ENGLISH, Locale.KOREA, Locale.ITALY, Locale.FRANCE, Locale.GERMAN, Locale.US};

        private Locale currentLocale;

        DateDeserializer(Context context) {
            currentLocale = context.getResources().getConfiguration().locale;
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // For each pattern the device locale is tried first, and the fixed locales only after
            // it fails. The first successful parse wins, so the first pattern is fully tried
            // before the second.
            for (String format : DATE_FORMATS) {
                try {
                    return new SimpleDateFormat(format, currentLocale).parse(json.getAsString());
                } catch (ParseException e) {
                    for (Locale locale : LOCALE)
                        try {
                            return new SimpleDateFormat(format, locale).parse(json.getAsString());
                        } catch (ParseException ignored) {
                        }
                }
            }
            FirebaseCrashlytics.getInstance().log("Problem parsing backup date " + json.getAsString());
            throw new JsonParseException("Unparseable date: \"" + json.getAsString()
                    + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
        }
    }

}
