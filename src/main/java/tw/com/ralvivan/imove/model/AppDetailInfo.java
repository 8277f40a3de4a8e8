/*
 * Reply describing one app. Besides Basic's status fields it holds the id, name, package name,
 * type, company, version, file size, full description, profile image, rating and a list of images.
 * Every value is a String or a list and the class has getters only, so nothing here parses the
 * size or the rating.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AppDetailInfo extends Basic {
	private String id;
	private String name;
	private String packageName;
	private String type;
	private String companyName;
	private String version;
	private String fileSize;
	private String fullDesc;
	private String profileImg;
	private String rating;
	private List<Image> imgList;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getType() {
		return type;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getVersion() {
		return version;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getFullDesc() {
		return fullDesc;
	}

	public String getProfileImg() {
		return profileImg;
	}

	public String getRating() {
		return rating;
	}

	public List<Image> getImgList() {
		return imgList;
	}
}
