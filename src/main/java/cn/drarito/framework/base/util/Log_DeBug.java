/*
 * Writes debug and error messages to the Android log under the tag mobile_debug, with no level or
 * blank check.
 */
package cn.drarito.framework.base.util;

import android.util.Log;

public class Log_DeBug
{
  public static final String TAG = "mobile_debug";
  
  public static void d(String paramString) {
    Log.d("mobile_debug", paramString);
  }

  public static void e(String paramString)
  {
    Log.e("mobile_debug", paramString);
  }
}
