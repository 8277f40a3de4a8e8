/*
 * One freeway route split into up and down directions, each with its own route id, speed string
 * and camera list. Speeds stay strings; the unit for them is the speedUnit of the FreewayRoutes
 * reply that lists the route.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class FreewayRoute {
	private String id;
	private String name;
	private String upRouteId;
	private String downRouteId;
	private String upSpeed;
	private String downSpeed;
	private List<Camera> upCameras;
	private List<Camera> downCameras;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUpRouteId() {
		return upRouteId;
	}

	public String getDownRouteId() {
		return downRouteId;
	}

	public String getUpSpeed() {
		return upSpeed;
	}

	public String getDownSpeed() {
		return downSpeed;
	}

	public List<Camera> getUpCameras() {
		return upCameras;
	}

	public List<Camera> getDownCameras() {
		return downCameras;
	}
}
