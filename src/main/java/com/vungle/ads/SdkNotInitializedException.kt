/*
 * Wraps a message in a VungleException with reason SDK_NOT_INITIALIZED and null.
 */
package com.vungle.ads

import com.vungle.ads.internal.protos.Sdk.SDKError

public class SdkNotInitializedException(message: String) :
  VungleException(SDKError.Reason.SDK_NOT_INITIALIZED, message, null)
