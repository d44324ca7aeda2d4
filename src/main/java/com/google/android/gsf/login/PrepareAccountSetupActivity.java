/*
 * Launches the account-setup workflow action for a result and copies its result code and data back
 * as this activity's own result. If nothing resolves the action, it logs and finishes without
 * setting a result, which the caller sees as RESULT_CANCELED.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Hands the account setup over to the external account-setup workflow and passes its result
 * (with the account name) back. Without one installed it cancels at once.
 */
public class PrepareAccountSetupActivity extends BaseActivity {

    static final String ACTION_ACCOUNT_SETUP_WORKFLOW =
            "com.google.android.gms.auth.setup.ACCOUNT_SETUP_WORKFLOW";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A saved state means the workflow was already launched before recreation, so it is not
        // started twice; its result still arrives in onActivityResult.
        if (icicle != null) {
            return;
        }
        Intent intent = new Intent(ACTION_ACCOUNT_SETUP_WORKFLOW);
        // Resolving first avoids the ActivityNotFoundException that startActivityForResult would
        // throw.
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            Log.w("GLSActivity", "No account setup workflow installed");
            finish();
            return;
        }
        startActivityForResult(intent, 1043);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; whatever comes back is passed on unchanged.
        setResult(resultCode, data);
        finish();
    }
}
