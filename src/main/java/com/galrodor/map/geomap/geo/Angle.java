package com.galrodor.map.geomap.geo;

/**
 * Fonctions de géométrie plane et sphérique (angles en radians,
 * coordonnées géographiques en degrés)
 */
public class Angle
{
	/** acosTable[256+i] = acos(i/256) pour i de -256 à 256 */
	public static double[] acosTable = new double[513];
	
	static
	{
		for (int i = 0; i < acosTable.length; i++)
			acosTable[i] = Math.acos((i-256)/256.0);
	}
	
	/**
	 * @return L'angle au centre, en radians, entre deux points donnés en
	 * degrés de longitude et latitude
	 */
	public static double distance(double lon1, double lat1, double lon2, double lat2)
	{
		double sLat = Math.sin(Math.toRadians(lat2-lat1)/2);
		double sLon = Math.sin(Math.toRadians(lon2-lon1)/2);
		double h = sLat*sLat + Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*sLon*sLon;
		return 2*Math.asin(Math.sqrt(h));
	}
	
	/**
	 * Point atteint depuis (lon,lat) en suivant le cap bearing (degrés, 0 =
	 * nord) sur l'angle au centre dist (radians) ; résultat en degrés dans out
	 */
	public static void destination(double lon, double lat, double bearing, double dist, DoublePoint out)
	{
		double phi = Math.toRadians(lat);
		double theta = Math.toRadians(bearing);
		double phi2 = Math.asin(Math.sin(phi)*Math.cos(dist) + Math.cos(phi)*Math.sin(dist)*Math.cos(theta));
		double dLon = Math.atan2(Math.sin(theta)*Math.sin(dist)*Math.cos(phi),
								 Math.cos(dist) - Math.sin(phi)*Math.sin(phi2));
		out.x = lon + Math.toDegrees(dLon);
		out.y = Math.toDegrees(phi2);
	}
	
	/** @return L'angle du vecteur (x,y) : Math.atan2(y,x) */
	public static double atan2(double x, double y)
	{
		return Math.atan2(y,x);
	}
	
	/** @return L'angle ramené dans [0,2π) */
	public static double normalize(double rad)
	{
		rad %= 2*Math.PI;
		return (rad < 0) ? rad + 2*Math.PI : rad;
	}
	
	/**
	 * @return Vrai si (x,y) est à l'intérieur des aires de la géométrie
	 * (règle pair-impair sur tous les anneaux)
	 */
	public static boolean contains(DoubleGeometry g, double x, double y)
	{
		boolean inside = false;
		for (int s = 0, e; s < g.size; s = e)
		{
			e = g.nextPrimitive(s+1);
			if (g.types[s] != DoubleGeometry.TYPE_AREA && g.types[s] != DoubleGeometry.TYPE_AREA_PART)
				continue;
			// chaque arête de l'anneau, y compris la fermeture du dernier point au premier
			for (int j = e-1, k = s; k < e; j = k++)
			{
				if ((g.y[k] > y) != (g.y[j] > y) &&
					x < g.x[k] + (g.x[j]-g.x[k])*(y-g.y[k])/(g.y[j]-g.y[k]))
					inside = !inside;
			}
		}
		return inside;
	}
	
	/** @see #contains(DoubleGeometry, double, double) */
	public static boolean containsPoint(DoubleGeometry g, double x, double y)
	{
		return contains(g,x,y);
	}
	
	/**
	 * @return La distance de (x,y) à la géométrie, 0 à l'intérieur d'une aire
	 */
	public static double distanceTo(DoubleGeometry g, double x, double y)
	{
		return contains(g,x,y) ? 0 : distanceTo(g,true,true,true,x,y);
	}
	
	/**
	 * @return La distance minimale de (x,y) aux primitives choisies : points
	 * isolés, lignes, contours des aires ; Double.MAX_VALUE si aucune
	 */
	public static double distanceTo(DoubleGeometry g, boolean points, boolean lines, boolean areas, double x, double y)
	{
		double min = Double.MAX_VALUE;
		for (int s = 0, e; s < g.size; s = e)
		{
			e = g.nextPrimitive(s+1);
			byte t = g.types[s];
			boolean area = (t == DoubleGeometry.TYPE_AREA || t == DoubleGeometry.TYPE_AREA_PART);
			if (!(t == DoubleGeometry.TYPE_POINT ? points : (t == DoubleGeometry.TYPE_LINE ? lines : area && areas)))
				continue;
			// une aire commence par son arête de fermeture, les autres par leur premier point
			for (int j = area ? e-1 : s, k = s; k < e; j = k++)
			{
				double dx = g.x[k]-g.x[j], dy = g.y[k]-g.y[j];
				double l2 = dx*dx + dy*dy;
				double u = (l2 > 0) ? ((x-g.x[j])*dx + (y-g.y[j])*dy)/l2 : 0;
				u = (u < 0) ? 0 : (u > 1) ? 1 : u;
				min = Math.min(min, Math.hypot(g.x[j] + u*dx - x, g.y[j] + u*dy - y));
			}
		}
		return min;
	}
	
	/** @see #distanceTo(DoubleGeometry, boolean, boolean, boolean, double, double) */
	public static double distanceWithFlags(DoubleGeometry g, boolean points, boolean lines, boolean areas, double x, double y)
	{
		return distanceTo(g,points,lines,areas,x,y);
	}
	
	/** @return La longueur du chemin des points from à to (exclu) */
	public static double pathLength(DoublePointBuffer buf, int from, int to)
	{
		double len = 0;
		for (int i = from+1; i < to; i++)
			len += Math.hypot(buf.x[i]-buf.x[i-1], buf.y[i]-buf.y[i-1]);
		return len;
	}
	
	/**
	 * Place pos à la distance dist le long du chemin des points from à to
	 * (exclu), et dir (si non null) sur la direction unitaire du segment
	 * @return L'indice du premier point du segment atteint
	 */
	public static int locatePointAtDistance(DoubleGeometry g, int from, int to, double dist, DoublePoint pos, DoublePoint dir)
	{
		int i = from;
		double dx, dy, len;
		while (true)
		{
			dx = g.x[i+1]-g.x[i];
			dy = g.y[i+1]-g.y[i];
			len = Math.hypot(dx,dy);
			if (dist <= len || i+2 >= to)
				break;
			dist -= len;
			i++;
		}
		double u = (len > 0) ? dist/len : 0;
		pos.x = g.x[i] + u*dx;
		pos.y = g.y[i] + u*dy;
		if (dir != null)
		{
			dir.x = dx/len;
			dir.y = dy/len;
		}
		return i;
	}
	
	/**
	 * Intersection du segment a-b (a dedans, b dehors) avec le cercle de
	 * centre center et de rayon r ; le résultat est écrit dans a
	 */
	public static void intersectCircle(DoublePoint center, double r, DoublePoint a, DoublePoint b)
	{
		double dx = b.x-a.x, dy = b.y-a.y;
		double fx = a.x-center.x, fy = a.y-center.y;
		double qa = dx*dx + dy*dy;
		double qb = fx*dx + fy*dy;
		double qc = fx*fx + fy*fy - r*r;
		double u = (-qb + Math.sqrt(qb*qb - qa*qc))/qa;
		a.x += u*dx;
		a.y += u*dy;
	}
}
