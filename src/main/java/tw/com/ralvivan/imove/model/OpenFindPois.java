/*
 * Pairs a message string with one search result object, and unlike most classes here it does not
 * extend Basic, so it inherits nothing.
 */
package tw.com.ralvivan.imove.model;

public class OpenFindPois {
    private String msg;
    private OpenFindSearchResult searchResult;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public OpenFindSearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(OpenFindSearchResult searchResult) {
        this.searchResult = searchResult;
    }
}
