package com.EVTARO.android.Tide;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the coastline of one 1-degree cell from a compressed World Vector Shoreline file.
 * The header of the last file name is kept between calls; the file itself belongs to the caller.
 */
public class WVSrtv {
	private static final int PHYS_REC = 3072;

	private String fileName = null;
	private int recLen, units, south, north, west, east, width, firstData, perPhys;

	private byte[] rec = null;
	private byte[] stream = new byte[0];
	private float[] lats = new float[0];
	private float[] lons = new float[0];
	private int[] segs = new int[0];
	private int npts, nseg;

	/**
	 * Returns the number of segments of the cell at lat, lon (its south-west corner). segray gets the
	 * point count of each segment, latray and lonray the points of all segments in order, in degrees;
	 * the arrays may be longer than the data. Longitudes come back +360 when lon is above 180.
	 * Cells without coastline, or outside the file, return 0. The file name "clean" frees the
	 * arrays and forgets the header.
	 */
	public int wvsrtv(RandomAccessFile file, String fileName, int lat, int lon, Refs.refAFloat latray, Refs.refAFloat lonray, Refs.refAInt segray) {
		if (fileName.equals("clean")) {
			this.fileName = null;
			rec = null;
			stream = new byte[0];
			lats = new float[0];
			lons = new float[0];
			segs = new int[0];
			latray.value = null;
			lonray.value = null;
			segray.value = null;
			return 0;
		}
		if (file == null) return 0;
		try {
			if (!fileName.equals(this.fileName)) {
				readHeader(file);
				this.fileName = fileName;
			}
			int row = lat + 90;
			if (row < south || row >= north) return 0;
			int col = Math.floorMod(lon + 180, 360);
			int shifted = col < west ? col + 360 : col;
			if (shifted < west || shifted >= east) return 0;
			int cell = (row - south) * width + (shifted - west);
			file.seek(recLen + cell / 8);
			if ((file.readUnsignedByte() & (0x80 >> (cell % 8))) == 0) return 0;
			int len = readChain(file, cell + 1 + firstData);
			decode(len, row, col, lon > 180 ? 180 : -180);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		latray.value = lats;
		lonray.value = lons;
		segray.value = segs;
		return nseg;
	}

	private void readHeader(RandomAccessFile file) throws IOException {
		byte[] h = new byte[14];
		file.seek(0);
		file.readFully(h);
		recLen = h[3] & 0xFF;
		units = 3600 * (h[5] & 0xFF);
		south = u16(h, 6);
		north = u16(h, 8);
		west = u16(h, 10);
		east = u16(h, 12);
		if (east < west) east += 360;
		if (south == 0 && north == 0 && west == 0 && east == 0) {
			north = 180;
			east = 360;
		}
		width = east - west;
		firstData = ((north - south) * width - 1) / (8 * recLen) + 2;
		perPhys = PHYS_REC / recLen;
		rec = new byte[recLen];
	}

	/**
	 * Joins the used data areas of the chain that starts at logical record n into stream and
	 * returns its length in bytes.
	 */
	private int readChain(RandomAccessFile file, int n) throws IOException {
		int area = recLen - 4;
		int len = 0;
		while (true) {
			file.seek((long)((n - 1) / perPhys) * PHYS_REC + (long)((n - 1) % perPhys) * recLen);
			file.readFully(rec);
			int mark = rec[area] & 0xFF;
			int used = mark == 0 ? area : mark - 1;
			if (len + used > stream.length) {
				byte[] grown = new byte[2 * (len + used)];
				System.arraycopy(stream, 0, grown, 0, len);
				stream = grown;
			}
			System.arraycopy(rec, 0, stream, len, used);
			len += used;
			if (mark != 0) return len;
			n = ((rec[area + 1] & 0xFF) << 16) | u16(rec, area + 2);
		}
	}

	/**
	 * Turns the stream into segments. Positions are whole units counted from (-90, lonBase) so the
	 * sums stay exact; segments of a single point are dropped.
	 */
	private void decode(int len, int row, int col, int lonBase) {
		npts = 0;
		nseg = 0;
		int start = 0;
		int latU = 0, lonU = 0;
		int pos = 0;
		while (pos + 6 <= len) {
			int h0 = stream[pos] & 0xFF;
			int h1 = stream[pos + 1] & 0xFF;
			int a = u16(stream, pos + 2);
			int b = u16(stream, pos + 4);
			pos += 6;
			int count = (h0 & 0x7F) * 4 + (h1 >> 6) + 1;
			if ((h0 & 0x80) == 0) {
				endSegment(start);
				start = npts;
				latU = row * units + a;
				lonU = col * units + b;
			} else {
				latU += ((h1 >> 3) & 7) * 65536 + a - 262144;
				lonU += (h1 & 7) * 65536 + b - 262144;
			}
			addPoint(latU, lonU, lonBase);
			for (int i = 1; i < count && pos + 2 <= len; ++i, pos += 2) {
				latU += (stream[pos] & 0xFF) - 128;
				lonU += (stream[pos + 1] & 0xFF) - 128;
				addPoint(latU, lonU, lonBase);
			}
		}
		endSegment(start);
	}

	private void endSegment(int start) {
		int count = npts - start;
		if (count < 2) {
			npts = start;
			return;
		}
		if (nseg == segs.length) {
			int[] grown = new int[2 * nseg + 16];
			System.arraycopy(segs, 0, grown, 0, nseg);
			segs = grown;
		}
		segs[nseg++] = count;
	}

	private void addPoint(int latU, int lonU, int lonBase) {
		if (npts == lats.length) {
			float[] grown = new float[2 * npts + 256];
			System.arraycopy(lats, 0, grown, 0, npts);
			lats = grown;
			grown = new float[2 * npts + 256];
			System.arraycopy(lons, 0, grown, 0, npts);
			lons = grown;
		}
		lats[npts] = (float)((double)latU / units - 90);
		lons[npts] = (float)((double)lonU / units + lonBase);
		++npts;
	}

	private static int u16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}
}
