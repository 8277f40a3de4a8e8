/*
 * Read-only friend profile: user id, name, image, exp, phone, friend count, blog, album, gender,
 * birth date, favourite area and email, every one a string. Nothing here parses them, so callers
 * must convert friendCount or birthDate before using them as a number or a date.
 */
package tw.com.ralvivan.imove.model;

public class Friend {
	private String userId;
	private String name;
	private String img;
	private String exp;
	private String tel;
	private String friendCount;
	private String blog;
	private String album;
	private String gender;
	private String birthDate;
	private String favoriteArea;
	private String email;

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}

	public String getExp() {
		return exp;
	}

	public String getTel() {
		return tel;
	}

	public String getFriendCount() {
		return friendCount;
	}

	public String getBlog() {
		return blog;
	}

	public String getAlbum() {
		return album;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getFavoriteArea() {
		return favoriteArea;
	}

	public String getEmail() {
		return email;
	}
}
