package cy0j.ce.ceclient;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
