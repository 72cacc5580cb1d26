/*
 * Converts between dp and pixels using display density, rounding by adding 0.5 before truncating.
 * For example, 30dp at density 2 gives 60px.
 */
package com.obvelia.app.radleybot.rudder;

import android.view.ContextThemeWrapper;

class DensityUtil {
    
    public static int dip2px(ContextThemeWrapper thiz, float dpValue) {
        float scale = thiz.getResources().getDisplayMetrics().density;
  
        return (int) (dpValue * scale + 0.5f);
  
    }

    

    public static int px2dip(ContextThemeWrapper thiz, float pxValue) {
        float scale = thiz.getResources().getDisplayMetrics().density;
  
        return (int) (pxValue / scale + 0.5f);
    }
  
}
