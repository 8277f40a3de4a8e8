package tw.com.ralvivan.imove.model;

/**
 * One keyword suggestion (text, with its hit count num); the search server's reply is read
 * into the same class, whose list of suggestions is the "keyword" key of KeywordDataNum.
 */
public class KeywordCorrection extends KeywordDataNum {
	private String text;
	/**
	 * The hit count is kept as a string.
	 */
	private String num;

	public String getText() {
		return text;
	}

	public String getNum() {
		return num;
	}
}
