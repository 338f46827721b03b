package com.galrodor.map.geomap.geo;

/**
 * Objet générique pour les géométries : permet de stocker un ensemble de
 * points, et de gérer leur ajout de façon dynamique, en accroissant leur
 * tableau si nécessaire.
 */
public class DoublePointBuffer
{
	/** Coordonnées des points */
	public double[] x = null;
	public double[] y = null;
	/** Nombre de sommets (coordonnées) */
	public int size = 0;
	
	/**
	 * Création d'un buffer de points vide
	 */
	public DoublePointBuffer()
	{
	}
	
	/**
	 * @param size Taille initiale de tous les tableaux d'un buffer de points
	 */
	public DoublePointBuffer(int size)
	{
		setCapacity(size);
	}
	
	/**
	 * @param size Taille initiale de tous les tableaux d'un buffer de points
	 * @param flag non utilisé
	 */
	public DoublePointBuffer(int size, boolean flag)
	{
		// flag is ignored; this behaves like the one-argument constructor.
		setCapacity(size);
	}
	
	/**
	 * constructeur par copie
	 *
	 * @param src the source point buffer
	 */
	public DoublePointBuffer(DoublePointBuffer src)
	{
		// An empty source leaves x and y null.
		if (src.size > 0)
		{
			setCapacity(src.size);
			size = src.size;
			System.arraycopy(src.x,0,x,0,size);
			System.arraycopy(src.y,0,y,0,size);
		}
	}
	
	/**
	 * Remplacement des données de cet objet par copie de celles d'un autre objet
	 * @param src Le buffer de point source
	 */
	public void copyFrom(DoublePointBuffer src)
	{
		copyFrom(src, 0, src.size);
	}
	
	/**
	 * Remplacement des données de cet objet par une sous partie des données
	 * d'un autre objet
	 *
	 * @param src Le buffer de point source
	 * @param offset premier point dans le buffer source que l'on copie
	 * @param size  nombre de points à copier
	 */
	public void copyFrom(DoublePointBuffer src, int offset, int size)
	{
		// offset+size must fit within src.
		setSize(size);
		if (size > 0) {
			System.arraycopy(src.x, offset, x, 0, size);
			System.arraycopy(src.y, offset, y, 0, size);
		}
	}
	
	/**
	 * Ajout des données d'une autre géométrie à celle-ci
	 * @param src Buffer points à ajouter
	 */
	protected void append(DoublePointBuffer src)
	{		
		if (src.size == 0)
			return;
		ensureCapacity(size+src.size);
		System.arraycopy(src.x,0,x,size,src.size);
		System.arraycopy(src.y,0,y,size,src.size);
		size += src.size;
	}
	
	/** @return Le nombre de points que contient cet objet */
	public final int getSize()
	{
		return size;
	}
	
	/** @return Vrai si cet objet ne contient aucun point */
	public final boolean isEmpty()
	{
		return (size == 0);
	}
	
	/**
	 * Définit le nombre de points contenus dans l'objet
	 * @param size Le nombre de points à donner
	 */
	public final void setSize(int size)
	{
		// The arrays only ever grow here. Points between the old and new size keep whatever values
		// the arrays already held.
		if (x == null || size > x.length)
			ensureCapacity(size);
		this.size = size;
	}
	
	/** Remet le nombre de points de l'objet à zéro */
	public void clear()
	{
		size = 0;
	}
	
