package com.galvano.platform.common.notice.maintenance;

/**
 * Whose maintenance it is, from the server's joyple_check.flag.
 */
public enum MaintenanceType {
    JoypleMaintenance(1),
    GameMaintenance(2);

    private final int mServerValue;

    MaintenanceType(int serverValue) {
        mServerValue = serverValue;
    }

    /**
     * Null for a flag the SDK does not know.
     */
    public static MaintenanceType GetMaintenanceTypeByServerValue(int flag) {
        for (MaintenanceType type : values()) {
            if (type.mServerValue == flag) {
                return type;
            }
        }
        return null;
    }
}
