package com.galrodor.map.geomap.geo;

/**
 * Matrice affine 2x3 : x' = a*x + b*y + c, y' = d*x + e*y + f.
 * translate, scale, rotate et concatenate multiplient à droite (this = this*T) :
 * la dernière opération ajoutée s'applique la première aux points.
 */
public class AffineData
{
	public double a = 1, b = 0, c = 0;
	public double d = 0, e = 1, f = 0;
	
	/** Création de la matrice identité */
	public AffineData()
	{
	}
	
	/** Création d'une matrice à partir de ses coefficients, ligne par ligne */
	public AffineData(double a, double b, double c, double d, double e, double f)
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}
	
	public void setIdentity()
	{
		a = 1; b = 0; c = 0;
		d = 0; e = 1; f = 0;
	}
	
	/** Copie des coefficients d'une autre matrice */
	public void set(AffineData m)
	{
		a = m.a; b = m.b; c = m.c;
		d = m.d; e = m.e; f = m.f;
	}
	
	/** this = this * translation(tx,ty) */
	public void translate(double tx, double ty)
	{
		c += a*tx + b*ty;
		f += d*tx + e*ty;
	}
	
	/** this = this * échelle(sx,sy) */
	public void scale(double sx, double sy)
	{
		a *= sx; d *= sx;
		b *= sy; e *= sy;
	}
	
	/** this = this * rotation(angle), angle en radians */
	public void rotate(double angle)
	{
		double cs = Math.cos(angle), sn = Math.sin(angle);
		double na = a*cs + b*sn, nd = d*cs + e*sn;
		b = b*cs - a*sn;
		e = e*cs - d*sn;
		a = na;
		d = nd;
	}
	
	/** this = this * m */
	public void concatenate(AffineData m)
	{
		double na = a*m.a + b*m.d, nb = a*m.b + b*m.e, nc = a*m.c + b*m.f + c;
		double nd = d*m.a + e*m.d, ne = d*m.b + e*m.e, nf = d*m.c + e*m.f + f;
		a = na; b = nb; c = nc;
		d = nd; e = ne; f = nf;
	}
	
	/** @see #concatenate(AffineData) */
	public void multiply(AffineData m)
	{
		concatenate(m);
	}
	
	/** @return Une nouvelle matrice, inverse de celle-ci */
	public AffineData invert()
	{
		double det = a*e - b*d;
		return new AffineData(e/det, -b/det, (b*f - e*c)/det,
							  -d/det, a/det, (d*c - a*f)/det);
	}
	
	/** @see #invert() */
	public AffineData getInverse()
	{
		return invert();
	}
	
	/** @see #invert() */
	public AffineData createInverse()
	{
		return invert();
	}
	
	/** @return Le facteur d'échelle moyen (racine du déterminant) */
	public double getScale()
	{
		return Math.sqrt(Math.abs(a*e - b*d));
	}
	
	/** Transformation d'un point, en place */
	public void transform(DoublePoint p)
	{
		double x = p.x;
		p.x = a*x + b*p.y + c;
		p.y = d*x + e*p.y + f;
	}
	
	/** Transformation de tous les points d'une géométrie, en place */
	public void transform(DoubleGeometry g)
	{
		for (int i = 0; i < g.size; i++)
		{
			double x = g.x[i];
			g.x[i] = a*x + b*g.y[i] + c;
			g.y[i] = d*x + e*g.y[i] + f;
		}
	}
	
	/** @see #transform(DoubleGeometry) */
	public void applyTo(DoubleGeometry g)
	{
		transform(g);
	}
}
