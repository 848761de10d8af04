/*
 * A plain holder in which the push token and registration id are fixed at construction. Only the
 * push-notification status can change afterwards, through setPnStatus.
 */
package epic.mychart.android.library.accountsettings;

/**
 * This device as the organization's server knows it for push notifications: the push service's
 * token for the app, the id the server gave the device when it was registered, and whether the
 * user wants notifications on it.
 */
public class Device {

    /** Whether push notifications are wanted on this device. */
    public enum PnStatus {
        ON, OFF
    }

    private final String pushToken;
    private final String registrationId;
    private PnStatus pnStatus;

    /**
     * Values are stored as given, with no checks, so a null passed here comes back from the
     * getter.
     */
    public Device(String pushToken, String registrationId, PnStatus pnStatus) {
        this.pushToken = pushToken;
        this.registrationId = registrationId;
        this.pnStatus = pnStatus;
    }

    /** The push service's token for this app on this device; empty before one was fetched. */
    public String getPushToken() {
        return pushToken;
    }

    /** The server's id of this device; empty while it is not registered. */
    public String getRegistrationId() {
        return registrationId;
    }

    public PnStatus getPnStatus() {
        return pnStatus;
    }

    /**
     * The only setter, and it changes this object alone; nothing here sends the new status
     * anywhere.
     */
    public void setPnStatus(PnStatus pnStatus) {
        this.pnStatus = pnStatus;
    }
}
