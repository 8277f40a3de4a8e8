/*
 * Holds EcoTip entries that Gson fills from the JSON key tips into dataList, which is returned by
 * reference.
 */
package tw.com.ralvivan.imove.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EcoTips extends Basic {
    @SerializedName("tips")
    private List<EcoTip> dataList;

    public List<EcoTip> getDataList() {
        return dataList;
    }

    public void setDataList(List<EcoTip> dataList) {
        this.dataList = dataList;
    }
}
