package com.galrodor.map.geomap.geo;

/** A 3x3 affine transformation matrix. */
public class AffineMatrix
{   public double m00 = 1, m01 =  0, m02 =  0;
    public double m10 = 0, m11 =  1, m12 =  0;
    public double m20 = 0, m21 =  0, m22 =  1;
    
    /** The identity transformation. */
    final static public AffineMatrix IDENTITY = new AffineMatrix();
    
    
    
    /** Creates an identity matrix. */
    public AffineMatrix ()
    {
    }

    /** Creates a copy of a given matrix. */
    public AffineMatrix (AffineMatrix matrix)
    {   set (matrix);
    }
    
    
    
    /** Sets this matrix to the identity. */
    public void setIdentity ()
    {   m00 = 1;  m01 = 0;  m02 = 0;
        m10 = 0;  m11 = 1;  m12 = 0;
        m20 = 0;  m21 = 0;  m22 = 1;
    }
    
    
    
    //
    // set
    //
    
    /** Sets this matrix. */
    public void set (AffineMatrix matrix)
    {   m00 = matrix.m00;  m01 = matrix.m01;  m02 = matrix.m02;
        m11 = matrix.m11;  m10 = matrix.m10;  m12 = matrix.m12;
        m20 = matrix.m20;  m21 = matrix.m21;  m22 = matrix.m22;
    }
    
    /** Sets this matrix. */
    public void set (AffineData affine)
    {   m00 = affine.a;  m01 = affine.b;  m02 = affine.c;
        m11 = affine.e;  m10 = affine.d;  m12 = affine.f;
        m20 = 0;         m21 = 0;        m22 = 1;
    }
    
    
    
    //
    // transform
    //
    
    /** Transforms a coordinate point.  

        @param point    The point to transform. It will receive the result of the transformation. */
    public void transform (DoublePoint point)
    {   double a = point.x;
        double b = point.y;
        // Dividing by the third row makes this a projective transform. With a last row of (0 0 1),
        // d is 1. If the denominator is 0, the result is infinite or NaN.
        double d = 1 / (a*m20 +b*m21 + m22);
        point.x = d * (a*m00 + b*m01 + m02);
        point.y = d * (a*m10 + b*m11 + m12);
    }
    
    /** Transforms a buffer of coordinate points. Each point is interpreted as a projective vector. */
    public void transform (DoublePointBuffer buffer)
    {    for (int i=0;  i<buffer.size;  i++)
         {    double a = buffer.x[i];
              double b = buffer.y[i];
              // Only the first buffer.size entries are transformed, in place, with the same
              // projective division.
              double d = 1 / (a*m20 +b*m21 + m22);
              buffer.x[i] = d * (a*m00 + b*m01 + m02);
              buffer.y[i] = d * (a*m10 + b*m11 + m12);
         }
    }
    
    
    
    /** Transforms a bounding box. All four corners of the box are transformed, and a bounding box of the result is computed. */
    public void transformBox (BoundingBox box)
    {   double ix = box.x;
        // The corners are read before the box is overwritten below. Lines stay lines, so the four
        // images bound the result unless the box crosses the line where the denominator is zero.
        double iy = box.y;
        double ax = box.x + box.dx;
        double ay = box.y + box.dy;
        
        box.clear();
        
        DoublePoint point = new DoublePoint();
        
        point.x = ix; point.y = iy;
        transform (point);
        box.addPoint (point);
        
        point.x = ax; point.y = iy;
        transform (point);
        box.addPoint (point);
        
        point.x = ix; point.y = ay;
        transform (point);
        box.addPoint (point);
        
        point.x = ax; point.y = ay;
        transform (point);
        box.addPoint (point);
    }
    
    
    
    //
    // multiply
    //
    
    /** Replaces this matrix with this * matrix. */
    public void multiply (AffineMatrix matrix)
    {   double a00 = m00;  double a01 = m01;  double a02 = m02;
        double a10 = m10;  double a11 = m11;  double a12 = m12;
        double a20 = m20;  double a21 = m21;  double a22 = m22;
    	
    	m00 = a00*matrix.m00 + a01*matrix.m10 + a02*matrix.m20;
    	m01 = a00*matrix.m01 + a01*matrix.m11 + a02*matrix.m21;
    	m02 = a00*matrix.m02 + a01*matrix.m12 + a02*matrix.m22;
    	
    	m10 = a10*matrix.m00 + a11*matrix.m10 + a12*matrix.m20;
    	m11 = a10*matrix.m01 + a11*matrix.m11 + a12*matrix.m21;
    	m12 = a10*matrix.m02 + a11*matrix.m12 + a12*matrix.m22;
    	
    	m20 = a20*matrix.m00 + a21*matrix.m10 + a22*matrix.m20;
    	m21 = a20*matrix.m01 + a21*matrix.m11 + a22*matrix.m21;
    	m22 = a20*matrix.m02 + a21*matrix.m12 + a22*matrix.m22;
    }
    
