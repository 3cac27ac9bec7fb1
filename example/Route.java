import com.zalmevex.mapview.cobject.MapGuidRoadGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Routes on a package that GuidRoadData wrote. Arguments: folder, group key, start key, lon, lat,
 * end key, lon, lat.
 */
public class Route {
	public static void main(String[] args) {
		MapGuidRoadGroup group = new MapGuidRoadGroup(args[1], args[0]);
		if (!group.readFromFile()) {
			System.out.println("cannot read " + args[1] + " in " + args[0]);
			return;
		}
		ArrayList<MapGuidRoadGroup.Road> roads = group.calculate(args[2],
				new double[] { Double.parseDouble(args[3]), Double.parseDouble(args[4]) }, args[5],
				new double[] { Double.parseDouble(args[6]), Double.parseDouble(args[7]) });
		if (roads == null) {
			System.out.println("no route found");
			return;
		}
		for (MapGuidRoadGroup.Road road : roads)
			System.out.println(road.dataKeys + " " + Arrays.toString(road.points)
					+ (road.action == null ? "" : ", then: " + road.action));
	}
}
