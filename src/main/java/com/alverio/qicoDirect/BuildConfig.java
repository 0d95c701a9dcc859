package com.alverio.qicoDirect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alverio.qicorDirect";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0";
  public static final String FLAVOR = "viableCentralDongleSocket";
  public static final boolean BLUETOOTH_MODE_PERIPHERAL = false;
  public static final String FLAVOR_bluetoothProtocol = "viable";
  public static final String FLAVOR_operationMode = "central";
  public static final String FLAVOR_remoteDeviceType = "dongle";
  public static final String FLAVOR_transport = "socket";
  public static final boolean ENABLE_NOTIFICATION_ACCESS_SERVICE = false;
  public static final boolean ENABLE_TASK_ENCRYPTION = true;
  public static final boolean ENABLE_TRACE_SOCKET_PROTOCOL = false;
}
