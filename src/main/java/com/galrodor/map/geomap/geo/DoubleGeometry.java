package com.galrodor.map.geomap.geo;

import com.galrodor.map.geomap.util.list.ObjectList;
import java.util.StringTokenizer;

/**
 * Classe de géométrie contient :
 * <p>
 * - plusieurs points isolés
 * </p>
 * <p>
 * - plusieurs lignes brisées
 * </p>
 * <p>
 * - une aire composée d'un ou plusieur polygones
 * </p>
 */
public class DoubleGeometry extends DoublePointBuffer
{
	/** Type de point inconnu */
	public static final byte TYPE_NONE           = -1;
	/** Type "point" */
	public static final byte TYPE_POINT          = 1;
	/** Type "ligne" */
	public static final byte TYPE_LINE           = 2;
	/** Type "aire" */
	public static final byte TYPE_AREA           = 3;
	/** Type "partie d'aire" */
	public static final byte TYPE_AREA_PART      = 4;
	/** Type "point suivant de la primitive courante" */
	public static final byte TYPE_COORD          = 5;
	/** Type "point de contrôle d'une courbe" */
	public static final byte TYPE_REF_COORD      = 6;
	
	
	// types de points
	public byte[] types = null;
	
	/**
	 * Création d'une géométrie vide
	 */
	public DoubleGeometry()
	{
	}
	
	/**
	 * Création d'une copie d'une géométrie
	 * @param src Géométrie source à copier
	 */
	public DoubleGeometry(DoubleGeometry src)
	{
		super(src);
		// The superclass constructor calls the overridden setCapacity before this class's field
		// initializer runs. That initializer then sets types back to null, so the array must be
		// rebuilt here.
		if (size > 0)
		{
			types = new byte[size];
			System.arraycopy(src.types, 0, types, 0, size);
		}
	}
	
	/**
	 * Création d'une géométrie vide
	 * @param size Taille initiale de tous les tableaux d'une géométrie
	 */
	public DoubleGeometry(int size)
	{
		setCapacity(size);
	}
	
	/**
	 * @param i Indice de début de recherche
	 * @return L'indice du prochain point de nouveau segment à partir de i
	 * (retourne size si non trouvé)
	 */
	public final int nextSegment(int i)
	{
		// Area parts are skipped along with coordinates, so a segment runs from an area's first
		// point through all of its parts.
		for (; i < size; i++)
		{
			byte t = types[i];
			if (t != TYPE_COORD &&
				t != TYPE_REF_COORD && t != TYPE_AREA_PART)
				break;
		}
		return i;
	}
	
	/**
	 * @param i Indice de début de recherche
	 * @return L'indice du prochain premier point d'une primitive (point,
	 * ligne, aire, partie d'aire) (retourne size si non trouvé)
	 */
	public final int nextPrimitive(int i)
	{
		// Unlike nextSegment, this also stops at an area part.
		for (; i < size; i++)
		{
			byte t = types[i];
			if (t != TYPE_COORD &&
				t != TYPE_REF_COORD)
				break;
		}
		return i;
	}
	
	/**
	 * @param i Indice de début de recherche
	 * @return L'indice du prochain point du type donné à partir de i
	 * (retourne size si non trouvé)
	 */
	public final int nextIndex(int i, int type)
	{
		for (; i < size; i++)
		{
			if (types[i] == type)
				break;
		}
		return i;
	}
	
	/**
	 * Retourne le type de la géométrie
	 * @return La classification : {@link #TYPE_POINT}, {@link #TYPE_LINE},
	 * {@link #TYPE_AREA} ou {@link #TYPE_NONE} si ne se classe dans aucun
	 * terme correct
	 */
	public final int getType()
	{
		// Coordinates and control points do not classify the geometry, and an area part counts as
		// an area. An empty or coordinate-only geometry gives TYPE_NONE, and so does any mix, such
		// as a line followed by an area.
		byte newType = TYPE_NONE,type = TYPE_NONE;
		for (int i = 0; i < size; i++)
		{
			newType = types[i];
			if (newType == TYPE_COORD ||
				newType == TYPE_REF_COORD)
			continue;
			if (newType == TYPE_AREA_PART)
				newType = TYPE_AREA;
			if (type == TYPE_NONE)
				type = newType;
			else if (newType != type)
				return TYPE_NONE;
		}
		return type;
	}
	
