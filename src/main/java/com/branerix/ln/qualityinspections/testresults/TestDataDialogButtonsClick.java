/*
 * Declares a single no-argument callback, OnConfirmSuccess, for listeners to implement.
 */
package com.branerix.ln.qualityinspections.testresults;

interface TestDataDialogButtonsClick {
    void OnConfirmSuccess();
}
