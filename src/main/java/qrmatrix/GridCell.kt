package qrmatrix

/**
 * One module of a QR code of size by size modules, at row and col.
 */
class GridCell(var isDark: Boolean, row: Int, col: Int, size: Int, val kind: CellKind)
