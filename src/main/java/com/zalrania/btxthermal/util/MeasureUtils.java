package com.zalrania.btxthermal.util;

import android.view.View;

public class MeasureUtils {
	/**
	 * Determine the base size of a view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @param desiredSize
	 *            The size the view would like to be
	 * @return The size the view should be
	 */
	public static int measureDimension(int measureSpec, int desiredSize) {
		// UNSPECIFIED keeps desiredSize, EXACTLY takes the spec size, and AT_MOST caps it: desired
		// 300 with AT_MOST 200 gives 200.
		int result = desiredSize;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		if (specMode == View.MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == View.MeasureSpec.AT_MOST) {
			result = Math.min(desiredSize, specSize);
		}
		return result;
	}
	
	/**
	 * Reverses in place and returns the same array; null gives null. For length 5 it swaps 0 with
	 * 4 and 1 with 3, leaving the middle.
	 */
	public static <T> T[] reverseArray(T[] arr) {
		if (arr == null)
			return null;
		int k = arr.length;
        for (int i = 0; i < k/2; i++) {
        	T temp = arr[i];
            arr[i] = arr[k - i - 1];
            arr[k - i - 1] = temp;
        }
        return arr;
	}
}
