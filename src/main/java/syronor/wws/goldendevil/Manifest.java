/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package syronor.wws.goldendevil;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="jp.syronor.kemcosupportlibraly.permission.C2D_MESSAGE";
	}
}