	/** Ajout d'un nouveau point isolé */
	public void newPoint(double x, double y)
	{
		// Growing through ensureCapacity also grows types, through the overridden setCapacity.
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		this.x[size] = x;
		this.y[size] = y;
		types[size++] = TYPE_POINT;
	}
	
	/** Début d'une nouvelle ligne */
	public void newLine(double x, double y)
	{
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		this.x[size] = x;
		this.y[size] = y;
		types[size++] = TYPE_LINE;
	}
	
	/** Début d'une nouvelle aire */
	public void newArea(double x, double y)
	{
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		this.x[size] = x;
		this.y[size] = y;
		types[size++] = TYPE_AREA;
	}
	
	/** Début d'une nouvelle partie de l'aire courante */
	public void newAreaPart(double x, double y)
	{
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		this.x[size] = x;
		this.y[size] = y;
		types[size++] = TYPE_AREA_PART;
	}
	
	/** Ajout d'un point à la primitive courante */
	public void addLinearCurve(double x, double y)
	{
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		this.x[size] = x;
		this.y[size] = y;
		types[size++] = TYPE_COORD;
	}
	
	/** Ajout d'une courbure quadratique de type Bezier */
	public void addQuadraticCurve(double x1, double y1, double x2, double y2)
	{
		// A quadratic curve is stored as one control point followed by the end point, both
		// continuing the current primitive.
		addPoint(TYPE_REF_COORD,x1,y1);
		addPoint(TYPE_COORD,x2,y2);
	}
	
	/** Ajout d'une courbure cubique de type Bezier */
	public void addCubicCurve(double x1, double y1, double x2, double y2, double x3, double y3)
	{
		addPoint(TYPE_REF_COORD,x1,y1);
		addPoint(TYPE_REF_COORD,x2,y2);
		addPoint(TYPE_COORD,x3,y3);
	}
	
