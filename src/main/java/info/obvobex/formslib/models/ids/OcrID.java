package info.obvobex.formslib.models.ids;

/**
 * Base of the IDs read by OCR. Java, so that Kotlin callers can read the values both as
 * properties and through their getters.
 */
public abstract class OcrID {
    private final String id;

    public OcrID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract String getResponseDisplay();

    public abstract String getResponseValue();
}
