/*
 * Tracks the chosen terminal and its connection, and reports to page callbacks through
 * Braberix.sendReply. useDevice and listDevices store the callbacks that the SDK events answer
 * later: connection changes go to deviceReadyCallback, and discovery results are forwarded here by
 * Braberix and go to deviceFoundCallback. The Hapi instance is shared with Braberix, which creates
 * this helper in initApi.
 */
package com.quaberel.xwalk.modules.braberix;

import android.content.Context;
import android.util.Log;

import com.braberix.api.ConnectionMethod;
import com.braberix.api.ConnectionStatus;
import com.braberix.api.Device;
import com.braberix.api.DeviceParameter;
import com.braberix.api.Events;
import com.braberix.api.Hapi;
import com.braberix.api.HapiManager;
import com.braberix.api.StatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BraberixDevice implements Events.Status
{

    private Context context;
    private Hapi api;
    private Braberix braberix;
    private Device device;
    private String deviceFoundCallback;
    private String deviceReadyCallback;

    /**
     * Registers as a status handler on the shared API, alongside Braberix itself.
     */
    public BraberixDevice( Hapi api, Context context, Braberix braberix )
    {
        this.api = api;
        this.context = context;
        this.braberix = braberix;
        api.addStatusNotificationEventHandler( this );
    }

    /**
     * Returns the device being connected, the already connected one, or null when the parameters
     * are invalid, in which case a _ready false reply is sent at once.
     */
    public Device useDevice( String name, String address, String deviceReadyCallback )
    {
        if( !validateDeviceParams( name, address ) )
        {

            Map<String, Object> ret = new HashMap<>();
            ret.put( "_ready", false );
            ret.put( "error", "device params are invalid: name:" + name + ", address:" + address );

            braberix.sendReply( deviceReadyCallback, ret, null );

            return null;
        }

        // Only the name is compared. A connected device with the same name is reused even if a
        // different address was passed.
        if( device != null && api.getConnectionStatus().equals( ConnectionStatus.Connected ) )
        {

            if( device.getName().equals( name ) )
            {
                Map<String, Object> ret = new HashMap<>();
                ret.put( "_ready", true );
                ret.put( "status", "Allready connected" );
                ret.put( "event", "useDeviceAllreadyConnected" );

                braberix.sendReply( deviceReadyCallback, ret, null );

                return device;
            }
            else
            {
                // Switching terminals disconnects and drops the old callback before the new device
                // and callback are stored.
                api.disconnect();
                device = null;
                this.deviceReadyCallback = null;
            }

        }

        // Bluetooth with no port. The connection outcome arrives later through
        // connectionStatusChanged.
        this.device = new Device( name, address, null, ConnectionMethod.BLUETOOTH );
        this.deviceReadyCallback = deviceReadyCallback;

        api.useDevice( device );

        return this.device;

    }

    @Override
    public void connectionStatusChanged( ConnectionStatus status, Device device )
    {
        Log.d(
        "MO",
        "connectionStatusChanged: " + status.name()
        + ", " + status.equals( ConnectionStatus.Connected )
        + ", " + this.deviceReadyCallback
        );

        // Only Connected and Disconnected are reported, with _ready true or false. The callback is
        // not cleared afterwards, so each later change of either kind is reported to the same page
        // function.
        if( this.deviceReadyCallback != null
        && (status.equals( ConnectionStatus.Connected )
        || status.equals( ConnectionStatus.Disconnected )) )
        {

            Map<String, Object> ret = new HashMap<>();

            ret.put( "_ready", status.equals( ConnectionStatus.Connected ) );
            ret.put( "status", status.name() );
            ret.put( "event", "connectionStatusChanged" );

            braberix.sendReply( this.deviceReadyCallback, ret, null );
        }
    }

    @Override
    public void currentTransactionStatus( StatusInfo statusInfo, Device device )
    {
    }

    public boolean isConnected()
    {
        // Each check also sets the terminal's ScreenTimeout parameter to "1000" and logs whether
        // that call succeeded.
        Log.d( "MO", "SEND PARAM :" + api.setParameter( DeviceParameter.ScreenTimeout, "1000", device ) );

        return api.getConnectionStatus().equals( ConnectionStatus.Connected );
    }

    public Boolean isTransactionResultPending()
    {
        // A null return means no device was chosen; Braberix maps it to NOT_CONNECTED.
        if( this.device == null )
        {
            return null;
        }

        // Asks the SDK's static manager about the chosen device rather than the shared API
        // instance.
        return HapiManager.isTransactionResultPending( device );
    }

    public Device useSimulator()
    {
        // The simulator gets fixed placeholder values and no validation, and deviceReadyCallback
        // is left as it was.
        this.device = new Device( "Name", "Address", "Port", ConnectionMethod.SIMULATOR );
        api.useDevice( device );

        return device;
    }

    public boolean updateDevice()
    {
        boolean updated = api.update();
        Log.d( "MO", "Update result: " + updated );
        return updated;
    }

    /**
     * Targets the chosen device when there is one, otherwise makes the general disconnect call.
     */
    public boolean disconnect()
    {
        if( device != null )
        {
            return api.disconnect( device );
        }
        else
        {
            return api.disconnect();
        }
    }

    public boolean getLog()
    {
        return api.getDeviceLogs();
    }

    /**
     * Disconnects before searching and stores the callback that deviceDiscoveryFinished answers.
     */
    public void listDevices( String cb )
    {
        api.disconnect();
        this.deviceFoundCallback = cb;
        api.listDevices( ConnectionMethod.BLUETOOTH );
    }

    public void deviceDiscoveryFinished( List<Device> devices )
    {
        // Only name and address are sent to the page. The other fields are just logged, with the
        // shared secret masked.
        List<Map<String, Object>> devicesList = new ArrayList<Map<String, Object>>();
        for( Device d : devices )
        {
            Log.d( "MO", "bt Device FOUND -------------------------" );
            Log.d( "MO", "bt Device name: " + d.getName() );
            Log.d( "MO", "bt Device address: " + d.getAddress() );
            Log.d( "MO", "bt Device getEncryptedSharedSecret: " + (d.getEncryptedSharedSecret() != null ? "***" : null) );
            Log.d( "MO", "bt Device getId: " + d.getId() );
            Log.d( "MO", "bt Device getPort: " + d.getPort() );
            Log.d( "MO", "bt Device getConnectionMethod: " + d.getConnectionMethod() );
            if( d != null )
            {
                Map<String, Object> entry = new HashMap<>();
                entry.put( "name", d.getName() );
                entry.put( "address", d.getAddress() );
                devicesList.add( entry );
            }
        }

        Map<String, Object> ret = new HashMap<>();
        ret.put( "devices", devicesList );

        // The list, possibly empty, is sent to the callback from the latest listDevices call.
        braberix.sendReply( this.deviceFoundCallback, ret, null );

    }

    /**
     * Accepts only a non-empty name and an address of hex digits and colons, with no length check.
     * For example, "00:1A:7D:DA:71:13" passes, while "00-1A-7D" fails.
     */
    private boolean validateDeviceParams( String name, String address )
    {
        if( name == null || name.isEmpty() || address == null || address.isEmpty()
        || !(address.matches( "^[a-fA-F0-9:]+$" )) )//mac address
        {
            return false;
        }
        return true;
    }

}
