package y0;

public interface CallbackReceiver {
    void evaluate(String script);
}
