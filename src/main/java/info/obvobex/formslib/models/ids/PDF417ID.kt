package info.obvobex.formslib.models.ids

/**
 * Base of the IDs read from a PDF417 barcode.
 */
abstract class PDF417ID
