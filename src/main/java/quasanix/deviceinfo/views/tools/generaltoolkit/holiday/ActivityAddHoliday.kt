/*
 * Collects a holiday name, a date picked in a calendar dialog and a description, and saves them
 * through AppPreferences.addMyHoliday. The date text view is filled only by the picker callback,
 * as yyyy-MM-dd text. The repeat switch updates repeatByYear, and the save listener reads that
 * field, so the switch state at the moment of saving is what gets stored. Saving requires a
 * non-empty name and date, and after a save every entry of the stored holiday set is logged.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit.holiday

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.datetime.datePicker

import java.text.SimpleDateFormat

import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.views.BaseActivity

class ActivityAddHoliday : BaseActivity() {
    lateinit var dateTextView: TextView
    private lateinit var nameEdit: EditText
    private lateinit var descEdit: EditText
    val TAG = "ActivityAddHoliday"
    /**
     * Kept as the text "true" or "false" and passed as is to addMyHoliday; it starts as "false",
     * so an untouched switch saves a non-repeating holiday.
     */
    private var repeatByYear = "false"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_holiday)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.t496)
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        nameEdit = findViewById(R.id.name)
        dateTextView = findViewById(R.id.date)
        descEdit = findViewById(R.id.desc)
        val button = findViewById<Button>(R.id.save)
        val repeat = findViewById<Switch>(R.id.repeat_sw)
        val dateButton = findViewById<ImageView>(R.id.dateButton)
        button.setOnClickListener {
            val name = nameEdit.text.toString()
            val date = dateTextView.text.toString()
            val desc = descEdit.text.toString()
            // Only name and date are required and the description may be empty; the name is not
            // trimmed, so a single space passes the check.
            if (name != "" && date != "") {
                AppPreferences.addMyHoliday(this, name, date, desc, repeatByYear)
                Toast.makeText(
                    this, "Holiday saved", Toast.LENGTH_SHORT
                ).show()
                // The stored set is read back only to log each entry; a null set logs nothing.
                val set = AppPreferences.getMyHolidaySet(this)
                set?.let {
                    for (d in set) {
                        Log.i(TAG, d)
                    }
                }
            } else {
                Toast.makeText(
                    this, "Holiday name or date is empty", Toast.LENGTH_SHORT
                ).show()
            }

        }
        dateButton.setOnClickListener {
            val dialog = MaterialDialog(this)
            // The picked date's time is formatted with the same pattern ActivityHoliday uses for
            // display, e.g. the 4th of July 2025 becomes "2025-07-04", which is also the text
            // later saved.
            dialog.datePicker { dialog, date ->
                val format = SimpleDateFormat("yyyy-MM-dd")
                val d = format.format(date.time)
                Log.i(TAG, d)
                dateTextView.text = d
            }
            dialog.show()
        }
        // Only the string form of isChecked is kept, so the saved value follows the last toggle
        // before Save is pressed.
        repeat.setOnCheckedChangeListener { compoundButton, isChecked ->
            repeatByYear = isChecked.toString()
        }


    }
}
