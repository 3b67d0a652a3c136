package com.gardeza.countit.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.gardeza.commons.objects.ICSVConvertible;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.automation.Action;
import com.gardeza.countit.config.constants.Constants;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.iap.iap.StoreActivity;
import com.gardeza.inventory.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Static helpers of the app: permissions, number and date formatting, item colours and the
 * decimals upsell.
 */
public class Utils {

    private static final int CORNER_RADIUS_DP = 4;
    private static final int WIDGET_BACKGROUND_SIZE_DP = 48;

    public static String getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(PackageInfoCompat.getLongVersionCode(info));
        } catch (PackageManager.NameNotFoundException e) {
            Timber.w(e, "Package not found");
            return null;
        }
    }

    /**
     * Only Honeycomb itself (API 11 to 13), whose contextual action bar needs the custom bar that
     * MainActivity builds; later versions show the action items in the standard bar.
     */
    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * True when at least one element would be written by BackupUtils.getCSVString; false for null
     * or empty lists.
     */
    public static boolean hasLoggableEvents(List<? extends ICSVConvertible> events) {
        if (events == null) {
            return false;
        }
        for (ICSVConvertible event : events) {
            if (event.shouldLogToCSV()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exports are written to the shared Documents folder (FileUtils.writeToStorage). That needs
     * the write permission before Android 10 and when the app runs with legacy storage; with
     * scoped storage the app may create its own files there without it. When it must ask, the
     * answer comes to the activity's onRequestPermissionsResult with REQ_CODE_STORAGE.
     */
    public static boolean checkStoragePermission(Activity activity) {
        if (!needsStoragePermission()
                || isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                Constants.REQ_CODE_STORAGE);
        return false;
    }

    /**
     * Asks for the camera with REQ_CODE_CAMERA when it is not granted yet.
     */
    public static boolean checkCameraPermission(Activity activity) {
        if (isGranted(activity, Manifest.permission.CAMERA)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                Constants.REQ_CODE_CAMERA);
        return false;
    }

    /**
     * Asks, with REQ_CODE_CAMERA_STORAGE, only for the permissions still missing, so the first
     * grant result is always one that was asked for.
     */
    public static boolean checkCameraAndStoragePermission(Activity activity) {
        List<String> missing = new ArrayList<>();
        if (!isGranted(activity, Manifest.permission.CAMERA)) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (needsStoragePermission() && !isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]),
                Constants.REQ_CODE_CAMERA_STORAGE);
        return false;
    }

    private static boolean needsStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return Environment.isExternalStorageLegacy();
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells where an export was written; a null path means the write failed.
     */
    public static void showShareFileToast(Activity activity, String path) {
        if (path == null) {
            Toast.makeText(activity, R.string.create_file_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.util_file_saved, path), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plain text that Double.parseDouble reads back to the same value: no exponent and no
     * trailing ".0", e.g. 5.0 gives "5" and 0.25 gives "0.25".
     */
    public static String formatNumberToEditText(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * True when the value has a fractional part, e.g. 2.5 but not 2.0.
     */
    public static boolean isDecimal(double value) {
        return !Double.isInfinite(value) && value % 1 != 0;
    }

    /**
     * Decimal values need the "limits" purchase; this offers the store on that product.
     */
    public static void showDecimalDialog(final Activity activity) {
        new MaterialDialog.Builder(activity).title(R.string.premium_store).content(R.string.decimals_message)
                .cancelable(true).positiveText(R.string.check).negativeText(R.string.cancel).autoDismiss(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        activity.startActivity(StoreActivity.newInstance(activity,
                                com.gardeza.countit.iap.Configs.LIMITS_SKU));
                        activity.overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
                    }
                }).show();
    }

    /**
     * Readable form of a rule and its action, e.g. "Increment every 2 hours". An interval of 0
     * means 1, as in EventRecurrence; a frequency other than hourly or daily shows the rule text.
     */
    public static CharSequence toPrettyString(EventRecurrence eventRecurrence, Action action, Context context) {
        int interval = eventRecurrence.interval <= 1 ? 1 : eventRecurrence.interval;
        String period;
        if (eventRecurrence.freq == EventRecurrence.HOURLY) {
            period = context.getResources().getQuantityString(R.plurals.util_recurrence_every_hour, interval, interval);
        } else if (eventRecurrence.freq == EventRecurrence.DAILY) {
            period = context.getResources().getQuantityString(R.plurals.util_recurrence_every_day, interval, interval);
        } else {
            period = eventRecurrence.toString();
        }

        if (action == null) {
            return period;
        }
        return context.getString(R.string.util_recurrence_format, context.getString(getActionString(action)), period);
    }

    private static int getActionString(Action action) {
        switch (action) {
            case INCREMENT:
                return R.string.util_action_increment;
            case DECREMENT:
                return R.string.util_action_decrement;
            default:
                return R.string.util_action_restart;
        }
    }

    /**
     * Uses the date format chosen in the settings.
     */
    public static String formatLastUpdate(long timestamp) {
        return DateFormatManager.getInstance().formatLogEventDate(new Date(timestamp));
    }

    /**
     * Rounded background in the item's colour.
     */
    public static Drawable buildBackgroundSolid(Item item, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(item.color);
        drawable.setCornerRadius(dpToPx(CORNER_RADIUS_DP, context));
        return drawable;
    }

    /**
     * RemoteViews take a bitmap rather than a drawable: a small rounded square in the item's
     * colour, stretched by the widget row.
     */
    public static Bitmap getWidgetBackground(Item item, Context context) {
        int size = Math.round(dpToPx(WIDGET_BACKGROUND_SIZE_DP, context));
        float radius = dpToPx(CORNER_RADIUS_DP, context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(item.color);
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        return bitmap;
    }

    private static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
