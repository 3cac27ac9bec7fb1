/*
 * Holds one road set's point and link buffers in native memory. addRoad appends polylines given as
 * flat lon/lat arrays, MapGuidRoadGroup.newMapGuidRoad registers the buffers under a key, and
 * finalize frees them.
 */
package com.zalmevex.mapview.cobject;

public class MapGuidRoadHelper extends MapCObject {
	int pointsPtr;
	int toInfosPtr;

	public MapGuidRoadHelper() {
		super();
		pointsPtr = newPoints();
		toInfosPtr = newToInfos();
	}

	public boolean addRoad(double[] points, boolean isBothWay) {
		return addRoad(pointsPtr, toInfosPtr, points, isBothWay);
	}

	@Override
	protected void finalize() throws Throwable {
		deleteAll(pointsPtr, toInfosPtr);
		super.finalize();
	}

	private native int newPoints();

	private native int newToInfos();

	private native void deleteAll(int pointsPtr, int toInfosPtr);

	private native boolean addRoad(int pointsPtr, int toInfosPtr,
			double[] points, boolean isBothWay);
}
