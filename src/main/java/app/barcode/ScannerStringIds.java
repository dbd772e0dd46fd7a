/*
 * Holds one fixed int constant used as the barcode string id.
 */
package app.barcode;

public abstract class ScannerStringIds {
    public static final int barcodeStringId = 2131886190;
}
