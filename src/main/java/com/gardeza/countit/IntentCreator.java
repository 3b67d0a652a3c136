package com.gardeza.countit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.gardeza.commons.objects.Item;
import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.config.constants.Configs;
import com.gardeza.countit.config.constants.Constants;
import com.gardeza.countit.ui.CreateItemActivity;
import com.gardeza.inventory.R;

import java.util.List;

/**
 * Builds the intents the app sends. Share, store and e-mail intents are not wrapped in a chooser,
 * so ActivityUtils.startActivityOrWarn can tell the user when no app handles them.
 */
public class IntentCreator {

    /**
     * Placeholder address for feedback e-mails.
     */
    public static final String SUPPORT_EMAIL = "support@example.com";
    private static final String EMAIL_SUBJECT = "Feedback";
    private static final String PLAY_STORE_WEB_LINK = "https://play.google.com/store/apps/details?id=";

    /**
     * Plain text with one line per item: name, reference in brackets, then the count, e.g.
     * "Screws (A1): 12".
     */
    public static Intent createItemsShare(Context context, List<Item> items) {
        StringBuilder builder = new StringBuilder();
        for (Item item : items) {
            String name;
            if (TextUtils.isEmpty(item.title)) {
                name = item.reference;
            } else if (TextUtils.isEmpty(item.reference)) {
                name = item.title;
            } else {
                name = item.title + " (" + item.reference + ")";
            }
            builder.append(context.getString(R.string.util_share_item_line, name, Utils.formatNumber(item.current)));
            builder.append("\n");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.util_share_items_subject));
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString().trim());
        return intent;
    }

    public static Intent createGooglePlayIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(Configs.GOOGLE_PLAY_LINK));
    }

    /**
     * Recommends the app with its store page; MainActivity starts it directly, so it goes through a
     * chooser.
     */
    public static Intent createAppShare(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.util_share_app_subject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.util_share_app_text,
                PLAY_STORE_WEB_LINK + context.getPackageName()));
        return Intent.createChooser(intent, context.getString(R.string.util_share_app_chooser));
    }

    /**
     * Opens the item form; a null item means a new item, and only a real item is put as
     * "extra_item", since CreateItemActivity checks hasExtra.
     */
    public static Intent getCreateItem(Context context, Item item) {
        Intent intent = new Intent(context, CreateItemActivity.class);
        if (item != null) {
            intent.putExtra(Constants.EXTRA_ITEM, item);
        }
        return intent;
    }

    /**
     * Same, with the category a new item starts in; -1 means none.
     */
    public static Intent getCreateItem(Context context, Item item, int categoryId) {
        Intent intent = getCreateItem(context, item);
        intent.putExtra(Constants.EXTRA_CATEGORY, categoryId);
        return intent;
    }

    public static Intent createEmailIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        return intent;
    }
}
