package collection

/** The data of a push message: keys and their string values. */
typealias Extras = Map<String, String?>
