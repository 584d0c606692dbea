/*
 * Declares one method, uploadDevice, taking no arguments and returning nothing; extends a_2.
 */
package com.common.route.device;

import j2.a_2;

public interface TestDeviceUploadProvider extends a_2 {

    void uploadDevice();

}
