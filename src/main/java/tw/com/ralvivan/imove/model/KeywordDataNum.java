/*
 * Holds a keyword list of KeywordCorrection entries, stored and returned by reference without
 * copying.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class KeywordDataNum extends Basic{
    private List<KeywordCorrection> keyword;

    public List<KeywordCorrection> getKeyword() {
        return keyword;
    }

    public void setKeyword(List<KeywordCorrection> keyword) {
        this.keyword = keyword;
    }
}