	/** Ajout d'une courbure elliptique */
	public void addEllipticCurve(double rx, double ry, double angle,
								 boolean pos, boolean large, double x, double y)
	{
		// The last stored point is read as the arc start, so at least one point must exist. rx and
		// ry must not be zero.
		AffineData m = new AffineData();
		m.scale(1.0/rx,1.0/ry);
		m.rotate(-angle);
		
		// passage des points de début et de fin dans le repère où l'ellipse
		// est un cercle unité
		double sx = this.x[size-1]*m.a + this.y[size-1]*m.b + m.c;
		double sy = this.x[size-1]*m.d + this.y[size-1]*m.e + m.f;
		double ex = x*m.a + y*m.b + m.c;
		double ey = x*m.d + y*m.e + m.f;
		// d and e are half the chord from start to end in the unit-circle frame. If they are
		// almost zero, nothing is added, not even the end point.
		double d = (ex-sx)/2.0;
		double e = (ey-sy)/2.0;
		
		// distance == 0 -> pas affiché
		if (d*d+e*e < 1e-20)
			return;
		
		// This is the squared half-chord, clamped to 1. Endpoints farther apart than the circle
		// diameter give rc 0, which puts the centre at the chord midpoint.
		double retour = (d*d+e*e);
		if (retour > 1.0)
			retour = 1.0;
		// rc scales the offset from the chord midpoint to the centre, along the perpendicular. For
		// example, a half-chord of 0.6 gives retour 0.36 and rc = sqrt(0.64/0.36) ≈ 1.333, so the
		// centre lies 0.6 × 1.333 = 0.8 from the midpoint and both ends lie on the unit circle.
		double rc = Math.sqrt((1.0-retour)/retour);
		// Flipping the sign picks the other of the two centres through both endpoints.
		if (large ^ pos)
			rc = -rc;
		
		// définition du centre
		double dx = sx + d - e*rc;
		double dy = sy + e + d*rc;
		
		// définition de l'angle de début du centre
		double startX = sx-dx;
		double startY = sy-dy;
		ex -= dx;
		ey -= dy;
		
		// matrice : mise à l'échelle et rotation, puis translation vers le centre
		AffineData scaleRotate = m;
		m = new AffineData();
		m.translate(-dx,-dy);
		m.concatenate(scaleRotate);
		
		double startAngle = Angle.atan2(startX,startY);
		// The sweep is then forced into the requested direction, positive when pos and negative
		// otherwise, and stays within one full turn.
		double theta2 = Angle.atan2(ex,ey) - startAngle;
		
		// définition de l'étendue
		if (pos && theta2 < 0.0)
			theta2 += 2.0*Math.PI;
		if (!pos && theta2 > 0.0)
			theta2 -= 2.0*Math.PI;
		
		// découpe en plusieurs Beziers
		double step = 1.5711104860602556;
		// The sweep is cut into equal pieces no larger than step. For example, a sweep of 3.0
		// gives (int)(3.0/step)+1 = 2 segments of 1.5 each.
		int segs = (int)(Math.abs(theta2)/step)+1;
		double theta1 = theta2 / segs;
		theta2 = theta1;
		
		// k is the magnitude of the tangents.
		double coseta2 = Math.cos(theta2);
		// This is the tangent length of a cubic arc of angle θ on a unit circle: 4/3·(√(2(1+cos
		// θ))−(1+cos θ))/sin θ. For θ = π/2 it is 4/3·(√2−1) ≈ 0.5523, and it takes the sign of θ.
		double k = 1+coseta2;
		k = 4/3.0 * (Math.sqrt(2*k)-k) / Math.sin(theta2);
		
		// compute the control points
		AffineData inverse = m.invert();
		double x4 = startX;
		double y4 = startY;
		
		for (int i = 1; i <= segs; i++)
		{
			double x3 = 0;
			double y3 = 0;
			if (i == segs)
			{
				// le dernier segment se termine exactement sur le point d'arrivée
				x3 = ex;
				y3 = ey;
			}
			else
			{
				x3 = Math.cos(startAngle+i*theta2);
				y3 = Math.sin(startAngle+i*theta2);
			}
			
			// Control points lie on the tangents: k ahead of the segment start, and k behind its
			// end.
			double x2 = x4-y4*k;
			double y2 = y4+x4*k;
			double x4b = x3+y3*k;
			double y4b = y3-x3*k;
			
			if (i == segs)
				addCubicCurve(x2*inverse.a + y2*inverse.b + inverse.c,
						   x2*inverse.d + y2*inverse.e + inverse.f,
						   x4b*inverse.a + y4b*inverse.b + inverse.c,
						   x4b*inverse.d + y4b*inverse.e + inverse.f,
						   x,y);
			else
				addCubicCurve(x2*inverse.a + y2*inverse.b + inverse.c,
						   x2*inverse.d + y2*inverse.e + inverse.f,
						   x4b*inverse.a + y4b*inverse.b + inverse.c,
						   x4b*inverse.d + y4b*inverse.e + inverse.f,
						   x3*inverse.a + y3*inverse.b + inverse.c,
						   x3*inverse.d + y3*inverse.e + inverse.f);
			
			// The end of this segment becomes the start of the next.
			x4 = x3;
			y4 = y3;
		}
	}
	
	/** Ajout d'un point du type donné */
	public final int addPoint(byte type, double x, double y)
	{
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		this.x[size] = x;
		this.y[size] = y;
		types[size] = type;
		return size++;
	}
	
	/** Insertion d'un point an spécifiant en paramètre son type */
	public final int insertPoint(int index, byte type, double x, double y)
	{
		// index must lie in 0..size. The return value is the size before insertion, which equals
		// index only when appending.
		if (this.x == null || size >= this.x.length)
			ensureCapacity(size+1);
		if (index < size)
		{
			System.arraycopy(this.x,index,this.x,index+1,size-index);
			System.arraycopy(this.y,index,this.y,index+1,size-index);
			System.arraycopy(types,index,types,index+1,size-index);
		}
		this.x[index] = x;
		this.y[index] = y;
		types[index] = type;
		return size++;
	}
	
