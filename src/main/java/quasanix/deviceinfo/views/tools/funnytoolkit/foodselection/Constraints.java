/*
 * Meal type strings stored after the colon in each food entry and used to filter foods by meal.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.foodselection;

public class Constraints {
    public static final String TYPE_BREAKFAST = "breakfast";
    public static final String TYPE_LUNCH = "lunch";
    public static final String TYPE_DINNER = "dinner";
}
