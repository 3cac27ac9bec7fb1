/*
 * Exports a car park's guide-road network from a PostgreSQL database into native map files and a
 * zip archive. readGroudRoadByCarparkID first queries the distinct floors. It turns each floor's
 * polylines into a two-way road set keyed "ALL,<carpark>,<floor>", then adds cross-floor links
 * from the navigation point table. It then saves the group, writes version.txt and zips the
 * folder. formatDoubles turns each geometry's well-known text into flat lon/lat arrays for both
 * steps, and the connection settings are read from the shared map configuration when the class
 * loads.
 */
package com.lorletia.guidroad;

import com.zalmevex.mapview.cobject.MapConfiguration;
import com.zalmevex.mapview.cobject.MapGuidRoadGroup;
import com.zalmevex.mapview.cobject.MapGuidRoadGroupHelper;
import com.zalmevex.mapview.cobject.MapGuidRoadHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GuidRoadData {
	private static String url = MapConfiguration.getInstance().getValue(
			"jdbcurl");
	private static String user = MapConfiguration.getInstance().getValue(
			"jdbcusername");
	private static String password = MapConfiguration.getInstance().getValue(
			"jdbcpassword");
	static {
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the text between the first "(" and the first ")" and pairs the numbers as x,y,
	 * dropping any pair with a coordinate outside -270..270; "LINESTRING(10 20,300 5,30 40)" loses
	 * its middle pair and gives [10,20,30,40].
	 */
	public static double[] formatDoubles(String ps) {
		ps = ps.substring(ps.indexOf("("), ps.indexOf(")"));
		ps = ps.replace("(", "");
		ps = ps.replace(")", "");
		// Spaces become commas so "10 20,30 40" splits into one flat list; a space after a comma
		// would leave an empty field, which Double.valueOf rejects with NumberFormatException.
		ps = ps.replace(" ", ",");
		String[] coords = ps.split(",");
		ArrayList<double[]> valid = new ArrayList<double[]>();
		// Integer halving ignores a trailing unpaired number.
		for (int i = 0; i < coords.length / 2; i++) {
			double[] point = new double[2];
			point[0] = Double.valueOf(coords[i * 2]);
			point[1] = Double.valueOf(coords[i * 2 + 1]);
			if (point[0] < -270 || point[0] > 270 || point[1] < -270
					|| point[1] > 270) {
				continue;
			}
			valid.add(point);
		}
		double[] ret = new double[valid.size() * 2];
		for (int i = 0; i < valid.size(); i++) {
			ret[i * 2] = valid.get(i)[0];
			ret[i * 2 + 1] = valid.get(i)[1];
		}
		return ret;
	}

	/**
	 * Builds the guide-road group for one car park under path/ALL,<carparkid>, writes version.txt
	 * and zips the folder. Errors are printed and give false; the connection is closed either way.
	 */
	public static boolean readGroudRoadByCarparkID(String carparkid, String path,
			long version) {
		try (Connection conn = DriverManager.getConnection(url, user, password)) {
			// For carparkid "25" and path "out" this is "out/ALL,25", whose last part is also the
			// group key and, with ".zip" added, the archive name.
			File filePath = new File(path + "/" + "ALL," + carparkid);
			if (!filePath.exists())
				filePath.mkdirs();
			MapGuidRoadGroup mgrg = new MapGuidRoadGroup("ALL," + carparkid,
					filePath.toString());
			ArrayList<String> floors = new ArrayList<String>();
			// parameters are sent untyped so the server casts them to the column type
			String sql = "select floorid from lq_carpark_navigation_polyline where carparkid=?"
					+ " group by floorid";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setObject(1, carparkid, Types.OTHER);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				floors.add(rs.getString(1));
			}
			rs.close();
			stmt.close();
			// Each floor gets its own helper, so a floor's roads are registered under exactly one
			// key.
			for (int i = 0; i < floors.size(); i++) {
				MapGuidRoadHelper mgrh = new MapGuidRoadHelper();
				String dataKeys = "ALL," + carparkid + "," + floors.get(i);
				sql = "select st_astext(geom) from lq_carpark_navigation_polyline where carparkid=?"
						+ " and floorid=?";
				stmt = conn.prepareStatement(sql);
				stmt.setObject(1, carparkid, Types.OTHER);
				stmt.setObject(2, floors.get(i), Types.OTHER);
				rs = stmt.executeQuery();
				while (rs.next()) {
					double[] points = formatDoubles(rs.getString(1));
					// Fewer than four values means fewer than two points survived the range
					// filter, too few to form a road.
					if (points.length < 4)
						continue;
					mgrh.addRoad(points, true);
				}
				// The link rows below name floors with the same "ALL,<carpark>,<floor>" format,
				// which is also the form calculate takes for its start and end keys.
				mgrg.newMapGuidRoad(dataKeys, mgrh);
				rs.close();
				stmt.close();
			}

			sql = "select start_floorid,end_floorid,st_astext(start_geom),st_astext(end_geom),distance,description from lq_carpark_navigation_point where carparkid=?";
			stmt = conn.prepareStatement(sql);
			stmt.setObject(1, carparkid, Types.OTHER);
			rs = stmt.executeQuery();
			// The helper passes the group's handle into each addRelationPoints call, which refuses
			// rows whose distance is zero or less; the returned flag is ignored here, so such rows
			// are simply skipped.
			MapGuidRoadGroupHelper mgrgh = new MapGuidRoadGroupHelper(mgrg);
			while (rs.next()) {
				String startDataKeys = "ALL," + carparkid + ","
						+ rs.getString(1);
				String endDataKeys = "ALL," + carparkid + "," + rs.getString(2);
				double[] startLonlat = formatDoubles(rs.getString(3));
				double[] endLonlat = formatDoubles(rs.getString(4));
				float length = rs.getFloat(5);
				String action = rs.getString(6);
				mgrgh.addRelationPoints(startDataKeys, endDataKeys, startLonlat,
						endLonlat, length, action);
			}
			// init runs once, after every floor and every link has been collected.
			mgrg.init(mgrgh);
			// A failed save must not be published with a new version.txt and zip.
			if (!mgrg.saveToFile())
				return false;
			// version.txt is written only after a successful save and before zipping, and the
			// archive lists the folder at zip time, so it includes this file.
			File versionFile = new File(filePath.toString() + "/"
					+ "version.txt");
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(versionFile)));
			bw.write(String.valueOf(version));
			bw.close();
			// zipPath reports its own failures as false, so the caller gets one flag for the whole
			// export.
			return zipPath(path + "/ALL," + carparkid);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes path.zip beside the folder, with one flat entry per direct child. A subdirectory
	 * cannot be opened as a stream, and a missing folder gives a null listing; both end in the
	 * printed exception and false.
	 */
	private static boolean zipPath(String path) {
		// 待压缩的文件夹
		try {
			File file = new File(path);
			// The zip is created in the parent folder, so it never appears in this listing.
			File[] files = file.listFiles();
			// 要生成的zip文件
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
					new File(path + ".zip")));
			for (int i = 0; i < files.length; i++) {
				// Entries use bare file names, so the archive has no folder prefix.
				zos.putNextEntry(new ZipEntry(files[i].getName()));
				InputStream in = new FileInputStream(files[i]);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of file, which ends the copy.
				while ((len = in.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}
				in.close();
			}
			// Closing writes the zip's central directory; without it the archive cannot be read.
			zos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {
		// The current time in milliseconds becomes the version number written to version.txt.
		readGroudRoadByCarparkID("25", "E:\\calculateFiles\\test",
				System.currentTimeMillis());
	}
}
