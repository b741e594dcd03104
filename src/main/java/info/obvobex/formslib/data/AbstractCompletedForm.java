package info.obvobex.formslib.data;

import androidx.room.ColumnInfo;

/**
 * A filled form: the form's id and name, when it was filled, and its answers as JSON. Java, so
 * that Kotlin callers read the values both as properties and through their getters.
 */
public abstract class AbstractCompletedForm {
    private long id;
    private String name;
    private long timestamp;
    @ColumnInfo(name = "json_responses")
    private String jsonResponses;

    public AbstractCompletedForm(long id, String name, long timestamp, String jsonResponses) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.jsonResponses = jsonResponses;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getJsonResponses() {
        return jsonResponses;
    }

    public void setJsonResponses(String jsonResponses) {
        this.jsonResponses = jsonResponses;
    }
}
