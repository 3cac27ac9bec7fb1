/*
 * Tests the road-package builder in two ways: parsing WKT text into coordinate arrays, and a full
 * build from database rows. The second test writes rows for one car park into the polyline and
 * point tables and builds the package into a temporary folder. It then checks the zip contents and
 * that the build's database session has ended. Finally it loads the result with MapGuidRoadGroup
 * and routes between floors. It needs a PostgreSQL server reachable through the JDBC settings that
 * MapConfiguration supplies.
 */
package com.lorletia.guidroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalmevex.mapview.cobject.MapConfiguration;
import com.zalmevex.mapview.cobject.MapGuidRoadGroup;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuidRoadDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formatDoublesReadsWktPairsInRange() {
		assertArrayEquals(new double[] { 120, 30, 120.001, 30.5 },
				GuidRoadData.formatDoubles("LINESTRING(120 30,120.001 30.5)"), 0);
		assertArrayEquals(new double[] { 120.002, 30 },
				GuidRoadData.formatDoubles("POINT(120.002 30)"), 0);
		// Pairs outside the range the parser accepts, here the ones containing 300 and -271, are
		// dropped, which leaves 1 2 and 5 6.
		assertArrayEquals(new double[] { 1, 2, 5, 6 },
				GuidRoadData.formatDoubles("LINESTRING(1 2,300 4,5 -271,5 6)"), 0);
		// A trailing lone value with no partner is ignored.
		assertArrayEquals(new double[] { 1, 2 }, GuidRoadData.formatDoubles("LINESTRING(1 2,3)"), 0);
		try {
			GuidRoadData.formatDoubles("1 2,3 4");
			throw new AssertionError("no parentheses must throw");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void carParkPackageLoadsAndRoutesAcrossFloors() throws Exception {
		MapConfiguration conf = MapConfiguration.getInstance();
		Connection conn = DriverManager.getConnection(conf.getValue("jdbcurl"),
				conf.getValue("jdbcusername"), conf.getValue("jdbcpassword"));
		// Clears car park 9025 in both tables first, so a rerun does not add duplicate rows.
		for (String table : new String[] { "polyline", "point" }) {
			PreparedStatement delete = conn.prepareStatement("delete from lq_carpark_navigation_" + table
					+ " where carparkid=?");
			delete.setInt(1, 9025);
			delete.execute();
		}
		PreparedStatement line = conn.prepareStatement(
				"insert into lq_carpark_navigation_polyline values (?, ?, st_geomfromtext(?))");
		// Floor 1 runs along latitude 30 from 120 to 120.002, with a branch north at 120.001;
		// floor 2 is one straight segment over the same span.
		String[][] lines = { { "1", "LINESTRING(120 30,120.001 30,120.002 30)" },
				{ "1", "LINESTRING(120.001 30,120.001 30.001)" }, { "2", "LINESTRING(120 30,120.002 30)" } };
		for (String[] l : lines) {
			line.setInt(1, 9025);
			line.setString(2, l[0]);
			line.setString(3, l[1]);
			line.execute();
		}
		PreparedStatement point = conn.prepareStatement("insert into lq_carpark_navigation_point values"
				+ " (?, ?, ?, st_geomfromtext(?), st_geomfromtext(?), ?, ?)");
		// One connection from floor 1 to floor 2 at 120.002 30 on both floors, carrying the action
		// text the route must report.
		point.setInt(1, 9025);
		point.setString(2, "1");
		point.setString(3, "2");
		point.setString(4, "POINT(120.002 30)");
		point.setString(5, "POINT(120.002 30)");
		point.setFloat(6, 10);
		point.setString(7, "上坡到二层");
		point.execute();

		int sessions = sessions(conn);
		GuidRoadData.readGroudRoadByCarparkID("9025", tmp.getRoot().getPath(), 7);
		// The build closes its connection; the server ends that session a moment later.
		for (int i = 0; i < 50 && sessions(conn) > sessions; i++)
			Thread.sleep(100);
		assertEquals(sessions, sessions(conn));
		conn.close();
		ZipFile zip = new ZipFile(new File(tmp.getRoot(), "ALL,9025.zip"));
		TreeSet<String> names = new TreeSet<String>();
		for (ZipEntry entry : Collections.list(zip.entries()))
			names.add(entry.getName());
		assertEquals("[ALL,9025, version.txt]", names.toString());
		assertEquals("7", new Scanner(zip.getInputStream(zip.getEntry("version.txt"))).next());
		zip.close();

		MapGuidRoadGroup group = new MapGuidRoadGroup("ALL,9025", tmp.getRoot().getPath() + "/ALL,9025");
		assertTrue(group.readFromFile());
		// Start and end lie just off the lines on different floors, so the route must run east on
		// floor 1 to the connection at 120.002 and then back west along floor 2.
		ArrayList<MapGuidRoadGroup.Road> roads = group.calculate("ALL,9025,1",
				new double[] { 120.0005, 30.00001 }, "ALL,9025,2", new double[] { 120.0015, 30.00001 });
		assertEquals(2, roads.size());
		assertEquals("ALL,9025,1", roads.get(0).dataKeys);
		assertEquals("上坡到二层", roads.get(0).action);
		// The start point is kept as given rather than being replaced by its projection 120.0005
		// 30.
		assertArrayEquals(new double[] { 120.0005, 30.00001, 120.001, 30, 120.002, 30 }, roads.get(0).points, 0);
		assertEquals("ALL,9025,2", roads.get(1).dataKeys);
		assertArrayEquals(new double[] { 120.002, 30, 120.0015, 30.00001 }, roads.get(1).points, 0);
	}

	/**
	 * Counts the current user's PostgreSQL sessions, including this test's own connection.
	 */
	private static int sessions(Connection conn) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(
				"select count(*) from pg_stat_activity where usename=current_user");
		rs.next();
		return rs.getInt(1);
	}
}
