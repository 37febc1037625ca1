/*
 * Shows the holidays returned by HolidayUtils.getUsHolidayInfos in a RecyclerView, one row per
 * Holiday with its desc, its date and a status derived from its delta. A menu item opens
 * ActivityAddHoliday. The list is loaded only in onCreate and the adapter gets a fixed List, so
 * nothing here refreshes the rows while the activity stays alive.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit.holiday

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.views.BaseActivity

class ActivityHoliday : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var holidays: List<Holiday>

    private val TAG = "ActivityHoliday"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_holiday)
        recyclerView = findViewById(R.id.recycle)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title =  getString(R.string.t494)
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
        holidays = HolidayUtils.getUsHolidayInfos(this)
        recyclerView.adapter = MyAdapter(this, holidays);
        recyclerView.layoutManager = LinearLayoutManager(this)
    }


    // 主菜单
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflating into the given menu and returning true shows the add_my_holiday item that
        // onOptionsItemSelected handles.
        this.menuInflater.inflate(R.menu.holiday_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only add_my_holiday starts a screen here; every item, this one included, still goes to
        // the base implementation, and its result is returned.
        if (item.itemId == R.id.add_my_holiday) {
            Log.i(TAG, "添加节日信息")
            startActivity(Intent(this, ActivityAddHoliday::class.java))
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * Holds the list it was given and never changes it, so the item count is always the size of
     * that list.
     */
    class MyAdapter(private val context: Context, private val data: List<Holiday>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        /**
         * Looks up the four row views once per holder, so binding only sets their content.
         */
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var holidayName: TextView = itemView.findViewById(R.id.holiday_name)
            var date: TextView = itemView.findViewById(R.id.date)
            var left: TextView = itemView.findViewById(R.id.left)
            var passed: ImageView = itemView.findViewById(R.id.passed)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(context)
            return MyViewHolder(inflater.inflate(R.layout.activity_holiday_item, parent, false))
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // A new formatter is made on each bind, with the pattern "yyyy-MM-dd" that matches the
            // text ActivityAddHoliday saves.
            val format = SimpleDateFormat("yyyy-MM-dd")
            holder.holidayName.text = data[position].desc
            holder.date.text = format.format(data[position].date)
            // The sign of delta picks the state. A positive delta shows "passed" with the image
            // visible. Zero swaps the image to the bell and shows "now". A negative delta shows
            // the count, e.g. -12 gives "12 days left" with the image hidden.
            if (data[position].delta > 0) {
                holder.left.text = "passed"
                holder.passed.visibility = View.VISIBLE
            } else if (data[position].delta == 0) {
                holder.passed.setImageResource(R.drawable.bell)
                holder.left.text = "now"
            } else {
                holder.left.text = "${-data[position].delta} days left"
                holder.passed.visibility = View.INVISIBLE
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

}
