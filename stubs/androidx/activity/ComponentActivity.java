// Stand-in for AndroidX Activity's ComponentActivity: only registerForActivityResult, whose
// launcher starts the contract's intent for a result; the result comes back through
// onActivityResult, is parsed by the contract and handed to the callback.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ComponentActivity extends Activity {
    private final List<BiConsumer<Integer, Intent>> resultHandlers = new ArrayList<>();

    /**
     * Unlike AndroidX, which throws once the activity has started, this stub registers at any time
     * and numbers request codes from 0.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
            Consumer<O> callback) {
        int requestCode = resultHandlers.size();
        resultHandlers.add((resultCode, data) -> callback.accept(contract.parseResult(resultCode, data)));
        return input -> startActivityForResult(contract.createIntent(this, input), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < resultHandlers.size()) {
            resultHandlers.get(requestCode).accept(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