	/**
	 * Suppression de 'count' points à partir de 'index' dans une géométrie
	 * @param index Indice du premier point à effacer
	 * @param count Nombre de points à effacer
	 */
	@Override
	public final void remove(int index, int count)
	{
		if (count < 1 || index >= size)
			return;
		// A range that reaches the end just truncates. Otherwise types and both coordinate arrays
		// shift together.
		if (index+count >= size)
			size = index;
		else
		{
			System.arraycopy(types,index+count,types,index,size-(index+count));
			System.arraycopy(x,index+count,x,index,size-(index+count));
			System.arraycopy(y,index+count,y,index,size-(index+count));
			size -= count;
		}
	}
	
	/**
	 * Définit la capacité du tableau des coordonnées
	 * @param size Capacité à donner au tableau
	 */
	@Override
	public void setCapacity(int size)
	{
		// super.setCapacity runs first and clamps this.size to the new capacity, so copying
		// this.size types always fits into ntt. This keeps types the same length as x and y.
		super.setCapacity(size);
		
		// taille de types !
		if (types == null || size != types.length)
		{
			byte[] ntt = new byte[size];
			if (types != null && this.size > 0)
				System.arraycopy(types,0,ntt,0,this.size);
			types = ntt;
		}
	}
	
	/**
	 * Conversion méthode quick and dirty : change tous les types AREA
	 * en type LINE
	 */
	public void convertToLine()
	{
		for (int i = 0; i < size; i++)
		{
			if (types[i] == TYPE_AREA ||
				types[i] == TYPE_AREA_PART)
				types[i] = TYPE_LINE;
		}
	}
	
	/**
	 * Conversion méthode quick and dirty : change tous les type LINE en
	 * type AREA
	 */
	public void convertToArea()
	{
		for (int i = 0; i < size; i++)
		{
			if (types[i] == TYPE_LINE)
				types[i] = TYPE_AREA;
		}
	}
	
	/**
	 * Remplacement des données de cet objet par copie de celles d'un autre
	 * objet
	 */
	@Override
	public void copyFrom(DoublePointBuffer src)
	{
		// The superclass method delegates to copyFrom(src, 0, src.size), which dispatches to the
		// override below, so types are copied as well.
		super.copyFrom(src);
	}
	
	@Override
	public void copyFrom(DoublePointBuffer src, int offset, int size)
	{
		// setSize grows through the overridden setCapacity, so types is large enough before the
		// copy. A plain DoublePointBuffer source leaves the content of types as it was.
		super.copyFrom(src,offset,size);
		if (size > 0 && src instanceof DoubleGeometry) {
			DoubleGeometry g = (DoubleGeometry) src;
			System.arraycopy(g.types, offset, types, 0, size);
		}
	}
	
	/**
	 * Échange des données de cet objet par celle d'un autre objet
	 */
	public final void swap(DoubleGeometry geo)
	{
		// This swaps array references, types included, and copies no data. The inherited
		// swap(DoublePointBuffer) would leave types in place.
		double[] tx = geo.x;
		double[] ty = geo.y;
		byte[] tt = geo.types;
		int s = geo.size;
		geo.x = x;
		geo.y = y;
		geo.types = types;
		geo.size = size;
		x = tx;
		y = ty;
		types = tt;
		size = s;
	}
	
	/**
	 * Ajout des données d'une autre géométrie à celle-ci
	 * @param geo Géométrie à ajouter
	 */
	public void addGeometry(DoubleGeometry geo)
	{
		if (geo.size == 0)
			return;
		// oldSize is read before append, because append advances size. The ensureCapacity inside
		// append also grows types.
		int oldSize = size;
		super.append(geo);
		System.arraycopy(geo.types,0,types,oldSize,geo.size);
	}
	
	/** @see DoublePointBuffer#release */
	@Override
	public void release()
	{
		super.release();
		types = null;
	}
	
