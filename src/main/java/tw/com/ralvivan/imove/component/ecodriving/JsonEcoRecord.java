/*
 * Wraps a list of eco-record points as a single object through a public field.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import java.util.List;

public class JsonEcoRecord {
    public List<JsonEcoRecordDetail> records;

    public JsonEcoRecord(List<JsonEcoRecordDetail> records) {
        this.records = records;
    }
}
