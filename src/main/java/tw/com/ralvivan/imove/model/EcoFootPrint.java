/*
 * Holds the FootPrint records that Gson reads from the JSON key ecoRecords into the footprints
 * field, and the getter and setter share that list.
 */
package tw.com.ralvivan.imove.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EcoFootPrint extends Basic{
    @SerializedName("ecoRecords")
    private List<FootPrint> footprints;

    public List<FootPrint> getFootprints() {
        return footprints;
    }

    public void setFootprints(List<FootPrint> footprints) {
        this.footprints = footprints;
    }
}
