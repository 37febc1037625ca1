/*
 * Builds the current year's holiday list: twelve built-in holidays plus any the user saved in
 * preferences, each paired with its signed day distance from now. getUsHolidayInfos drives
 * everything, calling getWeekHoliday for rules such as "third Monday of January" and
 * calculateDelta for each distance, then sorts the list by that distance. Any exception ends the
 * build early, and the method returns whatever entries were already added.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit.holiday;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import quasanix.deviceinfo.db.preferences.AppPreferences;

public class HolidayUtils {

    /**
     * The year comes from the device clock, so the built-in entries always fall in the calendar
     * year of the call, while a saved holiday keeps its own stored year.
     */
    public static List<Holiday> getUsHolidayInfos (Context mContext) {
        List<Holiday> holidays = new ArrayList<>();
        // Calendar.set(year, month, day) below changes only the date fields, so every fixed-date
        // holiday carries the current time of day, while holidays parsed from "yyyy-MM-dd" sit at
        // midnight.
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Holiday h;
        try {
            // Month is zero-based here, so 0 is January; getWeekHoliday takes one-based months
            // instead.
            instance.set(year, 0, 1);
            h = new Holiday();
            h.setDate(instance.getTime());
            h.setDesc("New Year's Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            h = new Holiday();
            String weekHoliday = getWeekHoliday(year, 1, "Mon", 3);
            Date weekDay = sdf.parse(weekHoliday);
            h.setDate(weekDay);
            h.setDesc("Martin Luther King Jr. Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            h = new Holiday();
            weekHoliday = getWeekHoliday(year, 2, "Mon", 3);
            weekDay = sdf.parse(weekHoliday);
            h.setDate(weekDay);
            h.setDesc("President's Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            h = new Holiday();
            // A weekNum of 0 asks for the last matching weekday, here the last Monday of May.
            weekHoliday = getWeekHoliday(year, 5, "Mon", 0);
            weekDay = sdf.parse(weekHoliday);
            h.setDate(weekDay);
            h.setDesc("Memorial Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            instance.set(year, 5, 19);
            h = new Holiday();
            h.setDate(instance.getTime());
            h.setDesc("Juneteenth");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            instance.set(year, 6, 4);
            h = new Holiday();
            h.setDate(instance.getTime());
            h.setDesc("Independence Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);


            h = new Holiday();
            weekHoliday = getWeekHoliday(year, 9, "Mon", 1);
            weekDay = sdf.parse(weekHoliday);
            h.setDate(weekDay);
            h.setDesc("Labor Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            h = new Holiday();
            weekHoliday = getWeekHoliday(year, 10, "Mon", 2);
            weekDay = sdf.parse(weekHoliday);
            h.setDate(weekDay);
            h.setDesc("Columbus Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            instance.set(year, 10, 1);
            h = new Holiday();
            h.setDate(instance.getTime());
            h.setDesc("All Saints' Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            instance.set(year, 10, 11);
            h = new Holiday();
            h.setDate(instance.getTime());
            h.setDesc("Veterans Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            h = new Holiday();
            weekHoliday = getWeekHoliday(year, 11, "Thu", 4);
            weekDay = sdf.parse(weekHoliday);
            h.setDate(weekDay);
            h.setDesc("Thanksgiving Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            instance.set(year, 11, 25);
            h = new Holiday();
            h.setDate(instance.getTime());
            h.setDesc("Christmas Day");
            h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
            holidays.add(h);

            // Each saved entry reads "name:yyyy-MM-dd:desc:repeat". It is split once, at the colon
            // before the date, so a colon inside the name stays in the name; parse reads the date at
            // the start of index 1. An entry without a date throws and ends the whole build.
            Set<String> myHolidaySet = AppPreferences.getMyHolidaySet(mContext);
            if (myHolidaySet != null) {
                for (String myHoliday : myHolidaySet) {
                    String[] holidayInfo = myHoliday.split(":(?=\\p{Nd}{4}-\\p{Nd}{2}-\\p{Nd}{2})", 2);
                    h = new Holiday();
                    h.setDate(sdf.parse(holidayInfo[1]));
                    h.setDesc(holidayInfo[0]);
                    h.setDelta(calculateDelta(h.getDate(), new Date(System.currentTimeMillis())));
                    holidays.add(h);
                }
            }

            holidays.sort(new Comparator<Holiday>() {
                @Override
                public int compare(Holiday o1, Holiday o2) {
                    // A larger delta means an earlier date, so sorting by delta descending puts
                    // the list in calendar order: a holiday 30 days ago (30) comes before one 10
                    // days ahead (-10), since -10 - 30 is negative.
                    return o2.getDelta() - o1.getDelta();
                }
            });
        } catch (Exception e) {
            // The exception is only printed; entries added before it are still returned, unsorted
            // if the failure came before the sort.
            e.printStackTrace();
        }
        return holidays;
    }

    /**
     * Gives whole days from holiday to today. The result is positive for past dates and negative
     * for future ones. Both times are taken on the local clock and the division rounds down, so a
     * holiday 6 days 15 hours ago gives 6 and a midnight holiday tomorrow gives -1.
     */
    private static int calculateDelta(Date holiday, Date today) {
        TimeZone zone = TimeZone.getDefault();
        // Adding each instant's own zone offset turns both into local wall-clock milliseconds, so
        // a daylight-saving change between the two dates does not shift the count by an hour.
        long delta = Math.floorDiv(today.getTime() + zone.getOffset(today.getTime())
                - holiday.getTime() - zone.getOffset(holiday.getTime()), 24*60*60*1000L);
        return ((int) delta);
    }

    /**
     * Finds a weekday by its rank in a month by formatting each day with its English weekday name.
     * month is one-based; a weekNum n from 1 returns the nth match, 0 returns the last, and a
     * weekNum larger than the number of matches returns null. If November 1 falls on a Friday, the
     * Thursdays are the 7th, 14th, 21st and 28th, so weekNum 4 gives the 28th.
     */
    private static String getWeekHoliday(Integer year, Integer month, String name, int weekNum) throws Exception {
        List<String> matchingDates = new LinkedList<>();
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1; the day limit read next then fits that
        // month, such as 29 for a leap-year February.
        cal.set(year, month - 1, 1);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The "E" pattern is read in English whatever the device language, so name matches the
        // English short weekday text, such as "Mon".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd E", Locale.ENGLISH);
        // 日期格式化类
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String weeks[] = null;
        int weekIndex = 0;
        for (int i = 1; i <= maxDay; i++) {
            String sDate = year + "-";
            // Month and day are zero-padded so the string fits the "yyyy-MM-dd" pattern, both when
            // parsed here and when the caller parses the returned value.
            sDate += month < 10 ? "0" + month + "-" : month + "-";
            sDate += i < 10 ? "0" + i : i + "";
            // The date is parsed and formatted again only to get its weekday: the result is the
            // date, a space and the short weekday, so the last token of the split below is the
            // weekday.
            String format = simpleDateFormat.format(sdf.parse(sDate));
            Log.i("xxx",format);
            weeks = format.split(" ");
            if (name.equals(weeks[weeks.length-1])) {
                matchingDates.add(sDate);
                weekIndex++;
                // With weekNum 0 the loop never returns early and collects every match for the
                // check below.
                if (weekNum != 0 && weekIndex == weekNum) {
                    return sDate;
                }
            }
        }
        if (weekNum == 0) {
            // Every weekday occurs at least four times in a month, so the list is never empty here
            // and its last entry is the final occurrence.
            return matchingDates.get(matchingDates.size() - 1);
        }
        return null;
    }
}
