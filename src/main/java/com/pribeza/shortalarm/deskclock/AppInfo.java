/*
 * Holds one app entry's activity and package names, title, icon bitmap and two flags as public
 * fields.
 */
package com.pribeza.shortalarm.deskclock;

import android.graphics.Bitmap;

public class AppInfo {
	public String activityName;
	public String packageName;
    public CharSequence title;
    public Bitmap iconBitmap;
    public boolean isChecked;
    public boolean isTimer;
}
