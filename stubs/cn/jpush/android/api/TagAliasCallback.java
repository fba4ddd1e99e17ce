// Stand-in for the JPush SDK's TagAliasCallback.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** code 0 means success; called on the main thread. */
	void gotResult(int code, String alias, Set<String> tags);
}
