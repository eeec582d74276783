package go.ytfd;

/**
 * Java side of the stand-in native library behind ytfd.Ytfd (see stubs/native/gojni.c).
 */
public final class YtfdStandIn {

    private YtfdStandIn() {
    }

    public static String decodeMessage(String message) {
        throw new UnsupportedOperationException("decodeMessage");
    }

    public static String encodeMessage(String message) {
        throw new UnsupportedOperationException("encodeMessage");
    }

    public static String encodeReceipt(String receipt, String openKey, String totalBlock) {
        throw new UnsupportedOperationException("encodeReceipt");
    }
}
