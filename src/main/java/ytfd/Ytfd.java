/*
 * Java binding for native string functions exposed through the gomobile Seq bridge.
 */
package ytfd;

import go.Seq;

public abstract class Ytfd {
	static {
		Seq.touch();
		_init();
	}
	
	private Ytfd() {} // uninstantiable
	
	public static void touch() {}
	
	private static native void _init();
	
	public static native String decodeMessage(String p0);
	
	public static native String encodeMessage(String p0);
	
	public static native String encodeReceipt(String p0, String p1, String p2);
	
}