    /** Replaces this matrix with this * S, where S is an affine matrix specified by the six parameters of an affine matrix. 
        The implicit last row of S is (0 0 1). */
    public void multiplyAffine (AffineData data)
    {   double a00 = m00;  double a01 = m01;  double a02 = m02;
        double a10 = m10;  double a11 = m11;  double a12 = m12;
        double a20 = m20;  double a21 = m21;  double a22 = m22;
    	// S's bottom row (0 0 1) is left implicit, so a02, a12 and a22 appear only as plain terms
    	// of the third column.
    	double mm00 = data.a;  double mm01 = data.b;  double mm02 = data.c;
    	double mm10 = data.d;  double mm11 = data.e;  double mm12 = data.f;
    	
    	m00 = a00*mm00 + a01*mm10;
    	m01 = a00*mm01 + a01*mm11;
    	m02 = a00*mm02 + a01*mm12 + a02;
    	
    	m10 = a10*mm00 + a11*mm10;
    	m11 = a10*mm01 + a11*mm11;
    	m12 = a10*mm02 + a11*mm12 + a12;
    	
    	m20 = a20*mm00 + a21*mm10;
    	m21 = a20*mm01 + a21*mm11;
    	m22 = a20*mm02 + a21*mm12 + a22;
    }
    
    /** Replaces this matrix with matrix * this. */
    public void preMultiply (AffineMatrix matrix)
    {   double a00 = m00;  double a01 = m01;  double a02 = m02;
        double a10 = m10;  double a11 = m11;  double a12 = m12;
        double a20 = m20;  double a21 = m21;  double a22 = m22;

        m00 = matrix.m00*a00 + matrix.m01*a10 + matrix.m02*a20;
        m01 = matrix.m00*a01 + matrix.m01*a11 + matrix.m02*a21;
        m02 = matrix.m00*a02 + matrix.m01*a12 + matrix.m02*a22;

        m10 = matrix.m10*a00 + matrix.m11*a10 + matrix.m12*a20;
        m11 = matrix.m10*a01 + matrix.m11*a11 + matrix.m12*a21;
        m12 = matrix.m10*a02 + matrix.m11*a12 + matrix.m12*a22;
        
        m20 = matrix.m20*a00 + matrix.m21*a10 + matrix.m22*a20;
        m21 = matrix.m20*a01 + matrix.m21*a11 + matrix.m22*a21;
        m22 = matrix.m20*a02 + matrix.m21*a12 + matrix.m22*a22;
    }
    
    
    
    //
    // invert
    //
    
    /** Replaces this matrix with its inverse. If the matrix is not invertible, the matrix is set to all zeros. */
    public boolean invert ()
    {	double I00 =  m11*m22 - m21*m12,  I01 = m20*m12 - m10*m22,  I02 =  m10*m21 - m20*m11;
               
        // I00, I01 and I02 are the cofactors of the first row, so this is the cofactor expansion.
        // Only an exact 0 is rejected, so a nearly singular matrix yields huge entries.
        double det = m00*I00   +  m01*I01   +  m02*I02;

        if (det == 0)
        {   m00 = 0;  m01 = 0;  m02 = 0;
        	m10 = 0;  m11 = 0;  m12 = 0;
        	m20 = 0;  m21 = 0;  m22 = 0;
        	return false;
    	}    
        double d = 1 / det;        
        double a00 = m00;    double a01 = m01;    double a02 = m02;
        double a10 = m10;    double a11 = m11;    double a12 = m12;
        double a20 = m20;    double a21 = m21;    double a22 = m22;
        
        // The inverse is adjugate / det, so the first-row cofactors become the first column.
        m00 = d*I00;                m10 = d*I01;                m20 = d*I02;
        m01 = d * (a21*a02 - a01*a22);  m11 = d * (a00*a22 - a20*a02);  m21 = d * (a20*a01 - a00*a21);
        m02 = d * (a01*a12- a11*a02);  m12 = d * (a10*a02 - a00*a12);  m22 = d * (a00*a11 - a10*a01);
        
        return true;
    }
    
    
    
