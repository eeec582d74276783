package android.device;

/**
 * Plain stand-in for the Urovo terminal's device information (device SDK, not available here).
 * The device id comes from the system property "urovo.device.id".
 */
public class DeviceManager {

    public String getDeviceId() {
        return System.getProperty("urovo.device.id", "STANDIN00000001");
    }
}
