/*
 * Holds the string constant for the custom MODIFY_ICON_PACK permission.
 */
package com.valritix.fflauncher2;

public final class Manifest {
	public static final class permission {
		public static final String MODIFY_ICON_PACK = "com.valritix.fflauncher2.MODIFY_ICON_PACK";
	}
}
