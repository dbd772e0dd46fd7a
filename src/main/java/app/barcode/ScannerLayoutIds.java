/*
 * Holds two fixed int constants used as the scanner layout ids.
 */
package app.barcode;

public abstract class ScannerLayoutIds {
    public static final int barcodePromptLayoutId = 2131492917;
    public static final int barcodeScanLayoutId = 2131492916;
}
