/*
 * Wraps a native guide-road group, held as an int handle, and computes routes across its roads.
 * newMapGuidRoad fills the group with per-floor road buffers, and init adds cross-road links from
 * a MapGuidRoadGroupHelper. The group is then saved, or loaded back with readFromFile. calculate
 * runs the native search between two keyed roads and copies the resulting legs into Java Road
 * objects, decoding keys and actions as GBK, and finalize frees the native group.
 */
package com.zalmevex.mapview.cobject;

import java.util.ArrayList;

public class MapGuidRoadGroup extends MapCObject {
	/**
	 * One leg of a route: its flat lon/lat pairs, the key of the road it lies on, and the action
	 * text of that result step.
	 */
	public class Road {
		public double[] points;
		public String dataKeys;
		public String action;
	}

	int mapGuidRoadGroupPtr;
	/**
	 * Matches the encoding MapGuidRoadGroupHelper uses when it sends action bytes.
	 */
	private String charSet = "GBK";

	public MapGuidRoadGroup(String dataKeys, String filePath) {
		mapGuidRoadGroupPtr = newMapGuidRoadGroup(dataKeys, filePath);
	}

	public boolean readFromFile() {
		return readFromFile(mapGuidRoadGroupPtr);
	}

	public ArrayList<Road> calculate(String dataKeysStart, double[] lonlatStart,
			String dataKeysEnd, double[] lonlatEnd) {
		// A negative index means the key is not in the group, and the calculation returns null, as
		// it does when any native step below fails.
		int startIndex = getGuidRoadIndex(mapGuidRoadGroupPtr, dataKeysStart);
		int endIndex = getGuidRoadIndex(mapGuidRoadGroupPtr, dataKeysEnd);
		if (startIndex < 0 || endIndex < 0)
			return null;
		if (!calculateResultTabelWithStartPoint(mapGuidRoadGroupPtr,
				startIndex, lonlatStart))
			return null;
		if (!inflateResultWithEndPoint(mapGuidRoadGroupPtr, endIndex, lonlatEnd))
			return null;
		int[] indices = getResultGuidRoadIndices(mapGuidRoadGroupPtr);
		if (indices == null)
			return null;
		ArrayList<Road> ret = new ArrayList<Road>();
		for (int i = 0; i < indices.length; i++) {
			int[] pointIndices = getReusltPointIndicesWithResultIndex(
					mapGuidRoadGroupPtr, i);
			int offset = 0;
			int addLength = 0;
			// The first leg reserves two leading slots for the start point, and offset 2 makes the
			// native copy begin after them; the last leg reserves two trailing slots for the end
			// point. A single leg with 3 point indices gets 4+6=10 values: start at 0-1, road
			// points at 2-7, end at 8-9.
			if (i == 0) {
				addLength += 2;
				offset = 2;
			}
			if (i == indices.length - 1) {
				addLength += 2;
			}
			Road road = new Road();
			road.points = new double[addLength + pointIndices.length * 2];
			if (i == 0) {
				road.points[0] = lonlatStart[0];
				road.points[1] = lonlatStart[1];
			}
			if (i == indices.length - 1) {
				road.points[road.points.length - 2] = lonlatEnd[0];
				road.points[road.points.length - 1] = lonlatEnd[1];
			}
			if (!getPointsByIndices(mapGuidRoadGroupPtr, road.points, offset,
					indices[i], pointIndices))
				return null;
			byte[] dataKeysBytes = getDataKeysByMapGuidRoadIndex(
					mapGuidRoadGroupPtr, indices[i]);
			if (dataKeysBytes != null) {
				try {
					// A key that cannot be decoded fails the whole result, whereas an action that
					// cannot be decoded below only leaves action null.
					road.dataKeys = new String(dataKeysBytes, charSet);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			byte[] actionBytes = getReusltGuidRoadActionWithResultIndex(
					mapGuidRoadGroupPtr, i);
			if(actionBytes != null) {
				try {
					road.action = new String(actionBytes, charSet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ret.add(road);
		}
		return ret;
	}

	public void newMapGuidRoad(String dataKeys, MapGuidRoadHelper mgrh) {
		newMapGuidRoad(mapGuidRoadGroupPtr, dataKeys, mgrh.pointsPtr,
				mgrh.toInfosPtr);
	}

	public void init(MapGuidRoadGroupHelper mgrgh) {
		init(mapGuidRoadGroupPtr, mgrgh.pointsPtr, mgrgh.toInfosPtr,
				mgrgh.actionsPtr);
	}

	public boolean saveToFile() {
		return saveToFile(mapGuidRoadGroupPtr);
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the native group when the wrapper is collected.
		deleteGuidRoadGroup(mapGuidRoadGroupPtr);
		super.finalize();
	}

	private native int newMapGuidRoadGroup(String dataKeys, String filePath);

	private native void deleteGuidRoadGroup(int groupPtr);

	private native boolean readFromFile(int groupPtr);

	private native int getGuidRoadIndex(int groupPtr, String dataKeys);

	private native byte[] getDataKeysByMapGuidRoadIndex(int groupPtr,
			int roadIndex);

	private native boolean calculateResultTabelWithStartPoint(int groupPtr,
			int startIndex, double[] lonlat);

	private native boolean inflateResultWithEndPoint(int groupPtr,
			int endIndex, double[] lonlat);

	private native int[] getResultGuidRoadIndices(int groupPtr);

	private native int[] getReusltPointIndicesWithResultIndex(int groupPtr,
			int resultIndex);
	
	private native byte[] getReusltGuidRoadActionWithResultIndex(int groupPtr,
			int resultIndex);

	private native boolean getPointsByIndices(int groupPtr, double[] points,
			int offset, int roadIndex, int[] pointIndices);

	private native void newMapGuidRoad(int groupPtr, String dataKeys,
			int pointsPtr, int toInfosPtr);

	private native void init(int groupPtr, int pointsPtr, int toInfosPtr,
			int actionPtr);

	private native boolean saveToFile(int groupPtr);
}
