/*
 * Callback given the tapped balloon item's snippet as a member id.
 */
package tw.com.ralvivan.imove.component.group;

public interface BallonClick {
	
	public void onBallonClick(String memberId);
	
}
