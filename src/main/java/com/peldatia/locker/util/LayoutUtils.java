/*
 * Computes where a view sits relative to one of its ancestor ViewGroups by adding up left and top
 * offsets while climbing the parent chain. Each method returns null when the given ancestor is
 * never reached.
 */
package com.peldatia.locker.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {
	/**
	 * Adds the left/top of base and of each parent above it, stopping before from; for example
	 * base at (10,20) inside P at (5,5), whose parent is from, gives (15,25).
	 */
	public static Point getOffsetPoint(ViewGroup base, ViewGroup from) {
		Point innerPoint = new Point(0, 0);
		ViewGroup nowViewGroup = base;
		Point result = null;

		while (nowViewGroup != null && innerPoint != null) {
			innerPoint.set(innerPoint.x + nowViewGroup.getLeft(), innerPoint.y + nowViewGroup.getTop());
			nowViewGroup = (ViewGroup) nowViewGroup.getParent();

			if (nowViewGroup == from) {
				result = innerPoint;
				break;
			}
			// Reaching the top of the tree without meeting from means from is not an ancestor.
			if (nowViewGroup == null) {
				result = null;
				break;
			}
		}

		return result;
	}

	/**
	 * from : 기준이 되는 상위의 ViewGroup target : from 의 영역안에 있는 자식 view
	 * 
	 * from이 target의 조상이 아니면 null을 return한다.
	 * 
	 */
	public static Point getLeftTopPositionFrom(ViewGroup from, View target) {
		if (target == null) {
			return null;
		}

		Point resultPoint = new Point(target.getLeft(), target.getTop());
		// For a direct child of from no climbing is needed, so the offset is zero.
		Point offsetPoint = (target.getParent() == from) ? new Point(0, 0) : getOffsetPoint((ViewGroup) target.getParent(), from);

		if (resultPoint == null || offsetPoint == null) {
			return null;
		}

		resultPoint.set(resultPoint.x + offsetPoint.x, resultPoint.y + offsetPoint.y);

		return resultPoint;
	}

	public static Rect getRectPositionFrom(ViewGroup from, View target) {
        Point leftTopPoint = LayoutUtils.getLeftTopPositionFrom(from, target);
        // Right and bottom come from the target's current measured width and height, so the rect
        // is only meaningful after layout.
        return (leftTopPoint == null) ? null : new Rect(leftTopPoint.x, leftTopPoint.y, leftTopPoint.x + target.getWidth(), leftTopPoint.y + target.getHeight());
    }

}
