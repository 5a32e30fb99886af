/*
 * Sorts each finding's rule id into one of three review categories, and any id outside both sets,
 * unknown ones included, counts as SECRET.
 */
package help.nacodex.app.prep

/**
 * Finding category for the review UI, derived from the rule id.
 */
enum class BlockKind {
    SECRET,
    DATA_FILE,
    CANNOT_SCAN,
    ;

    companion object {
        val DATA_FILE_IDS = setOf(
            "DB_FILE",
            "DB_DUMP_FILE",
            "SQL_DUMP_HEADER",
            "MAPPING_FILE_IN_ARCHIVE",
        )
        val CANNOT_SCAN_IDS = setOf(
            "NESTED_ARCHIVE_FILE",
            "VCS_DIRECTORY",
            "SYMLINK_IN_ARCHIVE",
            "UNSAFE_ARCHIVE_PATH",
        )

        /**
         * CANNOT_SCAN_IDS is checked first, so an id listed in both sets maps to CANNOT_SCAN.
         */
        fun of(ruleId: String): BlockKind = when (ruleId) {
            in CANNOT_SCAN_IDS -> CANNOT_SCAN
            in DATA_FILE_IDS -> DATA_FILE
            else -> SECRET
        }
    }
}
