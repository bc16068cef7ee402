package vn.torlavio.climate.protocol

/**
 * A MEGA setting with its value range, unit and choice options.
 */
data class MegaSetting(
    val index: Int,
    val key: String,
    val label: String,
    val kind: Kind,
    val min: Int = 0,
    val max: Int = 0xFF,
    val unit: String = "",
    val options: List<String> = emptyList(),
    val advanced: Boolean = false,
) {
    /**
     * Defaults min 0 and max 0xFF span one unsigned byte; options hold CHOICE labels.
     */
    enum class Kind {
        TOGGLE,
        NUMBER,
        CHOICE,
        BITS
    }
}
