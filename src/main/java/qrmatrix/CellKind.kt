package qrmatrix

/**
 * What a module belongs to: type 1 position probe (variant tells the part of it), 2 alignment
 * pattern, 3 timing line, 4 anything else (format and version information, data).
 */
class CellKind(val type: Int, variant: Int)
