/*
 * Reply with Basic's status fields plus a list of Card entries.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class EcoCard extends Basic {
	private List<Card> cards;

	public List<Card> getCards() {
		return cards;
	}
}
