package com.gardeza.commons.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.gardeza.commons.objects.Item;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    private static final int TEXT_DARK = 0xff212121;
    private static final int TEXT_LIGHT = 0xffffffff;

    /**
     * Short buzz for a normal count change.
     */
    private static final long VIBRATE_SHORT = 40;
    /**
     * Three buzzes when a limit stops the change: delay, on, off, on, off, on.
     */
    private static final long[] VIBRATE_LIMIT_PATTERN = new long[]{0, 120, 80, 120, 80, 120};

    /**
     * Shows a number the way counts are displayed: no trailing ".0" and decimals only when present,
     * rounded to 10 places so products such as 0.1 * 3 read 0.3; e.g. 3.0 gives "3", 2.50 gives
     * "2.5".
     */
    public static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Float version for chart values, read through the float's own decimal form so 0.1f gives
     * "0.1" and not the digits of its double widening.
     */
    public static String formatNumber(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * Callers check the vibrate preference themselves; a reached limit gets a longer pattern.
     */
    public static void vibrate(Context context, boolean limitReached) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (limitReached) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_LIMIT_PATTERN, -1));
            } else {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_SHORT, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (limitReached) {
                vibrator.vibrate(VIBRATE_LIMIT_PATTERN, -1);
            } else {
                vibrator.vibrate(VIBRATE_SHORT);
            }
        }
    }

    /**
     * Dark text on light item colours and white text on dark ones, judged by the colour's
     * luminance after laying it over white (a transparent colour counts as white).
     */
    public static int buildTextColor(Item item, Context context) {
        int color = item.color;
        float alpha = Color.alpha(color) / 255f;
        double red = Color.red(color) * alpha + 255 * (1 - alpha);
        double green = Color.green(color) * alpha + 255 * (1 - alpha);
        double blue = Color.blue(color) * alpha + 255 * (1 - alpha);
        double luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
        return luminance > 0.6 ? TEXT_DARK : TEXT_LIGHT;
    }
}
