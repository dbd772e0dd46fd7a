// Stand-in for AndroidX Activity's result launcher: a(input) starts the contract's activity for a
// result.
package androidx.activity.result;

public interface b_2<I> {
    void a(I input);
}
