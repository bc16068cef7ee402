package vn.torlavio.climate.protocol

/**
 * Cấu hình Mega qua cổng nối tiếp. Giao thức:
 *  $S,<ver>,<n>,<v0>,...,<vn-1>   = phiên bản + số mục + giá trị
 *  $G                             = Mega in lại ngay
 *  $W,<id>,<val>                  = ghi một mục
 *  $R                             = reset mặc định
 *
 * Giá trị được ghi theo index, vì vậy CHỈ BỔ SUNG mục ở CUỐI schema - giữ nguyên id của mục cũ, không chèn giữa.
 */
data class MegaSettings(
    val version: Int = 0,
    val values: List<Int> = emptyList(),
    val loaded: Boolean = false
) {
    /**
     * Ids beyond the received values read as 0. This happens before the first $S line arrives or
     * when the Mega reports fewer items than the schema.
     */
    fun get(id: Int): Int = values.getOrElse(id) { 0 }

    companion object {

        /**
         * Id của mỗi mục là chỉ số giá trị bên Mega: chỉ thêm mục ở cuối, không đổi id của mục cũ.
         */
        val SCHEMA: List<MegaSetting> = listOf(
            MegaSetting(0, "turn_speed", "Ngưỡng tốc độ mở camera theo xi nhan", MegaSetting.Kind.NUMBER, min = 0, max = 200, unit = "km/h"),
            MegaSetting(1, "turn_hold", "Giữ camera sau nhịp nháy cuối", MegaSetting.Kind.NUMBER, min = 3, max = 50, unit = "×100 ms"),
            MegaSetting(2, "turn_hazard", "Đèn khẩn cấp cũng mở camera 360", MegaSetting.Kind.TOGGLE),
            MegaSetting(3, "turn_gears", "Số được bật xi nhan ra màn",
                MegaSetting.Kind.BITS, options = listOf("P", "N", "D")),
            MegaSetting(4, "turn_reverse", "Vẫn báo xi nhan khi số R", MegaSetting.Kind.TOGGLE),
            MegaSetting(5, "send_doors", "Gửi trạng thái cửa lên màn", MegaSetting.Kind.TOGGLE),
            MegaSetting(6, "send_trip", "Gửi máy tính hành trình lên màn", MegaSetting.Kind.TOGGLE),
            MegaSetting(7, "send_out", "Gửi nhiệt độ ngoài lên màn", MegaSetting.Kind.TOGGLE),
            MegaSetting(8, "out_src", "Nguồn nhiệt độ ngoài",
                MegaSetting.Kind.CHOICE, options = listOf("CAN 0x330", "CAN 0x509"), advanced = true),
            MegaSetting(9, "out_ofs", "Bù nhiệt độ ngoài", MegaSetting.Kind.NUMBER, min = -10, max = 10, unit = "°C"),
            MegaSetting(10, "debounce", "Chống bấm trùng trên màn", MegaSetting.Kind.NUMBER, min = 1, max = 40, unit = "×50 ms", advanced = true),
            MegaSetting(11, "defrost_btn", "Bỏ qua nút sấy kính thứ 2 trên màn", MegaSetting.Kind.TOGGLE, advanced = true),
            MegaSetting(12, "key_call", "Phím Call dùng làm phím Giọng nói", MegaSetting.Kind.TOGGLE, advanced = true),
            MegaSetting(13, "steer_mul", "Hệ số góc lái vạch lùi", MegaSetting.Kind.NUMBER, min = 1, max = 20, unit = "", advanced = true),
            MegaSetting(14, "steer_inv", "Đảo chiều vạch lùi", MegaSetting.Kind.TOGGLE, advanced = true)
        )

        const val REQUEST_GET = "\$G\n"
        const val REQUEST_UID = "\$I\n"
        const val REQUEST_LIVE = "\$L\n"
        const val RESET = "\$R\n"

        /**
         * The value is sent at its schema index, e.g. write(1, 20) gives "$W,1,20\n".
         */
        fun write(index: Int, value: Int) = "\$W,$index,$value\n"
        fun writeUid(hex16: String) = "\$J,$hex16\n"

        /** Đọc `$I,<hex16>`: "" nếu trống, null nếu không phải 16 ký tự hex. */
        fun parseUid(line: String): String? {
            // Lowercase hex is accepted and returned in uppercase.
            val body = line.trim().removePrefix("\$I,").trim().uppercase()
            if (body.isEmpty()) return ""
            return if (body.length == 16 && body.all { it in '0'..'9' || it in 'A'..'F' }) body else null
        }

        /** Đọc `$S,<ver>,<n>,<v0>,...`. Trả null nếu không phải dòng cấu hình. */
        fun parse(line: String, prev: MegaSettings): MegaSettings? {
            val f = line.removePrefix("\$").removeSuffix("\n").trim().split(',')
            // Only lines whose first field is exactly S and that carry a numeric version are
            // settings lines.
            if (f.getOrNull(0) != "S" || f.size < 2) return null
            val ver = f[1].trim().toIntOrNull() ?: return null
            // n is capped at the larger of the fields present and SCHEMA.size. A missing or
            // non-numeric count yields no values.
            val n = (f.getOrNull(2)?.trim()?.toIntOrNull() ?: 0)
                .coerceAtMost(maxOf(f.size - 3, SCHEMA.size))
            // Absent or non-numeric values become 0, e.g. "$S,3,4,1,2" gives version 3 and values
            // [1, 2, 0, 0].
            val vals = (0 until n).map { f.getOrNull(3 + it)?.trim()?.toIntOrNull() ?: 0 }
            return MegaSettings(version = ver, values = vals, loaded = true)
        }
    }
}
