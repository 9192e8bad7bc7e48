/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package th.co.peltebex.hpack;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="th.co.peltebex.hpack.permission.C2D_MESSAGE";
	}
}
