package barcode;

/**
 * Writes barcodes.
 */
public class BarcodeWriter
{
}