    //
    // translate
    //
    
    /** Replaces this matrix with this * T, where T translates by (x,y). */
    public void translate (double x, double y)
    {   AffineMatrix m = new AffineMatrix();
        m.m02 = x;  m.m12 = y;
        multiply (m);
    }
    
    /** Sets this matrix to the transformation that maps the unit square to the buffer's quadrilateral. 
        If no such transformation exists, the matrix is set to all zeros. */
    public boolean setFromQuad (DoublePointBuffer points)
    {   double[] a = points.x;
        double[] b = points.y;

        // The corners map from (0,0), (1,0), (1,1) and (0,1). Only the first four points are used.
        // dx1 and dy1 are both 0 exactly for a parallelogram. Example: (0,0), (2,0), (3,1), (1,1)
        // gives m00=2, m01=1, m10=0, m11=1.
        double dx1 = a[0] - a[1] + a[2] - a[3];
        double dy1 = b[0] - b[1] + b[2] - b[3];
        
        if (dx1 == 0 && dy1 == 0)   // this is an affine quad
        {   m00 = a[1] - a[0];
            m10 = b[1] - b[0];
            m20 = 0;
            m01 = a[2] - a[1];
            m11 = b[2] - b[1];
            m21 = 0;
            m02 = a[0];
            m12 = b[0];
            m22 = 1;
            return true;
        }

        double dx2 = a[1] - a[2];
        double dy2 = b[1] - b[2];
        double dx3 = a[3] - a[2];
        double dy3 = b[3] - b[2];
        // This is zero when the edges from corner 2 to corners 1 and 3 are parallel. Then no
        // projective solution exists.
        double det = dx2*dy3 - dx3*dy2;
        if (det == 0) {
                // The source coordinates could possibly form 
                // a straight line.
            m00 = 0;  m01 = 0;  m02 = 0;
            m10 = 0;  m11 = 0;  m12 = 0;
            m20 = 0;  m21 = 0;  m22 = 0;
            return false;
        }

        // gg and hh form the bottom row. They are solved by Cramer's rule from the corner-2 edge
        // vectors.
        double gg  = (dx1*dy3 - dy1*dx3) / det;
        double hh  = (dy1*dx2 - dx1*dy2) / det;
        m00 = a[1] - a[0] + gg * a[1];
        m10 = b[1] - b[0] + gg * b[1];
        m20 = gg;
        m01 = a[3] - a[0] + hh * a[3];
        m11 = b[3] - b[0] + hh * b[3];
        m21 = hh;
        m02 = a[0];
        m12 = b[0];
        m22 = 1;
       
        return true;
    }    
    
    /** Replaces this matrix with the transformation between two quadrilaterals. */
    public boolean setFromQuadPair (DoublePointBuffer from, DoublePointBuffer to)
    {   AffineMatrix t = new AffineMatrix();        // source quadrilateral to unit square

        if (!t.setFromQuad (from))
            return false;

        if (!t.invert())
            return false;

        if (!setFromQuad (to))            // unit square to destination quadrilateral
            return false;

        // this * t applies t first: points go from the source quad to the unit square, then to the
        // destination quad.
        multiply (t);
	    return true;
    }
    
    
    
    
    //
    // static methods
    //
    
    /** Creates a scaling transform with separate scale factors. */
    public static AffineMatrix scale (double x, double y)
    {   AffineMatrix m = new AffineMatrix();
        m.m00 = x;
        m.m11 = y;
        return m;
    }

    
    
    //
    // equals
    //
    
    /** Compares this matrix with another one. */
    public boolean equals (Object object)
    {   if (!(object instanceof AffineMatrix))
            return false;
            
        AffineMatrix m = (AffineMatrix)object;
        
        return (m00 == m.m00)  &&  (m01 == m.m01)  &&  (m02 == m.m02) 
           &&  (m10 == m.m10)  &&  (m11 == m.m11)  &&  (m12 == m.m12)
           &&  (m20 == m.m20)  &&  (m21 == m.m21)  &&  (m22 == m.m22);
    }
    
    
    
    //
    // toString
    //
    
    /** Returns a string representing the contents. Use this for diagnostics only. */
    public String toString ()
    {    return "[" +m00+ ", " +m01+ ", " +m02+ ",\n "+m10+ ", " +m11+ ", " +m12+ ",\n " +m20+ ", " +m21+ ", " +m22+ "]";
    }

};
