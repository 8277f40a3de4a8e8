/*
 * Reply listing freeway routes, with a name, nearRouteId, and the speed unit used by the routes'
 * speed strings, on top of Basic's status fields.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class FreewayRoutes extends Basic {
	private String name;
	private String nearRouteId;
	private String speedUnit;
	private List<FreewayRoute> routes;

	public String getName() {
		return name;
	}

	public String getNearRouteId() {
		return nearRouteId;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	public List<FreewayRoute> getRoutes() {
		return routes;
	}
}
