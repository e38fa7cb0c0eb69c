package ai.systema.helper.internal

/**
 * Uppercase table; lowercase output is produced afterwards by lowercase().
 */
private val hexCode = "0123456789ABCDEF"

/**
 * Converts a byte array to a hexadecimal string.
 *
 * @param lowerCase If true, the resulting hexadecimal string will use lowercase letters.
 * @return The hexadecimal representation of the byte array.
 */
fun ByteArray.toHex(lowerCase: Boolean = false): String {
    val r = StringBuilder(size * 2)
    forEach { b ->
        r.append(hexCode[(b.toInt() shr 4) and 0xF])
        r.append(hexCode[(b.toInt()) and 0xF])
    }
    return if (lowerCase) r.toString().lowercase() else r.toString()
}
