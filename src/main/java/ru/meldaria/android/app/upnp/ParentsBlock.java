/*
 * Exposes the parents' side of the baby monitor as a UPnP service through jUPnP annotations. Its
 * two actions forward to a ParentsDevice callback once one is attached. addLogRecord passes a log
 * record string on to the device. ping2 returns an encoded StateInfo, and it uses StateInfo.EMPTY
 * when no device is attached. With no device attached, addLogRecord does nothing.
 */
package ru.meldaria.android.app.upnp;

import java.util.UUID;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;

/**
 * The service id and the service type are both the PARENTS_BLOCK string at version 1.
 */
@UpnpService(
        serviceId = @UpnpServiceId(ParentsBlock.PARENTS_BLOCK),
        serviceType = @UpnpServiceType(value = ParentsBlock.PARENTS_BLOCK, version = 1))
public class ParentsBlock {
    // It's a dear parents block
    public static final UDN PARENTS_BLOCK_UDN = new UDN(UUID.nameUUIDFromBytes("It's a dear parents block".getBytes()));
    public static final String PARENTS_BLOCK = "ParentsBlock";
    public static final UDAServiceType PARENTS_BLOCK_SERVICE_TYPE = new UDAServiceType(PARENTS_BLOCK, 1);
    public static final UDADeviceType PARENTS_BLOCK_DEVICE_TYPE = new UDADeviceType(
            "ParentsBlockOfBabyMonitor",
            1);

    /**
     * Null until setParentsBlockDevice is called, and checked before each use.
     */
    private ParentsDevice device;
    @UpnpStateVariable(sendEvents = false, datatype = "string", defaultValue = "", name = "BabyLogRecord")
    private String babyLogRecord;
    /**
     * Same variable name as on the baby side, so Ping2 answers on both services with an encoded
     * StateInfo in SongsUris2.
     */
    @UpnpStateVariable(sendEvents = false, datatype = "string", defaultValue = "", name = "SongsUris2")
    private String songsUris2;
    @UpnpStateVariable(defaultValue = "0", sendEvents = true)
    private boolean alert = false;

    public boolean hasParentsBlockDevice() {
        return device != null;
    }

    /**
     * Returns the device it stored; passing null detaches it.
     */
    public ParentsDevice setParentsBlockDevice(ParentsDevice device) {
        return this.device = device;
    }

    private boolean notEqualsValues(Object one, Object another) {
        return one != another && (one == null || !one.equals(another));
    }

    @UpnpAction
    public void addLogRecord(
            @UpnpInputArgument(name = "BabyLogRecord", stateVariable = "BabyLogRecord")
            String babyLogRecord) {
        // The record is passed through as received, with no copy kept on this service.
        if (hasParentsBlockDevice())
            device.addLogRecord2(babyLogRecord);
    }

    @UpnpAction(
            name = "Ping2",
            out = @UpnpOutputArgument(name = "SongsUris2", stateVariable = "SongsUris2"))
    public String ping2() {
        // Exposed as Ping2; the encoded StateInfo.EMPTY answer keeps the reply format the same
        // when no device is attached.
        return !hasParentsBlockDevice() ? StateInfo.encode(StateInfo.EMPTY) : StateInfo.encode(device.getStateInfo());
    }

    /**
     * The callback that receives this service's log records and supplies its state for Ping2.
     */
    public interface ParentsDevice {
        void addLogRecord2(String babyLogRecord);

        StateInfo getStateInfo();
    }
}
