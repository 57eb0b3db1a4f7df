// A small working stand-in for the OTA library's bleGlobalVariables (written from OtaActivity's calls):
// the GATT service and characteristics of the firmware transfer, and the results the transfer reports.
package com.quintic.libota;

import java.util.UUID;

public class bleGlobalVariables {
    public static final UUID UUID_QUINTIC_OTA_SERVICE = UUID.fromString("c0a20001-b9b7-47bf-a2ed-6132ffa23690");
    // phone -> device: meta and data packets (write)
    public static final UUID UUID_OTA_DATA_CHARACTERISTIC = UUID.fromString("c0a20002-b9b7-47bf-a2ed-6132ffa23690");
    // device -> phone: answers (notify)
    public static final UUID UUID_OTA_NOTIFY_CHARACTERISTIC = UUID.fromString("c0a20003-b9b7-47bf-a2ed-6132ffa23690");
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // the order after OTA_RESULT_SUCCESS is the status code a device answers with (1, 2, ...)
    public enum otaResult {
        OTA_RESULT_SUCCESS,
        OTA_RESULT_PKT_CHECKSUM_ERROR,
        OTA_RESULT_PKT_LEN_ERROR,
        OTA_RESULT_DEVICE_NOT_SUPPORT_OTA,
        OTA_RESULT_FW_SIZE_ERROR,
        OTA_RESULT_FW_VERIFY_ERROR,
        OTA_RESULT_OPEN_FIRMWAREFILE_ERROR,
        OTA_RESULT_META_RESPONSE_TIMEOUT,
        OTA_RESULT_DATA_RESPONSE_TIMEOUT,
        OTA_RESULT_SEND_META_ERROR,
        OTA_RESULT_RECEIVED_INVALID_PACKET
    }
}
