/*
 * Holds one week's horoscope: a title, a happiness index and separate weekly, wealth and work
 * readings, all plain strings.
 */
package tw.com.ralvivan.imove.model;

public class WeeklyHoroscope extends Basic {

	private String weeklyTitle;
	private String happyIndex;  
	private String starWeekly;  
	private String starWealth;   
	private String starWork;   
	    				
	/**
	 * Callers use getTitle and setTitle, while the field behind them is named weeklyTitle.
	 */
	public String getTitle() {
		return weeklyTitle;
	}

	public void setTitle(String weeklyTitle) {
		this.weeklyTitle = weeklyTitle;
	}
	
	public String getHappyIndex() {
		return happyIndex;
	}

	public void setHappyIndex(String happyIndex) {
		this.happyIndex = happyIndex;
	}
	
	public String getStarWeekly() {
		return starWeekly;
	}

	public void setStarWeekly(String starWeekly) {
		this.starWeekly = starWeekly;
	}
		
	public String getStarWealth() {
		return starWealth;
	}

	public void setStarWealth(String starWealth) {
		this.starWealth = starWealth;
	}
	
	public String getStarWork() {
		return starWork;
	}

	public void setStarWork(String starWork) {
		this.starWork = starWork;
	}
}
