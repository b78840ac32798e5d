/*
 * Converts dp to pixels, rounding half up; for example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.calvirio.common.base;

import android.content.Context;

public class HiTools {
	public static int dip2px(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
