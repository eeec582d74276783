package go.ytfd.gojni;

public final class R {
	private R() {} // uninstantiable

}
