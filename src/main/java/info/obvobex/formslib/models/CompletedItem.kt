package info.obvobex.formslib.models

/**
 * Marks the items of a completed form's response.
 */
interface CompletedItem
