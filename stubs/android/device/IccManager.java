package android.device;

/**
 * Plain stand-in for the Urovo terminal's smart-card reader (device SDK, not available here).
 * The reader opens, but it holds no card.
 */
public class IccManager {

    public int open(byte slot, byte cardType, byte voltage) {
        return 0;
    }

    public int detect() {
        return -1;
    }

    public int activate(byte[] atr) {
        return -1;
    }

    public int apduTransmit(byte[] command, char length, byte[] response, byte[] sw) {
        return -1;
    }

    public int close() {
        return 0;
    }

    public int deactivate() {
        return 0;
    }
}
