package com.vellatra.doctor.data

data class SchemeSummary(
    val id: String,
    val code: String,
    val name: String,
    val tier: String,
    val status: String,
    val planVersion: String,
    val category: String,
    val evidenceMinSet: List<String> = emptyList(),
    val redFlags: List<String> = emptyList(),
    val surveillance: List<String> = emptyList(),
) {
    /**
     * Only the exact status "published" counts as reviewed; any other or unknown status shows the
     * pending label.
     */
    val reviewLabel: String
        get() = if (status == "published") "已复核" else "待复核"

    // Name up to the first full-width parenthesis or " / ", falling back to the full name if that leaves nothing.
    val shortName: String
        get() = name.substringBefore("（").substringBefore(" / ").trim().ifBlank { name }
}
