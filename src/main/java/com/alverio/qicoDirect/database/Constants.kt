/*
 * Holds string constants in a singleton: keys, a settings name, an error message and a label. Each
 * is a const val, so its value is copied into calling code at compile time, and callers must be
 * rebuilt after any change.
 */
package com.alverio.qicoDirect.database

object Constants {
    const val KEY_PAIRED: String = "key_paired"
    const val KEY_PC_NAME: String = "key_pc_name"
    const val KEY_BOX_STATUS: String = "key_box_status"
    const val KEY_BOND_STATE: String = "key_bond_state"
    const val KEY_TEMP_ORIENTATION: String = "key_temp_orientation"
    const val KEY_CONFIRM_PAIRED: String = "key_confirm_paired"
    const val KEY_LAST_TIME_FLAG: String = "key_last_time_flag"
    const val KEY_SRC_URI: String = "key_src_uri"
    const val KEY_BACKUP_STOP_FLAG: String = "key_backup_stop_flag"
    const val KEY_LAST_UPDATE_TIME: String = "key_last_update_time"
    /**
     * The value has no "_flag" suffix although the name has one; callers use the value as the key.
     */
    const val KEY_MEDIA_INIT_FLAG: String = "key_media_init"
    const val KEY_BOND_STATE_FROM_DONGLE: String = "key_bond_state_from_dongle"
    const val KEY_QICO_DRIVE_DIR: String = "key_qico_drive_dir"
    const val KEY_QICO_DRIVE_ATTACHED: String = "key_qico_drive_attached"
    const val KEY_QICO_DRIVE_MAC_ADDRESS: String = "key_qico_drive_mac_address"
    /**
     * These two values lack the "key_" prefix the other keys share.
     */
    const val KEY_TI_MAC: String = "isMac"
    const val KEY_TI_2640: String = "is2640"
    /**
     * This is message text, not a key.
     */
    const val internalError: String = "internal error"
    const val KEY_TEST_FLAG: String = "key_test_flag"


    const val SETTINGS_NAME: String = "psc_pc_settings"
    const val NETWORK_NAME_NOT_CONNECTED: String = "Not Connected"
}
