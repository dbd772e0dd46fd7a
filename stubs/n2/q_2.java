// Stand-in for the barcode scanner library's scan result: a() is the code, null when there is
// none, and b() the name of its format.
package n2;

public class q_2 {
    private final String contents;
    private final String formatName;

    q_2(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String a() {
        return contents;
    }

    public String b() {
        return formatName;
    }
}
