/*
 * Wraps a message in a VungleException with reason API_REQUEST_ERROR and null.
 */
package com.vungle.ads

import com.vungle.ads.internal.protos.Sdk.SDKError

public class ApiRequestException(msg: String) :
  VungleException(SDKError.Reason.API_REQUEST_ERROR, msg, null)