	/**
	 * Ajoute un point en fin du buffer
	 * @param px X du point à ajouter
	 * @param py Y du point à ajouter
	 */
	public final int addPoint(double px, double py)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);
		x[size] = px;
		y[size] = py;
		return size++;
	}
	
	/**
	 * Insertion de point dans une géométrie à une position donnée
	 * @param index Emplacement d'insertion du point dans le buffer de sommets
	 * @param px X du point à insérer
	 * @param py Y du point à insérer
	 */
	public final int insertPoint(int index, double px, double py)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);
		if (index < size)
		{
			System.arraycopy(x,index,x,index+1,size-index);
			System.arraycopy(y,index,y,index+1,size-index);
		}
		x[index] = px;
		y[index] = py;
		return size++;
	}
	
	/**
	 * @param size Taille à donner à tous les tableaux des coordonnées
	 */
	public void setCapacity(int size)
	{
		// If the length is already the same, nothing is reallocated.
		if (x != null && size == x.length)
			return;
		double[] nx = new double[size];
		double[] ny = new double[size];
		// Shrinking below size drops the points past the new capacity.
		if (this.size > size)
			this.size = size;
		if (x != null && this.size > 0)
		{
			System.arraycopy(x,0,nx,0,this.size);
			System.arraycopy(y,0,ny,0,this.size);
		}
		x = nx;
		y = ny;
	}
	
	/**
	 * Libération de la mémoire non nécessaire aux données courantes
	 */
	public void trim()
	{
		setCapacity(size);
	}
	
	/**
	 * @param mini Capacité des tableaux des coordonnées à prévoir
	 */
	public final void ensureCapacity(int mini)
	{
		if (x == null || x.length < mini)
		{
			// taille du tableau ne sera jamais plus petite que l'existant
			int tmpSize = 2;
			// Growth starts from at least 2, because 1>>1 is 0 and would never grow. For example,
			// with x null and points added one at a time, the capacity goes 2, 3, 4, 6, 9.
			if (x != null && x.length >= tmpSize)
				tmpSize = x.length;
			while (tmpSize < mini)
				tmpSize += tmpSize>>1;
			setCapacity(tmpSize);
		}
	}
	
	/**
	 * Ajoute un dernier sommet à la géométrie si le premier et le dernier
	 * sommet diffèrent
	 */
	public void close()
	{
		if (size < 2)
			return;
		// The comparison is exact, so nearly equal endpoints still get a closing point.
		if (x[0] != x[size-1] || y[0] != y[size-1])
			addPoint(x[0],y[0]);
	}
	
	/**
	 * Suppression du point d'indice donné d'une géométrie
	 */
	public void removePoint(int index)
	{
		remove(index,1);
	}
	
	/** Incrémentation du rectangle d'encombrement d'un rectangle "box" */
	public final void addToBoundingBox(BoundingBox box)
	{
		if (size == 0)
			return;
		double b1 = Double.MAX_VALUE, b2 = Double.MAX_VALUE;
		double b3 = -Double.MAX_VALUE, b4 = -Double.MAX_VALUE;
		double[] readX = this.x, readY = this.y;
		for (int i = 0; i < size; i++)
		{
			double px = readX[i];
			double py = readY[i];
			if (px < b1)
				b1 = px;
			if (py < b2)
				b2 = py;
			if (px > b3)
				b3 = px;
			if (py > b4)
				b4 = py;
		}
		// A negative dx marks an empty box, which is replaced by the points' extent rather than
		// merged with it.
		if (box.dx >= 0.0)
		{
			double px = box.x+box.dx;
			double py = box.y+box.dy;
			if (box.x < b1)
				b1 = box.x;
			if (box.y < b2)
				b2 = box.y;
			if (px > b3)
				b3 = px;
			if (py > b4)
				b4 = py;
		}
		// For example, points (1,2) and (3,5) added into an empty box give x 1, y 2, dx 2, dy 3.
		box.x = b1;
		box.y = b2;
		box.dx = b3-b1;
		box.dy = b4-b2;
	}
	
	/**
	 * Suppression de 'count' points à partir de 'index' dans une géométrie
	 * @param index Premier point a effacer
	 * @param count Nombre de points à effacer
	 */
	public void remove(int index, int count)
	{
		if (count < 1 || index >= size)
			return;
		// A range that reaches the end just truncates.
		if (index+count >= size)
			size = index;
		else
		{
			System.arraycopy(x,index+count,x,index,size-(index+count));
			System.arraycopy(y,index+count,y,index,size-(index+count));
			size -= count;
		}
	}
	
	/** Échange des données de cet objet par celle d'un autre objet
	 * @param buf Le buffer de point source
	 */
	public final void swap(DoublePointBuffer buf)
	{
		// This swaps references, so no point data is copied.
		double[] tx = buf.x;
		double[] ty = buf.y;
		int s = buf.size;
		buf.x = this.x;
		buf.y = this.y;
		buf.size = this.size;
		this.x = tx;
		this.y = ty;
		this.size = s;
	}
	
	/**
	 * Libération de la mémoire du buffer. L'objet courant ne contient plus
	 * de référence à aucun point.
	 */
	public void release()
	{
		size = 0;
		x = null;
		y = null;
	}
	
	/** Affichage du buffer sous la forme d'une chaine de caractères */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (int i = 0; i < size; i++)
		{
			if (i > 0)
				buf.append(",");
			buf.append("(");
			buf.append(x[i]);
			buf.append(",");
			buf.append(y[i]);
			buf.append(")");
		}
		buf.append("]");
		return buf.toString();
	}
}
