/*
 * Checks the refusal cases of the routing classes: loading from an empty folder fails, and a
 * relation from floor g,1 to itself with length 0 is not added. After init, a route to the unknown
 * key g,2 gives null instead of a path.
 */
package com.zalmevex.mapview.cobject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapGuidRoadGroupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusesUnknownKeysZeroLengthsAndMissingFiles() {
		MapGuidRoadGroup group = new MapGuidRoadGroup("g", tmp.getRoot().getPath());
		assertFalse(group.readFromFile());
		MapGuidRoadHelper floor = new MapGuidRoadHelper();
		// A nonzero segment is accepted, so floor g,1 exists before the refused relation is tried.
		assertTrue(floor.addRoad(new double[] { 120, 30, 120.001, 30 }, true));
		group.newMapGuidRoad("g,1", floor);
		MapGuidRoadGroupHelper relations = new MapGuidRoadGroupHelper(group);
		assertFalse(relations.addRelationPoints("g,1", "g,1", new double[] { 120, 30 },
				new double[] { 120.001, 30 }, 0, "stairs"));
		group.init(relations);
		assertNull(group.calculate("g,1", new double[] { 120, 30 }, "g,2", new double[] { 120.001, 30 }));
	}
}
