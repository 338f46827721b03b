package com.galrodor.android.geomap.render;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.render.TextFont;

/**
 * RenderEngine, die mit dem Canvas eines Android-Views zeichnet. Die Zeicheneinheiten sind dp,
 * das Canvas wird dafür mit der Pixeldichte skaliert.
 */
public class RenderEngineCanvas2D extends Painter {
	/** Das Canvas des laufenden onDraw, sonst null */
	protected Canvas canvas = null;

	/** Save-Zähler vor der Skalierung mit der Pixeldichte */
	protected int densitySave = 0;

	/** Save-Zähler vor der Transformation */
	protected int transformSave = 0;

	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint rasterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected Path areas = new Path();
	protected Path lines = new Path();
	protected Matrix matrix = new Matrix();
	protected float[] values = new float[9];
	protected RectF rect = new RectF();

	public RenderEngineCanvas2D() {
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		setFont(font);
	}

	/**
	 * Stellt das Canvas für ein onDraw ein; null gibt es danach wieder frei.
	 * 
	 * @param c Canvas des Views oder null
	 * @param w Breite in Pixeln
	 * @param h Höhe in Pixeln
	 * @param density Faktor zum Umrechnen von dp- in px-Einheiten
	 */
	public void setCanvas(Canvas c, double w, double h, double density) {
		// The previous canvas gets back the state it had before setCanvas.
		if (canvas != null) canvas.restoreToCount(densitySave);
		canvas = c;
		if (c == null) return;

		densitySave = c.save();
		c.scale((float) density, (float) density);
		transformSave = c.save();
		setBounds(0.0, 0.0, w / density, h / density);
		applyTransform();
	}

	@Override
	public void setTransform(AffineMatrix transform0) {
		super.setTransform(transform0);
		applyTransform();
	}

	/** Setzt die Transformation auf das Canvas; außerhalb von onDraw gibt es keins */
	protected void applyTransform() {
		if (canvas == null) return;
		canvas.restoreToCount(transformSave);
		transformSave = canvas.save();
		if (transform == null) return;

		// Both are row-major 3x3 matrices with the perspective row last.
		values[0] = (float) transform.m00; values[1] = (float) transform.m01; values[2] = (float) transform.m02;
		values[3] = (float) transform.m10; values[4] = (float) transform.m11; values[5] = (float) transform.m12;
		values[6] = (float) transform.m20; values[7] = (float) transform.m21; values[8] = (float) transform.m22;
		matrix.setValues(values);
		canvas.concat(matrix);
	}

	@Override
	public void setFont(TextFont font0) {
		super.setFont(font0);
		// Style bits 1 bold and 2 italic are the same as Typeface's.
		paint.setTypeface(Typeface.create(font0.getName(), font0.getStyle() & 3));
		paint.setTextSize(font0.getSize());
	}

	/** Die aktuelle Farbe als 0xAARRGGBB; keine Farbe zeichnet nichts */
	protected int argb() {
		return (color != null) ? color.toBgra() : 0;
	}

	protected Paint fill() {
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
		paint.setColor(argb());
		return paint;
	}

