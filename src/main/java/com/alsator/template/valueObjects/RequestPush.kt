/*
 * Sent with the type name RequestPush; PushTokenListener stores the token under "Token".
 */
package com.alsator.template.valueObjects

class RequestPush : RequestBase()
