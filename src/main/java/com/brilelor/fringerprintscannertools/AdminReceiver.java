/*
 * Declares the device admin receiver that the screen-locking activity registers with the policy
 * service.
 */
package com.brilelor.fringerprintscannertools;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {

}
