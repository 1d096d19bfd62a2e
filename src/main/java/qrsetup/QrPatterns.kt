/*
 * Writes cells into a square grid of nullable GridCells: setCellFlag sets a single module, and
 * placePositionProbe writes a finder pattern together with its one-module light border. The probe
 * overwrites every cell it covers with a CellKind of type 1. Cells that fall off the grid are
 * skipped, so a probe placed at a corner writes only the sides of its border that lie inside the
 * grid.
 */
package qrsetup

import qrmatrix.CellKind
import qrmatrix.GridCell

object QrPatterns {
    /**
     * Updates the flag of an existing cell, or creates the cell with CellKind(4, 11). An
     * out-of-range row or col throws.
     */
    @JvmStatic
    fun setCellFlag(row: Int, col: Int, flag: Boolean, cells: Array<Array<GridCell?>>) {
        val rowCells = cells[row]
        val cell = rowCells[col]
        // Only an empty slot gets a new cell; an existing cell keeps its kind and changes only
        // isDark.
        run {
            if (cell != null) {
                cell.isDark = flag
                return@run
            }
            rowCells[col] = GridCell(flag, row, col, cells.size, CellKind(4, 11))
        }
    }

    /**
     * Visits a (size + 2) by (size + 2) block, from -1 to size, shifted by the offsets.
     * Columns are checked against the row count as well, so the grid is assumed square.
     */
    @JvmStatic
    fun placePositionProbe(rowOffset: Int, colOffset: Int, cells: Array<Array<GridCell?>>, size: Int) {
        val rowCount = cells.size
        for (row in -1..size) {
            for (col in -1..size) {
                val newRow = row + rowOffset
                val newCol = col + colOffset
                // For the probe at offset (0, 0), row and column -1 fall off the grid and are
                // skipped.
                if (newRow < 0 || newRow >= rowCount || newCol < 0 || newCol >= rowCount) {
                    continue
                }

                // Marks the outer ring of the size-by-size square and the inner block from 2
                // to size - 3. With size 7, that is rows and columns 0 and 6 plus the block
                // 2..4.
                val isDark = (col in 0 until size && (row == 0 || row == size - 1)) ||
                        (row in 0 until size && (col == 0 || col == size - 1)) ||
                        (row in 2 until size - 2 && col >= 2 && col <= size - 3)

                // Order matters here: corners are tested before their edges, so row 0, col 0
                // gets 1 rather than 3.
                val cellKind = when {
                    row == 0 && col == 0 -> 1
                    row == 0 && col == size - 1 -> 2
                    row == 0 && col == size -> 10
                    row == 0 -> 3
                    row == size - 1 && col == 0 -> 7
                    row == size - 1 && col == size - 1 -> 8
                    row == size - 1 && col == size -> 10
                    row == size - 1 -> 9
                    // Row size, the border below the probe, gets variant 10 in every column it
                    // reaches.
                    row == size -> 10
                    col == 0 -> 4
                    col == size - 1 -> 5
                    col == size -> 10
                    else -> 6
                }

                // Row 3, col 3 of a size-7 probe is dark with variant 6, while row 1, col 1 is
                // light and also variant 6.
                cells[newRow][newCol] = GridCell(isDark, newRow, newCol, rowCount, CellKind(1, cellKind))
            }
        }
    }
}
