/*
 * Decodes shoreline cells through WVSrtv.wvsrtv, which returns the cell's segment count, fills
 * segray with the point count of each segment, and fills latray and lonray with all the points in
 * segment order. One reader and one set of arrays serve every call in a test, and each test gets
 * its own file handle.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Decodes cells of the bundled wvs1.dat and compares them with known values of those cells.
 */
public class WVSrtvTest {
	private static final float TOL = 1e-4f;
	private static final String NAME = "wvs43.dat";

	private RandomAccessFile file;
	private final WVSrtv wvs = new WVSrtv();
	private final Refs.refAFloat latray = new Refs.refAFloat();
	private final Refs.refAFloat lonray = new Refs.refAFloat();
	private final Refs.refAInt segray = new Refs.refAInt();

	@Before
	public void open() throws Exception {
		file = new RandomAccessFile("src/main/res/raw/shoreline.dat", "r");
	}

	@After
	public void close() throws Exception {
		file.close();
	}

	/**
	 * Returns the number of segments in the cell at whole-degree lat and lon, and leaves their
	 * data in the three arrays.
	 */
	private int cell(int lat, int lon) {
		return wvs.wvsrtv(file, NAME, lat, lon, latray, lonray, segray);
	}

	private void assertPoint(float lat, float lon, int i) {
		assertEquals(lat, latray.value[i], TOL);
		assertEquals(lon, lonray.value[i], TOL);
	}

	@Test
	public void coastalCellDecodesSegmentsAndPoints() {
		assertEquals(21, cell(50, -2));
		// The counts add up to 320 (2+2+2+2+4+2+152+...+3), so point indices run from 0 to 319;
		// only the first 21 entries are compared.
		assertArrayEquals(new int[] {2, 2, 2, 2, 4, 2, 152, 21, 3, 4, 4, 4, 73, 3, 4, 3, 6, 3, 20, 3, 3},
				Arrays.copyOf(segray.value, 21));
		assertPoint(50.708611f, -2.000000f, 0);
		assertPoint(50.714444f, -2.038611f, 1);
		// Index 2 is the first point of the second segment, since the first segment holds two
		// points.
		assertPoint(50.589444f, -2.000000f, 2);
		assertPoint(50.834167f, -1.022500f, 319);
	}

	@Test
	public void cellsWithoutCoastReturnZero() {
		assertEquals(0, cell(30, -40));		// ocean, bitmap bit clear
		assertEquals(0, cell(-79, 177));	// bit set, empty home record
		assertEquals(0, cell(90, 19));		// outside the file; row 180 would read past the bitmap
	}

	@Test
	public void longitudeWrapsAndKeepsTheCallersFrame() {
		assertEquals(21, cell(50, -2));
		// Copies are kept because the next call refills the same arrays.
		float[] lat = latray.value.clone(), lon = lonray.value.clone();
		int[] seg = Arrays.copyOf(segray.value, 21);
		assertEquals(21, cell(50, 358));
		assertArrayEquals(seg, Arrays.copyOf(segray.value, 21));
		// 358 is -2 plus 360, so the same segments come back with each longitude raised by 360, in
		// the caller's frame.
		for (int i = 0; i < 320; ++i)
			assertPoint(lat[i], lon[i] + 360, i);
		assertEquals(21, cell(50, -362));
		for (int i = 0; i < 320; ++i)
			assertPoint(lat[i], lon[i], i);
	}

	@Test
	public void chainCrossingPhysicalRecordKeepsReading() {
		assertEquals(9, cell(54, 9));
		assertArrayEquals(new int[] {2, 2, 6, 49, 10, 46, 60, 9, 4}, Arrays.copyOf(segray.value, 9));
		assertPoint(54.466111f, 9.000000f, 0);
		assertPoint(54.456944f, 8.951389f, 1);
		assertPoint(54.504444f, 9.000000f, 2);
	}

	@Test
	public void cleanFreesArraysAndNextCallStartsAfresh() {
		assertEquals(21, cell(50, -2));
		// A null file with the name "clean" sets all three arrays to null and returns 0, so the
		// next call has to allocate them again.
		assertEquals(0, wvs.wvsrtv(null, "clean", 0, 0, latray, lonray, segray));
		assertNull(latray.value);
		assertNull(lonray.value);
		assertNull(segray.value);
		assertEquals(3, cell(50, 1));
		assertArrayEquals(new int[] {93, 3, 3}, Arrays.copyOf(segray.value, 3));
		assertPoint(50.000000f, 1.254167f, 0);
	}
}
