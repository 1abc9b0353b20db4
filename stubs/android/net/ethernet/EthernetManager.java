/*
 * Every state here follows the stored setting alone; a real Ethernet service reads carrier and
 * link from the interface.
 */
package android.net.ethernet;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the RK vendor Ethernet service that the player hands out for
 * getSystemService("ethernet"): one interface, eth0, whose on/off state is the
 * Settings.Secure "ethernet_on" value, as the vendor service keeps it.
 */
public class EthernetManager {
    private final Context context;

    public EthernetManager(Context context) {
        this.context = context;
    }

    private boolean isOn() {
        return Settings.Secure.getInt(context.getContentResolver(), "ethernet_on", 1) == 1;
    }

    public int getEthernetConnectState() {
        return isOn() ? 2 : 0;
    }

    public int getEthernetIfaceState() {
        return isOn() ? 1 : 0;
    }

    public int getEthernetCarrierState() {
        return isOn() ? 1 : 0;
    }

    public boolean setEthernetEnabled(boolean enabled) {
        return Settings.Secure.putInt(context.getContentResolver(), "ethernet_on", enabled ? 1 : 0);
    }

    public String getEthernetIfaceName() {
        return "eth0";
    }
}
