/*
 * Adds nothing to RequestBase; it is sent with the type name RequestLogin.
 */
package com.alsator.template.valueObjects

class RequestLogin : RequestBase()
