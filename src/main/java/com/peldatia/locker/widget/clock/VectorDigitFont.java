/*
 * Abstract base for vector digit fonts: subclasses supply the point and control tables, and init
 * scans every point of every digit to widen a stored bounding box.
 */
package com.peldatia.locker.widget.clock;

abstract class VectorDigitFont {
	/**
	 * With no points the box stays inverted, with max 1 and min 200.
	 */
	float maxX=1;
	float maxY=1;
	float minX=200;
	float minY=200;
	public float getMaxX() {
		return maxX;
	}
	public float getMaxY() {
		return maxY;
	}
	public float getMinX() {
		return minX;
	}
	public float getMinY() {
		return minY;
	}
	public void init(){
		for(int i=0;i<getMpoints().length;i++){
			for(int j=0;j<getMpoints()[i].length;j++){
				if(maxX<getMpoints()[i][j][0])
					maxX=getMpoints()[i][j][0];
				if(maxY<getMpoints()[i][j][1])
					maxY=getMpoints()[i][j][1];
					// This test and the next are separate statements that run for every point.
					if(minX>getMpoints()[i][j][0])
						minX=getMpoints()[i][j][0];
					if(minY>getMpoints()[i][j][1])
						minY=getMpoints()[i][j][1];
			}
		}
	}
     abstract float[][][] getMpoints();
     abstract float[][][] getMControlPoint1();
     abstract float[][][] getMControlPoint2();	
}
