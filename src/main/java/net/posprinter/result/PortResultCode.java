package net.posprinter.result;

/**
 * Result codes of a port operation
 */
public enum PortResultCode {
    OpenPortSuccess,
    OpenPortFailed,
    OpenPortRequestPermission,
    ReadDataSuccess,
    ReadDataFailed,
    WriteDataSuccess,
    WriteDataFailed
}