	/**
	 * Libération de la mémoire non nécessaire aux données courantes
	 */
	@Override
	public void trim()
	{
		super.trim();
		if (size < types.length)
		{
			byte[] t = new byte[size];
			System.arraycopy(types,0,t,0,size);
			types = t;
		}
	}
	
	/**
	 * Lecture d'une géométrie depuis une chaine de caractères au format de
	 * {@link #toString()} : les lettres p, l, a, s, c et r donnent le type
	 * des points qui suivent, donnés par couples de coordonnées
	 */
	public void fromString(String text)
	{
		// Tokens are split on spaces only. A single letter p, l, a, r, s or c sets the type of the
		// next point; any other token must parse as a double.
		clear();
		StringTokenizer tokenizer = new StringTokenizer(text," ");
		byte currentType = TYPE_POINT;
		double read = 0, readX = 0, readY = 0;
		
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (token.length() == 1) {
				switch(token.charAt(0)) {
					case 'p':
						currentType = TYPE_POINT;
						continue;
					case 'l':
						currentType = TYPE_LINE;
						continue;
					case 'a':
						currentType = TYPE_AREA;
						continue;
					case 'r':
						currentType = TYPE_REF_COORD;
						continue;
					case 's':
						currentType = TYPE_AREA_PART;
						continue;
					case 'c':
						currentType = TYPE_COORD;
						continue;
					default:
						break;
				}
			}
			read = Double.parseDouble(token);
			// A trailing unpaired number is dropped.
			if (!tokenizer.hasMoreTokens())
				break;
			readX = read;
			readY = Double.parseDouble(tokenizer.nextToken());
			addPoint(currentType,readX,readY);
			// After the first point of any type other than point, the type falls back to
			// TYPE_COORD. So "l 0 0 1 1" gives a line start and then a coordinate, while "p 0 0 1
			// 1" gives two isolated points.
			if (currentType != TYPE_POINT)
				currentType = TYPE_COORD;
		}
	}
	
	/**
	 * @return La géométrie sous la forme d'une chaine de caractères
	 */
	@Override
	public String toString()
	{
		// This starts at TYPE_POINT, matching the default in fromString, so leading isolated
		// points need no letter.
		int lastType = TYPE_POINT;
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < size; i++)
		{
			byte curType = types[i];
			if (curType != lastType) {
				if (curType == TYPE_POINT) {
					buf.append("p ");
					lastType = TYPE_POINT;
				} else if (curType == TYPE_LINE) {
					buf.append("l ");
					// lastType is set to TYPE_COORD rather than the type just written, because
					// fromString falls back to TYPE_COORD after one point. Following coordinates
					// then need no letter.
					lastType = TYPE_COORD;
				} else if (curType == TYPE_AREA) {
					buf.append("a ");
					lastType = TYPE_COORD;
				} else if (curType == TYPE_AREA_PART) {
					buf.append("s ");
					lastType = TYPE_COORD;
				} else if (curType == TYPE_COORD) {
					buf.append("c ");
					lastType = TYPE_COORD;
				} else if (curType == TYPE_REF_COORD) {
					buf.append("r ");
					lastType = TYPE_COORD;
				}
			}
			buf.append(x[i]).append(' ').append(y[i]).append(' ');
		} 
		return buf.toString();
	}
	
	/**
	 * This is a free list shared by all instances and guarded by its own lock.
	 */
	private final static ObjectList pool = new ObjectList();
	
	public final void recycle()
	{
		synchronized (pool) {
			// The arrays are kept for reuse and only the count is reset, so stale values remain
			// beyond size.
			size = 0;
			pool.add(this);
		}
	}
	
	public final static DoubleGeometry allocate()
	{
		synchronized(pool) {
			if (pool.size == 0)
				return new DoubleGeometry();
			pool.size--;
			DoubleGeometry tmp = (DoubleGeometry)pool.elements[pool.size];
			// Clearing the slot drops the pool's reference to the object handed out.
			pool.elements[pool.size] = null;
			return tmp;
		}
	}
}
