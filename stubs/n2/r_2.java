// Stand-in for the barcode scanner library's scan options: f names the capture activity.
package n2;

public class r_2 {
    Class<?> captureActivity;

    public r_2 f(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }
}
