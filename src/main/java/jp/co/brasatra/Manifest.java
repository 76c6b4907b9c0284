package jp.co.brasatra;

/** Automatically generated file. DO NOT MODIFY
 * Wrapper class for the constants of the android.Manifest class
 */
public final class Manifest {
	/**
	 * Generated permission name constants; regenerate rather than edit.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.co.brasatra.permission.C2D_MESSAGE";
	}
}
