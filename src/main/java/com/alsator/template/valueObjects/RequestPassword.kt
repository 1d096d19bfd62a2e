/*
 * Adds nothing to RequestBase; it is sent with the type name RequestPassword.
 */
package com.alsator.template.valueObjects

class RequestPassword : RequestBase()
