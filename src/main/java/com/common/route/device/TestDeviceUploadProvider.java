/*
 * Declares one method, uploadDevice, taking no arguments and returning nothing; extends
 * RouteProvider.
 */
package com.common.route.device;

import j2.RouteProvider;

public interface TestDeviceUploadProvider extends RouteProvider {

    void uploadDevice();

}
