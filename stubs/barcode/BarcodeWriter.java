// Stand-in for the outside class barcode.BarcodeWriter, which no registry serves; the code only
// declares a field of this type (CDadosCarregados.barcodeWriter), so it has no members.
package barcode;

/**
 * Writes barcodes.
 */
public class BarcodeWriter
{
}
