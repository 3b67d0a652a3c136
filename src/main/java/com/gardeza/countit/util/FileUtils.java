package com.gardeza.countit.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.gardeza.countit.config.constants.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * File names and file access for exports, backups and item pictures.
 */
public class FileUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CSV_EXTENSION = ".csv";
    private static final String BACKUP_EXTENSION = ".backup";

    private static String formatNow() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * e.g. "inventory_items_20240131_184501.csv".
     */
    public static String formatFileNameForItemsList() {
        return Configs.APP_BASE_NAME + "_items_" + formatNow() + CSV_EXTENSION;
    }

    /**
     * e.g. "inventory_backup_20240131_184501.backup".
     */
    public static String formatFileNameBackup() {
        return Configs.APP_BASE_NAME + "_backup_" + formatNow() + BACKUP_EXTENSION;
    }

    /**
     * Item events export named after the item and the filtered days, e.g.
     * "Screws_20240101-20240107.csv"; characters that file systems refuse become "_".
     */
    public static String formatFileName(String title, Calendar start, Calendar end) {
        String name = TextUtils.isEmpty(title) ? "item" : title.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (TextUtils.isEmpty(name)) {
            name = "item";
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return name + "_" + dayFormat.format(start.getTime()) + "-" + dayFormat.format(end.getTime()) + CSV_EXTENSION;
    }

    /**
     * Folder the exports go to: the app's folder inside the shared Documents directory, where the
     * user can open them with any file manager.
     */
    private static File getExportDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                Configs.APP_BASE_NAME);
    }

    /**
     * Writes the text as UTF-8, replacing a file of the same name, and returns the absolute path;
     * null when there is nothing to write or the write fails.
     */
    public static String writeToStorage(String content, String fileName) {
        if (content == null) {
            Timber.w("Nothing to write to " + fileName);
            return null;
        }
        File directory = getExportDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Timber.w("Could not create " + directory);
            return null;
        }
        File file = new File(directory, fileName);
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8);
            writer.write(content);
            writer.flush();
            Timber.d("written " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            Timber.w(e, "Problem writing " + file);
            return null;
        } finally {
            close(writer);
        }
    }

    /**
     * Reads the whole text behind a content or file Uri; null when it cannot be opened or read,
     * which the import reports as a file not found.
     */
    public static String readFile(Uri uri, Context context) {
        Reader reader = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            reader = new InputStreamReader(inputStream, UTF_8);
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (Exception e) {
            Timber.w(e, "Problem reading " + uri);
            return null;
        } finally {
            close(reader);
        }
    }

    /**
     * New empty file in the app's pictures folder for the camera to write into; the FileProvider
     * paths must cover this folder.
     */
    public static File generateImageFile(Context context) throws IOException {
        File directory = getPicturesDirectory(context);
        return File.createTempFile("IMG_" + formatNow() + "_", ".jpg", directory);
    }

    private static File getPicturesDirectory(Context context) throws IOException {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            throw new IOException("External storage not available");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory);
        }
        return directory;
    }

    /**
     * Copies a picked picture into the app's pictures folder and returns the copy's path, so the
     * item keeps its image even when the picker's grant ends; null when it cannot be copied.
     */
    public static String getFilePathFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        if (TextUtils.isEmpty(extension)) {
            extension = "jpg";
        }

        InputStream input = null;
        OutputStream output = null;
        File file = null;
        try {
            input = resolver.openInputStream(uri);
            if (input == null) {
                return null;
            }
            file = File.createTempFile("IMG_" + formatNow() + "_", "." + extension, getPicturesDirectory(context));
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Timber.w(e, "Problem copying " + uri);
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            close(input);
            close(output);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Timber.w(e, "Problem closing");
            }
        }
    }
}
