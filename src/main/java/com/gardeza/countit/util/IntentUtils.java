package com.gardeza.countit.util;

import android.content.Intent;

public class IntentUtils {

    /**
     * Lets the user pick one picture from any gallery or file app; the result's data is a Uri
     * that can be opened with the ContentResolver.
     */
    public static Intent createGalleryPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
