/*
 * Holds the outline data for one vector clock font as three coordinate tables, each indexed by
 * digit 0 to 9. Each digit has five points in the first table and four entries in each of the two
 * control tables. Creating an instance runs init, which scans only the point table to set the
 * inherited bounds.
 */
package com.peldatia.locker.widget.clock;

public class VectorDigitClockFutura extends VectorDigitFont {
	/**
	 * Points lie between 43 and 158 on x and between 18 and 181 on y. Digit 1 repeats its end
	 * point to fill its five slots, and digit 8 goes middle, top, middle, bottom, middle, all on
	 * x=101.
	 */
	private final float[][][] mPoints = {{//0
		{44.500000f,100.000000f},{100.000000f,18.000000f},{156.000000f,100.000000f},{100.000000f,180.000000f},{44.500000f, 100.000000f},//drawing outer ellipse
		},{//1
		{77.000000f,20.500000f},{104.500000f ,20.500000f},{104.500000f,181.000000f},{104.500000f,181.000000f},{104.500000f,181.000000f}
		},{//2
		{56.0f,60.0f},{144.500000f ,61.000000f},{108.0f,122.0f},{57.0f,177.0f},{147.0f,177.0f}
		},{//3
		{63.25f,54.0f},{99.500000f ,18.0f},{99.5f,96.0f},{100.0f,180.0f},{56.5f,143.0f}
		},{//4
		{155.0f,146.0f},{43.0f ,146.0f},{129.0f,25.0f},{129.0f,146.0f},{129.0f,179.0f}
		},{//5
		{146.0f,20.0f},{91.0f ,20.0f},{72.0f,78.0f},{145.0f,129.0f},{45.0f,154.0f}
		},{//6
		{110.0f,20.0f},{110.000000f ,20.0f},{46.0f,126.0f},{153.0f,126.0f},{53.5f,100.0f}
		},{//7
		{47.0f,21.0f},{158.0f ,21.0f},{120.67f,73.34f},{83.34f,126.67f},{46.0f,181.0f}
		},{//8
		{101.0f,96.0f},{101.0f ,19.0f},{101.0f,96.0f},{101.0f,179.0f},{101.0f,96.0f}
		},{//9
		{146.5f,100.f},{47.000000f ,74.0f},{154.0f,74.0f},{90.0f,180.0f},{90.00f,180.0f}
		},
	};
	/**
	 * Control coordinates can fall outside the point bounds, such as y=208 in digit 6 here and
	 * y=-8 in digit 9 of the second table, because init never scans them.
	 */
	private final float[][][] mControlPoint1={{//0
		{44.500000f,60.000000f},{133.000000f,18.000000f},{156.000000f,140.000000f},{67.000000f,180.000000f},//drawing outer ellipse
	},{//1
		{77.000000f ,20.500000f},{104.500000f,20.500000f},{104.500000f,181.000000f},{104.500000f,181.000000f},
	},{//2
		{59.0f,2.0f},{144.5f ,78.0f},{94.0f,138.0f},{57.0f,177.0f}
	},{//3
		{63.0f,27.0f},{156.0f ,18.0f},{158.0f,96.0f},{54.0f,180.0f}
	},{//4
		{155.0f,146.0f},{43.0f ,146.0f},{129.0f,25.0f},{129.0f,146.0f}
	},{//5
		{91.0f,20.f},{72.0f ,78.0f},{97.0f,66.0f},{140.0f,183.0f}
	},{//6
		{110.0f,20.0f},{71.000000f ,79.0f},{52.0f,208.0f},{146.0f,66.0f}
	},{//7
		{47.0f,21.0f},{158.0f ,21.0f},{120.67f,73.34f},{83.34f,126.67f}
	},{//8
		{44.0f,95.0f},{154.0f ,19.0f},{44.0f,96.0f},{154.0f,179.0f}
	},{//9
		{124.0f,136.0f},{42.0f ,8.0f},{152.0f,108.0f},{90.0f,180.0f}
	},
	};
	private final float[][][] mControlPoint2={{//0
		{67.000000f,18.000000f},{156.000000f,60.000000f},{133.000000f,180.000000f},{44.500000f,140.000000f},//drawing outer ellipse
	},{//1
		{104.500000f,20.500000f},{104.500000f,181.000000f},{104.500000f,181.000000f},{104.500000f,181.000000f},
	},{//2
		{143.0f,4.0f},{130.0f ,98.0f},{74.0f,155.0f},{147.0f,177.0f}
	},{//3
		{86.0f,18.0f},{146.0f ,96.0f},{150.0f,180.0f},{56.0f,150.0f}
	},{//4
		{43.0f,146.0f},{129.0f ,25.0f},{129.0f,146.0f},{129.0f,179.0f}
	},{//5
		{91.000000f,20.000000f},{72.0f ,78.0f},{145.0f,85.0f},{68.0f,198.0f}
	},{//6
		{110.000000f,20.000000f},{48.000000f ,92.000000f},{158.000000f,192.000000f},{76.000000f,64.000000f}
	},{//7
		{158.0f,21.0f},{120.67f ,73.34f},{83.34f,126.67f},{46.0f,181.0f}
	},{//8
		{44.000000f,19.000000f},{154.000000f ,96.0f},{36.0f,179.000000f},{154.000000f,96.000000f}
	},{//9
		{54.0f,134.0f},{148.0f ,-8.0f},{129.0f,121.0f},{90.0f,180.0f}
	},
	};


	public VectorDigitClockFutura () {
		// init has to run in this constructor body because these array fields are assigned only
		// after the superclass constructor returns; for these tables it yields minX 43, maxX 158,
		// minY 18 and maxY 181.
		init();
	}

	/**
	 * This getter and the two control getters return the arrays themselves, so a caller's changes
	 * alter this font and leave the bounds from init out of date.
	 */
	@Override
	public float[][][] getMpoints() {
		return mPoints;
	}

	@Override
	public float[][][] getMControlPoint1() {
		return mControlPoint1;
	}

	@Override
	public float[][][] getMControlPoint2() {
		return mControlPoint2;
	}

}
