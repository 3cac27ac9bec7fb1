-- The tables that GuidRoadData reads: each floor's navigation polylines, and the points that link floors.
create table if not exists lq_carpark_navigation_polyline (
	carparkid integer,
	floorid text,
	geom geometry
);
create table if not exists lq_carpark_navigation_point (
	carparkid integer,
	start_floorid text,
	end_floorid text,
	start_geom geometry,
	end_geom geometry,
	distance real,
	description text
);
