/*
 * Shows a communication-failure dialog and no layout of its own. The positive button sends the log
 * through the inherited sendEmail and then closes the activity. The negative button just closes
 * it.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Bundle;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;

public class CreateManagedFailedLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("CreateManagedFailedLogActivity Created");
        Utils.showAlert(this, "", getString(R.string.comm_failure), getString(R.string.sendLog), getString(R.string.cancel), "",new AlertDialogClickListener() {
            @Override
            public void onDialogButtonClick(String positiveNegativeButton) {
                // Only the values "pos" and "neg" act; any other string does nothing here.
                switch (positiveNegativeButton){
                    case "pos":
                        sendEmail();
                        finish();
                        break;

                    case "neg":
                        finish();
                        break;

                }
            }
        });
    }
}