	/** Strichstil mit der gegebenen Breite, in Modus 1 gestrichelt mit der Länge maxLength */
	protected Paint stroke(double width) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((float) width);
		paint.setPathEffect((mode == 1) ? new DashPathEffect(new float[] {(float) maxLength, (float) maxLength}, 0) : null);
		paint.setColor(argb());
		return paint;
	}

	/** Der Halo eines Textes: die Glyphen mit einem Rand der Breite offset */
	protected Paint halo() {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth((float) offset);
		paint.setPathEffect(null);
		paint.setColor(argb());
		return paint;
	}

	@Override
	public double getAscent() {
		return -paint.ascent();
	}

	@Override
	public double getDescent() {
		return paint.descent();
	}

	@Override
	public double charWidth(char c) {
		return paint.measureText(String.valueOf(c));
	}

	@Override
	public double stringWidth(String s) {
		return paint.measureText(s);
	}

	/** Füllt die ganze Fläche mit der aktuellen Farbe */
	@Override
	public void finish() {
		// drawColor covers the whole clip whatever the transform is.
		canvas.drawColor(argb());
	}

	@Override
	public void drawRect(double x, double y, double width, double height) {
		canvas.drawRect((float) x, (float) y, (float) (x + width), (float) (y + height), stroke(scale));
	}

	/** Umriss eines Rechtecks */
	@Override
	public void fillRect(double x, double y, double width, double height) {
		canvas.drawRect((float) x, (float) y, (float) (x + width), (float) (y + height), stroke(scale));
	}

	/** Gefülltes Rechteck */
	@Override
	public void drawOval(double x, double y, double width, double height) {
		canvas.drawRect((float) x, (float) y, (float) (x + width), (float) (y + height), fill());
	}

	@Override
	public void fillOval(double x, double y, double width, double height) {
		rect.set((float) x, (float) y, (float) (x + width), (float) (y + height));
		canvas.drawOval(rect, fill());
	}

	@Override
	public void drawLine(double ax, double ay, double bx, double by) {
		canvas.drawLine((float) ax, (float) ay, (float) bx, (float) by, stroke(scale));
	}

	/** Umriss eines Rechtecks mit den Eckradien start und extent */
	@Override
	public void drawArc(double x, double y, double width, double height, double start, double extent) {
		rect.set((float) x, (float) y, (float) (x + width), (float) (y + height));
		canvas.drawRoundRect(rect, (float) start, (float) extent, stroke(scale));
	}

	/** Gefülltes Rechteck mit den Eckradien start und extent */
	@Override
	public void fillArc(double x, double y, double width, double height, double start, double extent) {
		rect.set((float) x, (float) y, (float) (x + width), (float) (y + height));
		canvas.drawRoundRect(rect, (float) start, (float) extent, fill());
	}

	/** Text ab dem Anfang der Grundlinie */
	@Override
	public void drawText(String s, double x, double y) {
		canvas.drawText(s, (float) x, (float) y, fill());
	}

	/** Halo unter einem Text, der danach mit drawText gezeichnet wird */
	@Override
	public void fillText(String s, double x, double y) {
		canvas.drawText(s, (float) x, (float) y, halo());
	}

	/** Eine Glyphe ab (x,y), um w im Bogenmaß gedreht */
	@Override
	public void drawTextBox(String s, double x, double y, double w) {
		drawRotated(s, x, y, w, fill());
	}

	@Override
	public void fillTextBox(String s, double x, double y, double w) {
		drawRotated(s, x, y, w, halo());
	}

	protected void drawRotated(String s, double x, double y, double angle, Paint p) {
		canvas.save();
		canvas.translate((float) x, (float) y);
		canvas.rotate((float) Math.toDegrees(angle));
		canvas.drawText(s, 0f, 0f, p);
		canvas.restore();
	}

	/**
	 * Flächen werden gefüllt, Linien mit der Breite scale und zusätzlich offset auf jeder Seite
	 * gezeichnet.
	 */
	@Override
	public void drawGeometry(DoubleGeometry g) {
		areas.reset();
		lines.reset();
		for (int i = 0; i < g.size;) {
			byte type = g.types[i];
			// An area starts with type 3 and takes the following parts (type 4) as further rings;
			// each area is filled on its own, so the fill rule acts within one area only.
			if (type == DoubleGeometry.TYPE_AREA && !areas.isEmpty()) {
				fillAreas();
				areas.reset();
			}
			if (type == DoubleGeometry.TYPE_AREA || type == DoubleGeometry.TYPE_AREA_PART) {
				i = addPrimitive(g, i, areas);
				areas.close();
			} else i = addPrimitive(g, i, lines);
		}
		if (!areas.isEmpty()) fillAreas();
		if (!lines.isEmpty()) canvas.drawPath(lines, stroke(scale + 2 * offset));
	}

	protected void fillAreas() {
		areas.setFillType((layer == 1) ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
		canvas.drawPath(areas, fill());
	}

	/** Umriss der Geometrie mit der Breite scale, Flächenringe geschlossen */
	@Override
	public void fillGeometry(DoubleGeometry g) {
		lines.reset();
		for (int i = 0; i < g.size;) {
			byte type = g.types[i];
			i = addPrimitive(g, i, lines);
			if (type == DoubleGeometry.TYPE_AREA || type == DoubleGeometry.TYPE_AREA_PART) lines.close();
		}
		canvas.drawPath(lines, stroke(scale));
	}

	/**
	 * Hängt die Primitive ab Index i an den Pfad an.
	 * 
	 * @return Index der nächsten Primitive
	 */
	protected int addPrimitive(DoubleGeometry g, int i, Path p) {
		p.moveTo((float) g.x[i], (float) g.y[i]);
		int n = g.nextPrimitive(i + 1);
		for (int k = i + 1; k < n; k++) {
			// Control points (type 6) come before their end point: one for a quadratic curve, two
			// for a cubic one.
			if (g.types[k] != DoubleGeometry.TYPE_REF_COORD)
				p.lineTo((float) g.x[k], (float) g.y[k]);
			else if (k + 2 < n && g.types[k + 1] == DoubleGeometry.TYPE_REF_COORD) {
				p.cubicTo((float) g.x[k], (float) g.y[k], (float) g.x[k + 1], (float) g.y[k + 1],
						(float) g.x[k + 2], (float) g.y[k + 2]);
				k += 2;
			} else if (k + 1 < n) {
				p.quadTo((float) g.x[k], (float) g.y[k], (float) g.x[k + 1], (float) g.y[k + 1]);
				k++;
			}
		}
		return n;
	}

	/** Bild mit der linken oberen Ecke bei (x,y), ein Pixel des Bildes je Zeicheneinheit */
	@Override
	public void drawRaster(Raster r, double x, double y) {
		rect.set((float) x, (float) y, (float) (x + r.getWidth()), (float) (y + r.getHeight()));
		canvas.drawBitmap(((BitmapImageSource) r).bitmap, null, rect, rasterPaint);
	}
}
