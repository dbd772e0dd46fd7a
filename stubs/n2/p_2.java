// Stand-in for the barcode scanner library's scan contract: it starts the options' capture
// activity, and reads the code and format that the activity returns with RESULT_OK.
package n2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class p_2 extends ActivityResultContract<r_2, q_2> {
    public static final String RESULT_CODE = "SCAN_RESULT";
    public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    @Override
    public Intent createIntent(Context context, r_2 options) {
        return new Intent(context, options.captureActivity);
    }

    @Override
    public q_2 parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new q_2(null, null);
        }
        return new q_2(intent.getStringExtra(RESULT_CODE), intent.getStringExtra(RESULT_FORMAT));
    }
}
