// Stand-in for AndroidX Activity's result launcher: launch(input) starts the contract's activity
// for a result.
package androidx.activity.result;

public interface ActivityResultLauncher<I> {
    void launch(I input);
}
