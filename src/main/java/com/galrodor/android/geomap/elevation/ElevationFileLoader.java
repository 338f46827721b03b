package com.galrodor.android.geomap.elevation;

import com.galrodor.map.geomap.elevation.ElevationLayer;
import com.galrodor.map.geomap.elevation.HeightDecoder;
import com.galrodor.map.geomap.hashtable.LongHashtable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;

/**
 * Höhenmodell aus einer Kacheldatei (Schlüssel {@code file}, absoluter Pfad).
 * <p>
 * Dateiaufbau, alle Zahlen big-endian wie bei {@link java.io.DataOutput}:
 * <pre>
 * int     magic      0x454C4556 ("ELEV")
 * int     version    1
 * double  x, y, dx, dy          Grenzen (bounds) in den Koordinaten von heightAt
 * int     minLevel, maxLevel
 * int     tileWidth, tileHeight Höhenwerte je Kachel
 * int     gridLeft, gridRight   Kachelspalten und -zeilen auf Stufe 0
 * int     tileCount
 * tileCount mal:
 *   long  key                   Kachelschlüssel wie TileCache.tileKey(level, x, y)
 *   int   length
 *   byte[length]                Kachel im Format von HeightDecoder: tileWidth*tileHeight
 *                               Höhen in Metern, zeilenweise, Zeile 0 am Rand y+dy,
 *                               Spalte 0 am Rand x; negativ = keine Daten
 * </pre>
 * Eine Kachel, die nicht in der Datei steht, gibt null. Eine falsche Kennung oder Version
 * oder eine abgeschnittene Datei lässt configure scheitern. Die Datei bleibt offen; loadTile ist
 * synchronisiert, weil Aufrufer- und Ladethread Kacheln lesen.
 */
public class ElevationFileLoader extends ElevationLayer {

    static final int MAGIC = 0x454C4556;

    static final int VERSION = 1;

    protected RandomAccessFile file = null;

    /** Dateiposition des Längenfelds je Kachelschlüssel */
    protected LongHashtable offsets = new LongHashtable();

    @SneakyThrows
    @Override
    protected synchronized void configure(SdfNode config, ResourceSource rs) {
        RandomAccessFile in = new RandomAccessFile(config.getString("file"), "r");
        try {
            if(in.readInt() != MAGIC || in.readInt() != VERSION)
                throw new IOException("not an elevation file: " + config.getString("file"));
            bounds.x = in.readDouble();
            bounds.y = in.readDouble();
            bounds.dx = in.readDouble();
            bounds.dy = in.readDouble();
            minLevel = in.readInt();
            maxLevel = in.readInt();
            tileWidth = in.readInt();
            tileHeight = in.readInt();
            gridLeft = in.readInt();
            gridRight = in.readInt();
            int count = in.readInt();
            for(int i = 0; i < count; i++) {
                long key = in.readLong();
                offsets.put(key, Long.valueOf(in.getFilePointer()));
                int length = in.readInt();
                if(in.skipBytes(length) != length)
                    throw new EOFException("tile " + key + " is cut off");
            }
        }
        catch(IOException ex) {
            in.close();
            throw ex;
        }
        file = in;
    }

    @SneakyThrows
    @Override
    protected synchronized short[] loadTile(long key) {
        Long pos = (Long)offsets.get(key);
        if(pos == null)
            return null;
        file.seek(pos.longValue());
        byte[] data = new byte[file.readInt()];
        file.readFully(data);
        short[] heights = new short[tileWidth * tileHeight];
        HeightDecoder.decode(data, heights);
        return heights;
    }
}
