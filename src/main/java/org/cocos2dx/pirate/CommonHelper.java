/*
 * Reads the version code of this app's own installed package, or 0 when the package manager cannot
 * find it.
 */
package org.cocos2dx.pirate;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class CommonHelper {

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}
}
