package quasanix.deviceinfo.views.tools.generaltoolkit.holiday

import java.util.Date

/**
 * One row of the holiday list: its date, its name (desc) and delta, the whole days from the
 * holiday to today (positive once passed, 0 today, negative before).
 */
class Holiday {
    var date: Date = Date()
    var desc: String = ""
    var delta: Int = 0
}
