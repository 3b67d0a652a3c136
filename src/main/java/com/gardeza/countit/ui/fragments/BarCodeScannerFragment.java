/*
 * Hosts a camera barcode scanner whose camera runs between onResume and onPause, with a button
 * that toggles the flash. When the host activity implements ZXingScannerView.ResultHandler, each
 * scan plays a sound and is then forwarded to the activity.
 */
package com.gardeza.countit.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.Result;
import com.gardeza.countit.managers.AudioManager;
import com.gardeza.inventory.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarCodeScannerFragment extends Fragment {
    private ZXingScannerView mScannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bar_code_scanner, container, false);

        setupUiComponents(view);

        return view;
    }

    private void setupUiComponents(View view) {
        mScannerView = view.findViewById(R.id.zs_scanner);
        mScannerView.setAutoFocus(true);

        view.findViewById(R.id.bt_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScannerView.setFlash(!mScannerView.getFlash());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is attached again on every resume, and only when the activity can take
        // results; otherwise no result handler is set.
        if (getActivity() instanceof ZXingScannerView.ResultHandler) {
            mScannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                @Override
                public void handleResult(Result result) {
                    AudioManager.playBarCodeSound();

                    ((ZXingScannerView.ResultHandler) getActivity()).handleResult(result);
                }
            });
        }

        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with startCamera in onResume, so the camera is stopped whenever the fragment
        // leaves the foreground.
        mScannerView.stopCamera();
    }
}
