package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the sensors of one maker share: the factory mesh name and password, the vendor id of
 * their adverts and commands, the GATT UUIDs, and the OTA section size and packet delay.
 */
public class Manufacture {

    /**
     * Keys for getUUID; the constructor fills all five.
     */
    public enum UUIDType {
        SERVICE,
        COMMAND,
        PAIR,
        NOTIFY,
        OTA
    }

    /**
     * Its vendor id 0x0211 is what the default advert filter matches until setManufacture is
     * called. otaSize 4096 is 256 packets of 16 bytes between section reads.
     */
    private static final Manufacture DEFINITION = new Manufacture("redwoods_mesh", "123", 0x0211,
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910"),
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912"),
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914"),
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911"),
            UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1913"),
            4096, 0);

    /**
     * Null means the definition applies.
     */
    private static Manufacture sManufacture = null;

    private final String factoryName;
    private final String factoryPassword;
    private final int vendorId;
    /**
     * Holds every UUIDType, so getUUID misses only for a null type; a value is null only when null
     * was passed in.
     */
    private final Map<UUIDType, UUID> uuids = new EnumMap<>(UUIDType.class);
    private final int otaSize;
    private final int otaDelay;

    /**
     * otaSize: firmware bytes between two section reads (a positive multiple of 16); otaDelay:
     * milliseconds between OTA packets, 0 for none.
     */
    public Manufacture(String factoryName, String factoryPassword, int vendorId, UUID service, UUID command,
                       UUID pair, UUID notify, UUID ota, int otaSize, int otaDelay) {
        this.factoryName = factoryName;
        this.factoryPassword = factoryPassword;
        this.vendorId = vendorId;
        uuids.put(UUIDType.SERVICE, service);
        uuids.put(UUIDType.COMMAND, command);
        uuids.put(UUIDType.PAIR, pair);
        uuids.put(UUIDType.NOTIFY, notify);
        uuids.put(UUIDType.OTA, ota);
        this.otaSize = otaSize;
        this.otaDelay = otaDelay;
    }

    /**
     * The built-in definition, whatever setManufacture was given.
     */
    public static Manufacture getDefinitionManufacture() {
        return DEFINITION;
    }

    /**
     * The one given to setManufacture, or the definition before that.
     */
    public static Manufacture getDefault() {
        Manufacture manufacture = sManufacture;
        return manufacture != null ? manufacture : DEFINITION;
    }

    /**
     * Null goes back to the definition.
     */
    public static void setManufacture(Manufacture manufacture) {
        sManufacture = manufacture;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public String getFactoryPassword() {
        return factoryPassword;
    }

    public int getVendorId() {
        return vendorId;
    }

    public UUID getUUID(UUIDType type) {
        return uuids.get(type);
    }

    public int getOtaSize() {
        return otaSize;
    }

    public int getOtaDelay() {
        return otaDelay;
    }
}
