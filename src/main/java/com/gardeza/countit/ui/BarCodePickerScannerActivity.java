/*
 * Shows a barcode scanning screen and hands the first decoded text back to the caller as a result
 * extra under EXTRA_CODE, then closes. Choosing any options item, including the up arrow, just
 * finishes without setting a result.
 */
package com.gardeza.countit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.zxing.Result;
import com.gardeza.inventory.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarCodePickerScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Key under which callers read the scanned text from the returned intent.
     */
    public static final String EXTRA_CODE = "extra_code";

    public static Intent createActivity(Context context) {
        return new Intent(context, BarCodePickerScannerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_picker_scanner);
        setupActionBar();
    }

    private void setupActionBar() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.scanner_picker_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item id is checked, so every menu item closes the screen.
        finish();
        return true;
    }

    @Override
    public void handleResult(final Result scanResult) {
        // runOnUiThread makes sure setResult and finish run on the main thread, whichever thread
        // delivers the scan. The text arrives together with RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                result.putExtra(EXTRA_CODE, scanResult.getText());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    String getActivityName() {
        return "BarCodePickerScannerActivity";
    }
}
