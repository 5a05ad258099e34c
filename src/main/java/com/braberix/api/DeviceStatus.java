/*
 * Wraps the key-value map the reader reports and reads each field by its XmlTags key through
 * StatusInfo.text. Nothing is parsed up front, so each getter looks the map up again on every
 * call.
 */
package com.braberix.api;

import java.util.Map;

/** The card reader's own state as it reports it. */
public final class DeviceStatus {
    /**
     * The map is kept as given, not copied, so later changes to it show through the getters.
     */
    private final Map<String, ?> map;

    DeviceStatus(Map<String, ?> map) {
        this.map = map;
    }

    public String getSerialNumber() {
        return StatusInfo.text(map, XmlTags.SerialNumber);
    }

    public String getBatteryStatus() {
        return StatusInfo.text(map, XmlTags.BatteryStatus);
    }

    public String getBatterymV() {
        return StatusInfo.text(map, XmlTags.BatterymV);
    }

    public String getBatteryCharging() {
        return StatusInfo.text(map, XmlTags.BatteryCharging);
    }

    public String getExternalPower() {
        return StatusInfo.text(map, XmlTags.ExternalPower);
    }

    public String getApplicationName() {
        return StatusInfo.text(map, XmlTags.ApplicationName);
    }

    public String getApplicationVersion() {
        return StatusInfo.text(map, XmlTags.ApplicationVersion);
    }

    public String getBluetoothName() {
        return StatusInfo.text(map, XmlTags.BluetoothName);
    }

    public String getStatusMessage() {
        return StatusInfo.text(map, XmlTags.StatusMessage);
    }

    @Override
    public String toString() {
        // Leaves out the battery voltage, charging, power and Bluetooth fields, and calls a getter
        // for each field it does show.
        return "DeviceStatus{serialNumber='" + getSerialNumber() + "', batteryStatus='" + getBatteryStatus()
                + "', applicationName='" + getApplicationName() + "', applicationVersion='" + getApplicationVersion()
                + "', statusMessage='" + getStatusMessage() + "'}";
    }
}
