/*
 * Holds a search result summary: a match count, the query text, the BegRec and PageRec values and
 * a record list, with the counts kept as Strings.
 */
package tw.com.ralvivan.imove.model;

public class OpenFindSearchResult {
    /**
     * The fields start with a capital letter while the setter parameters are lower-case, so the
     * setters can assign without this, because the parameters never shadow the fields. Renaming a
     * parameter to match its field would turn that assignment into a self-assignment.
     */
    private String MatchCount;
    private String Query;
    /**
     * MatchCount, BegRec and PageRec are Strings, so any arithmetic on them needs parsing first.
     */
    private String BegRec;
    private String PageRec;
    private OpenFindRecList RecList;

    public String getMatchCount() {
        return MatchCount;
    }

    public void setMatchCount(String matchCount) {
        MatchCount = matchCount;
    }

    public String getQuery() {
        return Query;
    }

    public void setQuery(String query) {
        Query = query;
    }

    public String getBegRec() {
        return BegRec;
    }

    public void setBegRec(String begRec) {
        BegRec = begRec;
    }

    public String getPageRec() {
        return PageRec;
    }

    public void setPageRec(String pageRec) {
        PageRec = pageRec;
    }

    public OpenFindRecList getRecList() {
        return RecList;
    }

    public void setRecList(OpenFindRecList recList) {
        RecList = recList;
    }
}
