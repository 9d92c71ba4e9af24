package app.obvoto.shared.screens

/** A command offered on a paired device's row; the same shape as the device card commands. */
typealias SyncDeviceAction = SyncPairCommand
