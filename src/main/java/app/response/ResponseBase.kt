package app.response

import ftcore.FTResponse

/** A message nested in a reply. */
open class ResponseBase : FTResponse()
