/*
 * Permission names held as string constants, so checks and declarations elsewhere can refer to
 * them without repeating the literals.
 */
package cy0j.ce.ceclient;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final java.lang.String JPUSH_MESSAGE="cy0j.ce.ceclient.permission.JPUSH_MESSAGE";
        public static final java.lang.String LAUNCH_RECEIVER="cy0j.ce.ceclient.permission.LAUNCH_RECEIVER";
    }
}
