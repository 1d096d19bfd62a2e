/*
 * Shows a ticket screen with event, date and attendee rows over a rounded panel and draws the
 * attendee's stored code as a QR image below them. setData must run before initViews and load,
 * because both read the lateinit ticket container. initViews builds the text rows and sizes a
 * square white frame for the image. load then builds the QR symbol: it picks the encoding mode and
 * version, marks the fixed patterns, format and version bits, encodes data with Reed-Solomon
 * blocks, interleaves and places the masked codewords, and paints each cell into a bitmap.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import app.inbox.text.UserFields
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.StackContainer
import bits.BitArray
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerTicket
import app.model.Container
import qrmatrix.Polynomial
import app.format.dateRange
import imaging.BitmapCanvas
import java.util.regex.Pattern
import qrmatrix.AlphanumericEncoder
import qrmatrix.BlockSpec
import qrmatrix.ByteEncoder
import qrmatrix.CellKind
import qrmatrix.GaloisField
import qrmatrix.GridCell
import qrmatrix.NumericEncoder
import qrmatrix.QrSegmentEncoder
import qrsetup.QrPatterns
import qrsetup.QrTables
import qrspec.ErrorCorrection
import qrspec.ModeIndicator

@SuppressLint("ViewConstructor")
class TicketQrView(container: Container, frame: FrameParams, context: Context) : TemplateScreen(container, frame, context) {
    /**
     * Set only by setData; reading it before that throws because it is lateinit.
     */
    private lateinit var _ticketContainer: ContainerTicket

    /**
     * Created in initViews and filled in load, so load must run after initViews.
     */
    private lateinit var _viewImageQRCode: ImageView

    override fun isScrollEnabled(): Boolean {
        return false
    }

    override fun initViews() {
        super.initViews()

        with(StackContainer(this)) {
            applyBackground(Theme.colorPrimaryDefault, 0, 0, Theme.radiusLarge)

            var topMargin = 0

            // Three fixed rows: 0 is the event name, 1 the date range, 2 the formatted attendee
            // name; the else branch is never reached by this range.
            for (index in 0 until 3) {
                val label: String?
                var value: String? = null

                var font = Theme.fontRegular
                var fontSize = Theme.ThemeHelper.getTextSize(8)

                when (index) {
                    0 -> {
                        label = context.resources.getString(R.string.ticket_event)
                        value = _ticketContainer.project.name

                        // The event name uses a larger text size and starts lower by paddingLarge;
                        // the other rows keep the default size 8 and add no extra margin.
                        fontSize = Theme.ThemeHelper.getTextSize(4)

                        topMargin += Theme.paddingLarge
                    }

                    1 -> {
                        label = context.resources.getString(R.string.ticket_date)
                        value = _ticketContainer.project.dateRange
                    }

                    2 -> {
                        label = context.resources.getString(R.string.ticket_attendee)
                        value = UserFields.NameFormatter.format(_ticketContainer.user)
                    }

                    else -> {
                        label = null
                    }
                }

                // A row with a null value is skipped entirely, so neither its label nor any
                // spacing is added.
                if (value != null) {
                    val fontColor = Color.WHITE

                    var viewParams = LinkTextView.Params(context).apply {
                        this.container = this@with
                        this.textColor = fontColor

                        this.horizontalMargin = StackContainer.PADDING
                        this.topMargin = topMargin

                        this.text = label
                    }

                    var labelView = LinkTextView(context, viewParams)
                    val labelFrame = getViewFrame(labelView)

                    // Each view's frame is measured right after creation, and the next view starts
                    // at its bottom edge, so the rows stack without overlapping.
                    topMargin = labelFrame.topMargin + labelFrame.height

                    viewParams = LinkTextView.Params(context).apply {
                        this.container = this@with
                        this.typeface = Theme.ThemeHelper.getBoldTypeface()
                        this.textSize = fontSize
                        this.textColor = fontColor

                        this.horizontalMargin = StackContainer.PADDING
                        this.topMargin = topMargin

                        this.text = value
                    }

                    var valueView = LinkTextView(context, viewParams)
                    val valueFrame = getViewFrame(valueView)

                    // Leaves a gap of two paddingLarge after each value before the next label.
                    topMargin = valueFrame.topMargin + valueFrame.height + Theme.paddingLarge * 2
                }
            }

            topMargin += Theme.paddingLarge * 3

            // The QR frame starts as wide as the panel minus side padding and eight paddingLarge,
            // and stays square because height equals width.
            var width = this.bounds.width - StackContainer.PADDING * 2 - Theme.paddingLarge * 8

            val frameScroll = this@TicketQrView.computeScrollBounds()

            // Shrink the code until it fits into the visible area
            while (topMargin + width > frameScroll.topMargin + frameScroll.height) {
                // Shrinks in paddingLarge steps; if paddingLarge were 0 while the frame did not
                // fit, the loop would not end.
                width -= Theme.paddingLarge
            }

            val viewBackgroundQRCode = BaseView(context)

            addView(viewBackgroundQRCode)

            // Centers the square horizontally; e.g. bounds width 400 and width 300 give a left
            // edge of 50.
            viewBackgroundQRCode.setFrame(FrameParams((bounds.width - width) / 2, topMargin, width, width))
            viewBackgroundQRCode.applyBackground(Color.WHITE, 0, 0, Theme.radiusLarge)

            _viewImageQRCode = ImageView(context)

            viewBackgroundQRCode.addView(_viewImageQRCode)

            val inset = Theme.paddingLarge * 2

            // The image sits inside the white square with a 2*paddingLarge margin on every side,
            // leaving a light border around the code.
            setViewFrame(_viewImageQRCode, viewBackgroundQRCode.bounds.inset(inset, inset))

            layoutAtOrigin()
        }
    }

    override fun onDisposeEvent() {
        super.onDisposeEvent()

        // Drops the drawable so the view no longer holds the generated bitmap after disposal.
        _viewImageQRCode.setImageDrawable(null)
    }

    override fun setData(data: Any?) {
        super.setData(data)

        // The cast throws if data is not a ContainerTicket.
        _ticketContainer = data as ContainerTicket
    }

    /**
     * Renders the attendee's ticket code as a QR code image.
     */
    override fun load() {
        super.load()

        // Without a stored code value the image stays empty and nothing else is computed.
        val qrValue = _ticketContainer.user.getMetadataValue(UserFields.UserField.QrCode.code) ?: return

        // Number of significant bits of a value
        fun bitLength(value: Int): Int {
            var count = 0
            var rest = value

            // Counts shifts until the value is zero; ushr keeps negative values finite. For
            // example 0b10100110111 gives 11 and 5 gives 3.
            while (rest != 0) {
                count++
                rest = rest ushr 1
            }

            return count
        }

        // Any character outside digits, uppercase letters and the symbols listed forces BYTE mode;
        // an empty string also fails both patterns and becomes BYTE. All-digit values become
        // NUMERIC, everything else ALPHANUMERIC.
        val dataType = if (!Pattern.compile("^[0-9A-Z $%*+\\-./:]+$").matcher(qrValue).matches()) {
            ModeIndicator.Mode.BYTE
        } else if (!Pattern.compile("^\\d+$").matcher(qrValue).matches()) {
            ModeIndicator.Mode.ALPHANUMERIC
        } else {
            ModeIndicator.Mode.NUMERIC
        }

        val qrEncoder: QrSegmentEncoder = when (dataType) {
            ModeIndicator.Mode.BYTE -> ByteEncoder(qrValue)
            ModeIndicator.Mode.ALPHANUMERIC -> AlphanumericEncoder(qrValue)
            ModeIndicator.Mode.NUMERIC -> NumericEncoder(qrValue)
        }

        // Smallest version whose capacity holds the data
        val dataLength = qrEncoder.charCount()
        // Tries versions from 1 upward against the capacity table indexed by version, medium level
        // and mode; reaching the level's version limit forces version 40, and the length check
        // further down rejects data that still does not fit.
        var qrCodeVersion = 1

        while (true) {
            if (qrCodeVersion >= ErrorCorrection.versionLimit(ErrorCorrection.Level.MEDIUM)) {
                qrCodeVersion = 40
                break
            }

            if (dataLength <= QrTables.capacities[qrCodeVersion - 1][ErrorCorrection.Level.MEDIUM.ordinal][dataType.ordinal]) {
                break
            }

            qrCodeVersion++
        }

        // Side length in cells, e.g. version 1 gives 21 and version 7 gives 45.
        val dimension = qrCodeVersion * 4 + 17

        // Initialize grid array with nulls

        val grid = Array(dimension) { arrayOfNulls<GridCell>(dimension) }

        // Position probe patterns in three corners

        QrPatterns.placePositionProbe(0, 0, grid, 7)
        // Probes go in three corners; the fourth corner stays free for data.
        QrPatterns.placePositionProbe(dimension - 7, 0, grid, 7)
        QrPatterns.placePositionProbe(0, dimension - 7, grid, 7)

        val alignments = QrTables.alignmentPositions[qrCodeVersion - 1]

        for (my in alignments.indices) {
            for (mx in alignments.indices) {
                val xPos = alignments[mx]
                val yPos = alignments[my]

                // An alignment center already taken, such as one overlapping a probe, is skipped
                // so probes are not overwritten.
                if (grid[yPos][xPos] != null) continue

                for (y in -2..2) {
                    for (x in -2..2) {
                        // The 5x5 pattern is dark on its outer ring and at the center, light in
                        // between.
                        val dark = y == -2 || y == 2 || x == -2 || x == 2 || y == 0 && x == 0

                        grid[yPos + y][xPos + x] = GridCell(dark, yPos + y, xPos + x, dimension, CellKind(2, 11))
                    }
                }
            }
        }

        for (y in 8 until dimension - 8) {
            // Timing cells along index 6 alternate dark on even positions and only fill free
            // cells, so alignment cells crossing the line remain.
            if (grid[y][6] == null) grid[y][6] = GridCell(y % 2 == 0, y, 6, dimension, CellKind(3, 11))
        }

        for (x in 8 until dimension - 8) {
            if (grid[6][x] == null) grid[6][x] = GridCell(x % 2 == 0, 6, x, dimension, CellKind(3, 11))
        }

        // Format information, BCH encoded and masked

        val formatData = ((ErrorCorrection.bits(ErrorCorrection.Level.MEDIUM) shl 3) or ErrorCorrection.Mask.MODULUS_ZERO.ordinal) shl 10
        // Polynomial division over bits: the generator is shifted under the highest set bit and
        // xored out until the remainder is shorter than the 11-bit generator, leaving at most 10
        // bits.
        var bch = formatData

        while (true) {
            val remainderLength = bitLength(bch)
            val generatorLength = bitLength(0b10100110111)

            if (remainderLength - generatorLength < 0) {
                break
            }

            bch = bch xor (0b10100110111 shl (remainderLength - generatorLength))
        }

        // The 15-bit word is data bits plus remainder, then xored with 21522 before placement.
        val formatInfo = (formatData or bch) xor 21522

        for (bitIndex in 0 until 15) {
            val isDark = formatInfo shr bitIndex and 1 == 1

            // Bits 0-5 go to positions 0-5, bits 6-7 skip position 6 to 7-8, and bits 8-14 go to
            // dimension-7 up to dimension-1.
            if (bitIndex < 6) {
                QrPatterns.setCellFlag(bitIndex, 8, isDark, grid)
            } else if (bitIndex < 8) {
                QrPatterns.setCellFlag(bitIndex + 1, 8, isDark, grid)
            } else {
                QrPatterns.setCellFlag(dimension - 15 + bitIndex, 8, isDark, grid)
            }
        }

        for (bitIndex in 0 until 15) {
            val isDark = formatInfo shr bitIndex and 1 == 1

            // The second copy uses the other axis: bits 0-7 at dimension-1 down to dimension-8,
            // bit 8 at 7, bits 9-14 at 5 down to 0, again skipping 6.
            if (bitIndex < 8) {
                QrPatterns.setCellFlag(8, dimension - bitIndex - 1, isDark, grid)
            } else if (bitIndex < 9) {
                QrPatterns.setCellFlag(8, 15 - bitIndex, isDark, grid)
            } else {
                QrPatterns.setCellFlag(8, 15 - bitIndex - 1, isDark, grid)
            }
        }

        // This cell is always set dark regardless of the format bits.
        QrPatterns.setCellFlag(dimension - 8, 8, true, grid)

        if (qrCodeVersion >= 7) {
            // Version information, BCH encoded

            val versionData = qrCodeVersion shl 12

            // Same division with a 13-bit generator; e.g. version 7 starts from 7 shl 12 = 28672,
            // and the 12-bit remainder completes an 18-bit word.
            var remainder = versionData

            while (true) {
                val remainderLength = bitLength(remainder)
                val generatorLength = bitLength(0b1111100100101)

                if (remainderLength - generatorLength < 0) {
                    break
                }

                remainder = remainder xor (0b1111100100101 shl (remainderLength - generatorLength))
            }

            val versionInfo = versionData or remainder

            for (index in 0 until 18) {
                val isDark = versionInfo shr index and 1 == 1

                // Bit index i lands at row i/3 and column dimension-11 + i%3; for version 7 the
                // columns are 34 to 36.
                val edgeOffset = index / 3
                val bandPosition = index % 3 + dimension - 8 - 3

                val gridCell = grid[edgeOffset][bandPosition]

                if (gridCell != null) {
                    gridCell.isDark = isDark
                } else {
                    grid[edgeOffset][bandPosition] = GridCell(isDark, edgeOffset, bandPosition, dimension, CellKind(4, 11))
                }
            }

            for (index in 0 until 18) {
                val isDark = versionInfo shr index and 1 == 1

                // The second copy mirrors the first, swapping rows and columns.
                val bandPosition = dimension - 8 - 3 + index % 3
                val edgeOffset = index / 3

                val gridCell = grid[bandPosition][edgeOffset]

                if (gridCell != null) {
                    gridCell.isDark = isDark
                } else {
                    grid[bandPosition][edgeOffset] = GridCell(isDark, bandPosition, edgeOffset, dimension, CellKind(4, 11))
                }
            }
        }

        // One table row per version and level, four levels per version; a row of 3 entries is one
        // block group, otherwise two groups.
        val errorCorrectionBlocks = BlockSpec.table[(qrCodeVersion - 1) * 4 + ErrorCorrection.Level.MEDIUM.ordinal]

        val blocks = if (errorCorrectionBlocks.size == 3) {
            val repeat = errorCorrectionBlocks[0]

            val totalCodeWords = errorCorrectionBlocks[1]
            val dataCodeWords = errorCorrectionBlocks[2]

            val blockSpec = BlockSpec(totalCodeWords, dataCodeWords)

            // E.g. a row [2, 100, 80] gives two blocks of 100 codewords with 80 data codewords
            // each; all entries share one BlockSpec instance.
            Array(repeat) {
                blockSpec
            }
        } else {
            val repeat1 = errorCorrectionBlocks[0]
            val repeat2 = errorCorrectionBlocks[3]
            val totalCodeWords1 = errorCorrectionBlocks[1]
            val dataCodeWords1 = errorCorrectionBlocks[2]
            val totalCodeWords2 = errorCorrectionBlocks[4]
            val dataCodeWords2 = errorCorrectionBlocks[5]

            val blockSpec1 = BlockSpec(totalCodeWords1, dataCodeWords1)
            val blockSpec2 = BlockSpec(totalCodeWords2, dataCodeWords2)

            // The first repeat1 blocks use the first group's sizes and the rest use the second
            // group's.
            Array(repeat1 + repeat2) {
                if (it < repeat1) {
                    blockSpec1
                } else {
                    blockSpec2
                }
            }
        }

        val bitArray = BitArray()

        bitArray.appendBits(ModeIndicator.of(qrEncoder.mode), 4)

        val charCount = qrEncoder.charCount()

        // Width of the character count field depends on version and mode
        val bitCount = if (qrCodeVersion in 1..9) {
            when (qrEncoder.mode) {
                ModeIndicator.Mode.NUMERIC -> 10
                ModeIndicator.Mode.ALPHANUMERIC -> 9
                ModeIndicator.Mode.BYTE -> 8
            }
        } else if (qrCodeVersion in 1..26) {
            when (qrEncoder.mode) {
                ModeIndicator.Mode.NUMERIC -> 12
                ModeIndicator.Mode.ALPHANUMERIC -> 11
                ModeIndicator.Mode.BYTE -> 16
            }
        } else if (qrCodeVersion in 1..40) {
            when (qrEncoder.mode) {
                ModeIndicator.Mode.NUMERIC -> 14
                ModeIndicator.Mode.ALPHANUMERIC -> 13
                ModeIndicator.Mode.BYTE -> 16
            }
        } else {
            throw IllegalArgumentException("'type' must be greater than 0 and cannot be greater than 40: $qrCodeVersion")
        }

        bitArray.appendBits(charCount, bitCount)

        qrEncoder.encode(bitArray)

        var dataCapacity = 0

        for (i in blocks.indices) {
            dataCapacity += blocks[i].dataCodewords
        }

        val totalBits = dataCapacity * 8

        // Throws when the encoded bits exceed the data capacity, which happens only when the
        // version was forced to 40 without enough room.
        require(bitArray.size <= totalBits) { "Code length overflow (${bitArray.size} > $totalBits)" }

        // The four-bit zero terminator is added only if it fits.
        if (bitArray.size + 4 <= totalBits) {
            bitArray.appendBits(0, 4)
        }

        while (bitArray.size % 8 != 0) {
            bitArray.appendBit(false)
        }

        // Fill the remaining capacity with alternating pad bytes
        while (bitArray.size < totalBits) {
            // E.g. 128 capacity bits with 61 used: byte padding brings this to 64, then the bytes
            // 236 and 17 alternate four times each to reach 128.
            bitArray.appendBits(236, 8)

            if (bitArray.size >= totalBits) break

            bitArray.appendBits(17, 8)
        }

        val blockDataCodewords = Array(blocks.size) { IntArray(0) }
        val blockEccCodewords = Array(blocks.size) { IntArray(0) }

        var totalCodewords = 0
        var maxDataCodewords = 0
        var maxEccCodewords = 0
        var dataOffset = 0

        // Reed-Solomon error correction codewords per block
        for (b in blocks.indices) {
            val block = blocks[b]

            val dataCount = block.dataCodewords
            val eccCount = block.totalCodewords - dataCount

            totalCodewords += block.totalCodewords

            if (maxDataCodewords < dataCount) maxDataCodewords = dataCount

            if (maxEccCodewords < eccCount) maxEccCodewords = eccCount

            val dataBlock = IntArray(dataCount)

            // Each block takes the next dataCount bytes of the bit array in order, masked to
            // 0-255.
            for (j in dataBlock.indices) dataBlock[j] = bitArray.array[j + dataOffset] and 0xff

            blockDataCodewords[b] = dataBlock

            dataOffset += dataCount

            var errorCorrectionPoly = Polynomial(intArrayOf(1), 0)

            // Builds the generator as the product of (x + exp(i)) for i below eccCount, so it has
            // eccCount+1 coefficients; multiplication adds logs and xors products into each
            // degree.
            for (i in 0 until eccCount) {
                val factor = Polynomial(intArrayOf(1, GaloisField.exp(i)), 0)

                val errorCorrectionCoefficients = errorCorrectionPoly.coefficients
                val factorCoefficients = factor.coefficients

                val product = IntArray(errorCorrectionCoefficients.size + factorCoefficients.size - 1)

                for (k in product.indices) {
                    product[k] = 0
                }

                for (j in errorCorrectionCoefficients.indices) {
                    for (k in factorCoefficients.indices) {
                        product[j + k] =
                            product[j + k] xor GaloisField.exp(
                                (GaloisField.logTable[errorCorrectionPoly.coefficients[j]] + GaloisField.logTable[factor.coefficients[k]])
                            )
                    }
                }

                errorCorrectionPoly = Polynomial(product, 0)
            }

            // The data block gets the generator's degree as its second argument before the
            // remainder is taken, so the remainder supplies the error correction codewords.
            val modPoly = Polynomial(dataBlock, errorCorrectionPoly.coefficients.size - 1)

            val result = modPoly.remainder(errorCorrectionPoly)

            val eccCodewords = IntArray(errorCorrectionPoly.coefficients.size - 1)

            // Keeps the last eccCodewords.size coefficients of the result and left-pads with 0 when
            // there are fewer.
            for (i in eccCodewords.indices) {
                val modIndex = i + result.coefficients.size - eccCodewords.size
                eccCodewords[i] = if (modIndex >= 0) result.coefficients[modIndex] else 0
            }

            blockEccCodewords[b] = eccCodewords
        }

        // Interleave data codewords, then error correction codewords
        val result = IntArray(totalCodewords)
        var index = 0

        // Round-robin by codeword index: all blocks' j-th data codeword before any j+1-th; a
        // shorter block is skipped once exhausted, e.g. blocks of 15 and 16 give only the second
        // at j = 15.
        for (j in 0 until maxDataCodewords) {
            for (r in blocks.indices) {
                if (j < blockDataCodewords[r].size) {
                    result[index] = blockDataCodewords[r][j]
                    index++
                }
            }
        }

        for (j in 0 until maxEccCodewords) {
            for (r in blocks.indices) {
                if (j < blockEccCodewords[r].size) {
                    result[index] = blockEccCodewords[r][j]
                    index++
                }
            }
        }

        // Place the codewords in zigzag column pairs, applying the mask
        var bitIndex = 7
        var byteIndex = 0

        // Placement starts at the bottom-right corner and moves upward first.
        var column = dimension - 1
        var increment = -1
        var row = column

        while (column > 0) {
            // Column 6 holds the vertical timing line, so the pair shifts left by one from there.
            if (column == 6) column -= 1

            while (true) {
                for (j in 0 until 2) {
                    val columnSet = column - j

                    // Occupied cells are skipped and do not consume a bit, so data fills only free
                    // cells.
                    if (grid[row][columnSet] != null) continue

                    var dark = false

                    if (byteIndex < result.size) {
                        // Bits are taken most significant first; once all codewords are used,
                        // remaining cells start light before masking.
                        dark = result[byteIndex] ushr bitIndex and 1 == 1
                    }

                    var mask = false

                    when (ErrorCorrection.Mask.MODULUS_ZERO) {
                        // Only the first branch runs because the subject is a constant; it inverts
                        // cells where row plus column is even.
                        ErrorCorrection.Mask.MODULUS_ZERO -> mask = (row + columnSet) % 2 == 0

                        ErrorCorrection.Mask.MODULUS_ONE -> mask = row % 2 == 0

                        ErrorCorrection.Mask.MODULUS_TWO -> mask = columnSet % 3 == 0

                        ErrorCorrection.Mask.MODULUS_THREE -> mask = (row + columnSet) % 3 == 0

                        ErrorCorrection.Mask.MODULUS_FOUR -> mask = (columnSet / 3 + row / 2) % 2 == 0

                        ErrorCorrection.Mask.MODULUS_FIVE -> mask = row * columnSet % 2 + row * columnSet % 3 == 0

                        ErrorCorrection.Mask.MODULUS_SIX -> mask = (row * columnSet % 2 + row * columnSet % 3) % 2 == 0

                        ErrorCorrection.Mask.MODULUS_SEVEN -> mask = ((row + columnSet) % 2 + row * columnSet % 3) % 2 == 0
                    }

                    if (mask) dark = !dark

                    val cell = grid[row][columnSet]

                    if (cell != null) {
                        cell.isDark = dark
                    } else {
                        grid[row][columnSet] = GridCell(dark, row, columnSet, dimension, CellKind(4, 11))
                    }

                    bitIndex -= 1

                    if (bitIndex == -1) {
                        byteIndex += 1
                        bitIndex = 7
                    }
                }

                row += increment

                // Stepping past an edge undoes the step, reverses direction and moves to the next
                // column pair, so the path snakes up and down until column reaches 0.
                if (row < 0 || dimension <= row) {
                    row -= increment
                    increment = -increment

                    column -= 2
                    break
                }
            }
        }

        // Draw each cell as a 25x25 pixel square

        val qrCanvas = BitmapCanvas(dimension * 25, dimension * 25)

        // Each cell becomes a 25x25 square at column*25, row*25, so version 1 gives a 525x525
        // bitmap; null cells are not drawn.
        for (i in grid.indices) {
            for (j in grid[i].indices) {
                val cell = grid[i][j] ?: continue

                val cellCanvas = BitmapCanvas(25, 25)

                when {
                    // Only dark cells are painted black; every other cell is painted white.
                    cell.isDark -> cellCanvas.fill(Color.BLACK)
                    cell.kind.type != 5 -> cellCanvas.fill(Color.WHITE)
                    else -> cellCanvas.fill(Color.WHITE)
                }

                qrCanvas.canvas.drawBitmap(cellCanvas.bitmap!!, (j * 25).toFloat(), (i * 25).toFloat(), null)
            }
        }

        // Without a bitmap the image view keeps its previous content.
        val bitmap = qrCanvas.bitmap ?: return

        _viewImageQRCode.setImageBitmap(bitmap)
    }
}
