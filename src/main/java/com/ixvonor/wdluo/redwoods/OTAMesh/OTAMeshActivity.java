/*
 * Screen for pushing a firmware file to a mesh device. The user picks a file in
 * FileSelectActivity, whose result sets the path, then presses the update button. That hands the
 * path to a new OtaProcessor and shows its callbacks in a percentage label and a progress bar. The
 * progress display is reset when the screen is created and each time a new file is chosen.
 */
package com.ixvonor.wdluo.redwoods.OTAMesh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonor.wdluo.redwoods.R;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.File;

public class OTAMeshActivity extends Activity {
    private static final int REQUEST_CODE_FILE_SELECT = 1;

    private TextView tvOtaFile;
    private TextView tvOtaStatus;
    private ProgressBar pbOTAStatus;

    private String mOtaFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otamesh);

        this.tvOtaFile = (TextView) findViewById(R.id.tv_ota_file);
        this.tvOtaStatus = (TextView) findViewById(R.id.tv_ota_status);
        this.pbOTAStatus = (ProgressBar) findViewById(R.id.pb_ota_status);
        resetUI();
    }

    /**
     * Dispatches by view id; ids other than the two buttons are ignored.
     */
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_ota:
                startOTA();
                break;
            case R.id.btn_ota_file:
                // Clears the previous run's progress before a new file is picked.
                resetUI();
                showFileChooser();
                break;
        }
    }

    private void resetUI() {
        this.pbOTAStatus.setProgress(0);
        this.tvOtaStatus.setText("0%");
    }

    private void startOTA() {
        // The path is empty until a file is returned, so before that the exists check fails and
        // only the error toast shows.
        File file = new File(mOtaFile);
        if (file.exists()) {
            // A new processor on each press, so each run gets its own packet state and callback.
            final OtaProcessor otaProcessor = new OtaProcessor();
            otaProcessor.setOtaCaller(new OtaProcessor.OtaCaller() {
                @Override
                public void onCallback(int type) {
                    // Progress is read back from the processor on every callback. On success the
                    // label is fixed at 100% and the bar keeps its last value.
                    int progress = otaProcessor.getOtaProgress();
                    switch (type) {
                        case OtaProcessor.OTA_SUCCESS:
                            tvOtaStatus.setText("success: 100%");
                            break;
                        case OtaProcessor.OTA_FAILURE:
                            tvOtaStatus.setText("failure: " + progress + "%");
                            break;
                        case OtaProcessor.OTA_PROGRESS:
                            tvOtaStatus.setText("" + progress + "%");
                            pbOTAStatus.setProgress(progress);
                            break;
                    }
                }
            });
            otaProcessor.startOta(mOtaFile);
            Toast.makeText(this, R.string.ota_start, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.ota_file_err_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent(this, FileSelectActivity.class);
        startActivityForResult(intent, REQUEST_CODE_FILE_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked. On RESULT_OK the chosen path arrives in the "path"
        // extra; any other result keeps the previous path.
        switch (resultCode) {
            case RESULT_OK:
                mOtaFile = data.getStringExtra("path");
                this.tvOtaFile.setText(mOtaFile);
                Log.d(Strings.TAG(this), "ota file " + mOtaFile);
                break;
            default:
        }
    }
}
