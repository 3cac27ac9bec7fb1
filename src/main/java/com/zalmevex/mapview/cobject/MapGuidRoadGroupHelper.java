/*
 * Collects cross-road links for a MapGuidRoadGroup in three native buffers (points, link info,
 * actions), which are allocated at construction and freed in finalize. Each addRelationPoints call
 * appends one link through the group's handle. The buffers are later handed to
 * MapGuidRoadGroup.init.
 */
package com.zalmevex.mapview.cobject;

import java.io.UnsupportedEncodingException;

public class MapGuidRoadGroupHelper extends MapCObject {
	int pointsPtr;
	int toInfosPtr;
	int actionsPtr;
	MapGuidRoadGroup mapGuidRoadGroup;

	public MapGuidRoadGroupHelper(MapGuidRoadGroup mapGuidRoadGroup) {
		super();
		pointsPtr = newPoints();
		toInfosPtr = newToInfos();
		actionsPtr = newActions();
		this.mapGuidRoadGroup = mapGuidRoadGroup;
	}

	public boolean addRelationPoints(String startDataKeys, String endDataKeys,
			double[] startLonlat, double[] endLonlat, float length, String action) {
		// A non-positive length is rejected before any native call.
		if (length <= 0)
			return false;
		// Action text is sent as GBK bytes with a trailing zero byte, so "up" becomes three bytes;
		// if encoding fails, the single zero byte is sent instead.
		byte[] actionBytes = new byte[1];
		try {
			byte[] b = action.getBytes("GBK");
			actionBytes = new byte[b.length + 1];
			System.arraycopy(b, 0, actionBytes, 0, b.length);
			actionBytes[b.length] = '\0';
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return addRelationPoints(mapGuidRoadGroup.mapGuidRoadGroupPtr,
				pointsPtr, toInfosPtr, actionsPtr, startDataKeys, endDataKeys,
				startLonlat, endLonlat, length, actionBytes);
	}

	@Override
	protected void finalize() throws Throwable {
		deleteAll(pointsPtr, toInfosPtr, actionsPtr);
		super.finalize();
	}

	private native int newPoints();

	private native int newToInfos();
	
	private native int newActions();
	
	private native void deleteAll(int pointsPtr, int toInfosPtr, int actionsPtr);

	private native boolean addRelationPoints(int groupPtr, int pointsPtr,
			int toInfosPtr, int actionsPtr, String startDataKeys,
			String endDataKeys, double[] startLonlat, double[] endLonlat,
			float length, byte[] action);
}
