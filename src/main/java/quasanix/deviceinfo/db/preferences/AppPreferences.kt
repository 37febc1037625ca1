/*
 * Persists the app's settings and small records in one private SharedPreferences file, with a
 * getter and a setter per key. Scalar values (tool-kit view types, switches, counters, access
 * tokens and their times) go straight through an editor. List-like data is kept as string sets:
 * "name:type" text for foods, colon-joined text for holidays, JSON text for image compression,
 * watermark and pixelation presets, and bare names for favorites. Each add or delete on a set
 * reads the stored set, copies it into a new HashSet, changes the copy and writes it back. Getters
 * fall back to a default when a key is absent, so reading needs no prior setup.
 */
package quasanix.deviceinfo.db.preferences

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import quasanix.deviceinfo.utils.StringUtils

/**
 * Holds no data of its own besides tag; every call fetches the preferences afresh from the given
 * Context, so any Context of the app gives the same values and no initialization order is needed.
 */
object AppPreferences {
    /**
     * Log tag used only by isUserLogined when printing the stored user data.
     */
    var tag = "AppPreferences"
    /**
     * Name of the preferences file behind every key here; changing it would read from a fresh
     * empty file and leave earlier values unreachable.
     */
    const val NAME = "Picest"

    /**
     * apply() queues the disk write and returns at once, but the in-memory value changes
     * immediately, so a getter called right after already sees it; passing null removes the key,
     * so the getter returns "card" again.
     */
    @JvmStatic
    fun setImageToolKitViewType(context: Context, type: String?) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("image_tool_kit_view_type", type)
        editor.apply()
    }

    /**
     * Returns "card" when nothing has been stored; every ToolKitViewType getter in this object
     * uses the same "card" default.
     */
    @JvmStatic
    fun getImageToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("image_tool_kit_view_type", "card")
    }

    /**
     * Stored under its own key, so the sensor list keeps a layout choice independent of the image,
     * general and other tool kits.
     */
    @JvmStatic
    fun setSensorToolKitViewType(context: Context, type: String?) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("sensor_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getSensorToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("sensor_tool_kit_view_type", "card")
    }

    /**
     * Same pattern as the image setter, under general_tool_kit_view_type.
     */
    @JvmStatic
    fun setGeneralToolKitViewType(context: Context, type: String?) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("general_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getGeneralToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("general_tool_kit_view_type", "card")
    }

    /**
     * Same pattern as the image setter, under funny_tool_kit_view_type.
     */
    @JvmStatic
    fun setFunnyToolKitViewType(context: Context, type: String?) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("funny_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getFunnyToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("funny_tool_kit_view_type", "card")
    }

    // 食物
    @JvmStatic
    fun setFoodSet(context: Context, set: Set<String?>?) {
        // Replaces the whole food set at once; delFood only removes entries whose text equals
        // "name:type" exactly, so entries passed here need that form to be removable one by one.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putStringSet("food_set", set)
        editor.apply()
    }

    @JvmStatic
    fun getFoodSet(context: Context): Set<String>? {
        // Yields an empty set when nothing is stored; the returned set belongs to
        // SharedPreferences and must be copied before changing it, as addFood does.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getStringSet("food_set", HashSet())
    }

    /**
     * 添加食物
     *
     * @param context
     * @param foodName
     * @param foodType
     */
    @JvmStatic
    fun addFood(context: Context, foodName: String, foodType: String): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // A non-null default is supplied, so the stored set or an empty one always comes back
        // here.
        val foodSet = sp.getStringSet("food_set", HashSet())!!
        // The copy is needed because the set handed out by getStringSet must not be modified in
        // place, and writing a separate instance lets the editor record the change.
        val newFoodSet: MutableSet<String?> = HashSet()
        newFoodSet.addAll(foodSet)
        // Name and type are joined by a colon, so ("rice", "staple") is stored as "rice:staple";
        // adding the same pair twice leaves one entry, since the set ignores duplicates.
        newFoodSet.add("$foodName:$foodType")
        val editor = sp.edit()
        editor.putStringSet("food_set", newFoodSet)
        // commit() writes synchronously and returns true only when the write reached storage; that
        // result is the method's return value, unlike the apply-based setters which return
        // nothing.
        return editor.commit()
    }

    /**
     * 删除食物
     *
     * @param context
     * @param foodName
     * @param foodType
     */
    @JvmStatic
    fun delFood(context: Context, foodName: String, foodType: String): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val foodSet = sp.getStringSet("food_set", HashSet())!!
        val newFoodSet: MutableSet<String?> = HashSet()
        newFoodSet.addAll(foodSet)
        // Removes only an exact text match, so ("rice", "main") leaves "rice:staple" in place;
        // when nothing matches, the unchanged set is still written and commit's result is
        // returned.
        newFoodSet.remove("$foodName:$foodType")
        val editor = sp.edit()
        editor.putStringSet("food_set", newFoodSet)
        return editor.commit()
    }

    @JvmStatic
    fun getAllImageCompressionParam(context: Context): Set<String>? {
        // Each element is the JSON text of one preset as built by addImageCompressionParam, in no
        // particular order; callers parse each with JSONObject.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getStringSet("image_compression_param", HashSet())
    }

    //增加图片压缩参数
    @JvmStatic
    @Throws(JSONException::class)
    fun addImageCompressionParam(
        context: Context,
        paramName: String?,
        maxSize: Int,
        maxPx: Int
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imageCompressionParam = sp.getStringSet("image_compression_param", HashSet())
        // One preset becomes one JSON string, e.g. name "small", maxSize 200, maxPx 1080 gives
        // {"paramName":"small","maxSize":200,"maxPx":1080}; two presets with the same name but
        // other values are both kept, because the set compares whole strings.
        val jsonObject = JSONObject()
        jsonObject.put("paramName", paramName)
        jsonObject.put("maxSize", maxSize)
        jsonObject.put("maxPx", maxPx)
        val newImageCompressionParam: MutableSet<String?> = HashSet()
        newImageCompressionParam.addAll(imageCompressionParam!!)
        // The stored element is the serialized text, not the object, so later lookups must parse
        // it again.
        newImageCompressionParam.add(jsonObject.toString())
        val editor = sp.edit()
        editor.putStringSet("image_compression_param", newImageCompressionParam)
        return editor.commit()
    }

    //删除图片压缩参数
    @JvmStatic
    @Throws(JSONException::class)
    fun delImageCompressionParam(
        context: Context,
        paramName: String?,
        maxSize: Int,
        maxPx: Int
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imageCompressionParam = sp.getStringSet("image_compression_param", HashSet())
        // The keys must be put in the same order and with the same values as in
        // addImageCompressionParam, since removal compares serialized text; a preset saved with
        // maxPx 1080 is not removed by a call passing 1024.
        val jsonObject = JSONObject()
        jsonObject.put("paramName", paramName)
        jsonObject.put("maxSize", maxSize)
        jsonObject.put("maxPx", maxPx)
        val newImageCompressionParam: MutableSet<String?> = HashSet()
        newImageCompressionParam.addAll(imageCompressionParam!!)
        newImageCompressionParam.remove(jsonObject.toString())
        val editor = sp.edit()
        editor.putStringSet("image_compression_param", newImageCompressionParam)
        return editor.commit()
    }

    //读取图片压缩参数
    @Throws(JSONException::class)
    fun getImageCompressionParam(context: Context, paramName: String): JSONObject? {
        // Lacks @JvmStatic, so Java callers reach it through AppPreferences.INSTANCE, unlike most
        // methods here.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imageCompressionParam = sp.getStringSet("image_compression_param", HashSet())!!
        // Parses presets one by one and returns the first whose paramName equals the argument, or
        // null when none does; if several share a name, which one is found depends on set
        // iteration order, and a stored string that is not valid JSON makes this throw
        // JSONException.
        for (param in imageCompressionParam) {
            val jsonObject = JSONObject(param)
            if (jsonObject.getString("paramName") == paramName) {
                return jsonObject
            }
        }
        return null
    }

    //增加图片水印参数
    @JvmStatic
    @Throws(JSONException::class)
    fun addImageWatermarkParam(
        context: Context,
        paramName: String?,
        watermark: String?,
        model: Int,
        textSize: Int,
        textAlpha: Int,
        textRotation: Int,
        textX: Double,
        textY: Double,
        textColor: Int,
        shadowColor: Int
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imageWaterParam = sp.getStringSet("image_water_param", HashSet())
        // Ten fields make up one watermark preset; textX and textY are put as doubles, so a later
        // delete must pass exactly equal doubles for its serialized text to match this one.
        val jsonObject = JSONObject()
        jsonObject.put("paramName", paramName)
        jsonObject.put("watermark", watermark)
        jsonObject.put("model", model)
        jsonObject.put("textSize", textSize)
        jsonObject.put("textAlpha", textAlpha)
        jsonObject.put("textRotation", textRotation)
        jsonObject.put("textX", textX)
        jsonObject.put("textY", textY)
        jsonObject.put("textColor", textColor)
        jsonObject.put("shadowColor", shadowColor)
        val newImageWaterParam: MutableSet<String?> = HashSet()
        newImageWaterParam.addAll(imageWaterParam!!)
        // Presets differing in any single field, such as textColor, are stored as separate entries
        // even under the same paramName.
        newImageWaterParam.add(jsonObject.toString())
        val editor = sp.edit()
        editor.putStringSet("image_water_param", newImageWaterParam)
        return editor.commit()
    }

    //删除图片水印参数
    @JvmStatic
    @Throws(JSONException::class)
    fun delImageWatermarkParam(
        context: Context,
        paramName: String?,
        watermark: String?,
        model: Int,
        textSize: Int,
        textAlpha: Int,
        textRotation: Int,
        textX: Double,
        textY: Double,
        textColor: Int,
        shadowColor: Int
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imageWaterParam = sp.getStringSet("image_water_param", HashSet())
        // Rebuilds the preset text with the same key order as addImageWatermarkParam; a preset
        // stored with textAlpha 128 stays when this is called with 127.
        val jsonObject = JSONObject()
        jsonObject.put("paramName", paramName)
        jsonObject.put("watermark", watermark)
        jsonObject.put("model", model)
        jsonObject.put("textSize", textSize)
        jsonObject.put("textAlpha", textAlpha)
        jsonObject.put("textRotation", textRotation)
        jsonObject.put("textX", textX)
        jsonObject.put("textY", textY)
        jsonObject.put("textColor", textColor)
        jsonObject.put("shadowColor", shadowColor)

        val newImageWaterParam: MutableSet<String?> = HashSet()
        newImageWaterParam.addAll(imageWaterParam!!)
        // Removal is by string equality of the whole JSON text, so all ten arguments take part in
        // the match.
        newImageWaterParam.remove(jsonObject.toString())
        val editor = sp.edit()
        editor.putStringSet("image_water_param", newImageWaterParam)
        return editor.commit()
    }

    @JvmStatic
    fun getAllImageWatermarkParam(context: Context): Set<String>? {
        // Reads the image_water_param key that the add and delete methods write; an empty set
        // comes back when no preset was saved.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getStringSet("image_water_param", HashSet())
    }

    //增加图片像素化参数
    @JvmStatic
    @Throws(JSONException::class)
    fun addImagePixelParam(
        context: Context,
        paramName: String?,
        isSquareEnable: Boolean,
        isCircleEnable: Boolean,
        isDiamondEnable: Boolean,
        resolution: Int
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imagePixelParam = sp.getStringSet("image_pixel_param", HashSet())
        // Three shape flags are stored as JSON booleans beside an integer resolution; a preset
        // with all three flags false is stored like any other.
        val jsonObject = JSONObject()
        jsonObject.put("paramName", paramName)
        jsonObject.put("isSquareEnable", isSquareEnable)
        jsonObject.put("isCircleEnable", isCircleEnable)
        jsonObject.put("isDiamondEnable", isDiamondEnable)
        jsonObject.put("resolution", resolution)
        val newImagePixelParam: MutableSet<String?> = HashSet()
        newImagePixelParam.addAll(imagePixelParam!!)
        newImagePixelParam.add(jsonObject.toString())
        val editor = sp.edit()
        editor.putStringSet("image_pixel_param", newImagePixelParam)
        return editor.commit()
    }

    //删除图片像素化参数
    @JvmStatic
    @Throws(JSONException::class)
    fun delImagePixelParam(
        context: Context,
        paramName: String?,
        isSquareEnable: Boolean,
        isCircleEnable: Boolean,
        isDiamondEnable: Boolean,
        resolution: Int
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val imagePixelParam = sp.getStringSet("image_pixel_param", HashSet())
        // Must mirror the key order and values of addImagePixelParam, e.g. flags true,false,false
        // with resolution 20 only remove the entry saved with those same four values.
        val jsonObject = JSONObject()
        jsonObject.put("paramName", paramName)
        jsonObject.put("isSquareEnable", isSquareEnable)
        jsonObject.put("isCircleEnable", isCircleEnable)
        jsonObject.put("isDiamondEnable", isDiamondEnable)
        jsonObject.put("resolution", resolution)

        val newImagePixelParam: MutableSet<String?> = HashSet()
        newImagePixelParam.addAll(imagePixelParam!!)
        newImagePixelParam.remove(jsonObject.toString())
        val editor = sp.edit()
        editor.putStringSet("image_pixel_param", newImagePixelParam)
        return editor.commit()
    }

    @JvmStatic
    fun getAllImagePixelParam(context: Context): Set<String>? {
        // Returns the raw JSON strings written by addImagePixelParam, or an empty set when none
        // exist.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getStringSet("image_pixel_param", HashSet())
    }

    /*
      收藏系列
     */

    /**
     * 添加收藏夹
     *
     * @param context
     * @param functionName
     */
    @JvmStatic
    fun addFavoriteFunction(context: Context, functionName: String): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val favoriteFunctions = sp.getStringSet("favorite_function", HashSet())!!
        val newFavoriteFunction: MutableSet<String?> = HashSet()
        newFavoriteFunction.addAll(favoriteFunctions)
        // Stores the bare function name; adding a name already present leaves the set as it was,
        // but the write still runs and its commit result is returned.
        newFavoriteFunction.add(functionName)
        val editor = sp.edit()
        editor.putStringSet("favorite_function", newFavoriteFunction)
        return editor.commit()
    }

    /**
     * 删除收藏夹
     *
     * @param context
     * @param functionName
     */
    @JvmStatic
    fun delFavoriteFunction(context: Context, functionName: String): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val favoriteFunctions = sp.getStringSet("favorite_function", HashSet())!!
        val newFavoriteFunction: MutableSet<String?> = HashSet()
        newFavoriteFunction.addAll(favoriteFunctions)
        // Removing a name that is not present still rewrites the set and returns commit's result,
        // so true does not mean an entry was deleted.
        newFavoriteFunction.remove(functionName)
        val editor = sp.edit()
        editor.putStringSet("favorite_function", newFavoriteFunction)
        return editor.commit()
    }

    /**
     * 是否已收藏
     *
     * @param context
     * @param functionName
     */
    @JvmStatic
    fun isFavoriteFunction(context: Context, functionName: String): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val favoriteFunctions = sp.getStringSet("favorite_function", HashSet())!!
        // Scans for an equal name and stops at the first hit; with no stored set the empty default
        // makes the answer false.
        for (favoriteFunction in favoriteFunctions) {
            if (favoriteFunction == functionName) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun setFavoriteToolKitViewType(context: Context, type: String?) {

        // Same pattern as the other view-type setters, under favorite_tool_kit_view_type.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("favorite_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getFavoriteToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("favorite_tool_kit_view_type", "card")
    }

    @JvmStatic
    fun setDeveloperToolKitViewType(context: Context, type: String?) {

        // Same pattern as the other view-type setters, under developer_tool_kit_view_type.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("developer_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getDeveloperToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("developer_tool_kit_view_type", "card")
    }

    @JvmStatic
    fun setAIToolKitViewType(context: Context, type: String?) {

        // Same pattern as the other view-type setters, under ai_tool_kit_view_type.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("ai_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getAIToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("ai_tool_kit_view_type", "card")
    }

    /**
     * OCR
     */
    @JvmStatic
    fun setOCRAccessToken(context: Context, accessToken: String?) {

        // Stored with apply(); passing null removes the key, after which the getter falls back to
        // "".
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("ocr_access_token", accessToken)
        editor.apply()
    }

    @JvmStatic
    fun getOCRAccessToken(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Returns "" rather than null when no token has been saved.
        return sp.getString("ocr_access_token", "")
    }

    @JvmStatic
    fun setOCRAccessTokenCreateTime(context: Context, createTime: Long) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Kept apart from the token itself, so saving a token does not update this time; callers
        // set both.
        editor.putLong("ocr_access_token_create_time", createTime)
        editor.apply()
    }

    @JvmStatic
    fun getOCRAccessTokenCreateTime(context: Context): Long {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Returns 0 until a creation time has been stored.
        return sp.getLong("ocr_access_token_create_time", 0L)
    }

    @JvmStatic
    fun getOCRCount(context: Context): Int {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Counter shared by addOCRCount, delOCRCount and setOCRCount; 0 when unset.
        return sp.getInt("ocr_count", 0)
    }

    @JvmStatic
    fun addOCRCount(context: Context) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Reads the current value through getOCRCount and adds one, so a stored 4 becomes 5; the
        // commit result is discarded.
        val count = getOCRCount(context) + 1
        val editor = sp.edit()
        editor.putInt("ocr_count", count)
        editor.commit()
    }

    @JvmStatic
    fun delOCRCount(context: Context) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Subtracts one from the stored value with no floor, so 2 becomes 1 and 0 becomes -1.
        val count = getOCRCount(context) - 1
        val editor = sp.edit()
        editor.putInt("ocr_count", count)
        editor.commit()
    }

    @JvmStatic
    fun setOCRCount(context: Context, count: Int) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Overwrites the counter with apply(), whereas the increment and decrement use commit().
        editor.putInt("ocr_count", count)
        editor.apply()
    }

    @JvmStatic
    fun setOCRUseUpTime(context: Context, time: Long) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Stored as a plain long; the getter returns 0 until this is called.
        editor.putLong("ocr_use_up_time", time)
        editor.apply()
    }

    @JvmStatic
    fun getOCRUseUpTime(context: Context): Long {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getLong("ocr_use_up_time", 0L)
    }

    @JvmStatic
    fun setAnimalRecogniseAccessToken(context: Context, accessToken: String?) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Same storage rules as the OCR token: null removes the key and the getter then returns
        // "".
        editor.putString("animal_recognise_access_token", accessToken)
        editor.apply()
    }

    @JvmStatic
    fun getAnimalRecogniseAccessToken(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("animal_recognise_access_token", "")
    }

    @JvmStatic
    fun setAnimalRecogniseAccessTokenCreateTime(context: Context, createTime: Long) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Stored separately from the animal token and not updated when the token changes.
        editor.putLong("animal_recognise_access_token_create_time", createTime)
        editor.apply()
    }

    @JvmStatic
    fun getAnimalRecogniseAccessTokenCreateTime(context: Context): Long {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getLong("animal_recognise_access_token_create_time", 0L)
    }

    @JvmStatic
    fun getAnimalCount(context: Context): Int {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Counter for animal recognition, 0 when unset.
        return sp.getInt("animal_count", 0)
    }

    @JvmStatic
    fun addAnimalCount(context: Context) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Reads through getAnimalCount, adds one and commits synchronously, e.g. 7 becomes 8.
        val count = getAnimalCount(context) + 1
        val editor = sp.edit()
        editor.putInt("animal_count", count)
        editor.commit()
    }

    @JvmStatic
    fun delAnimalRCount(context: Context) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Subtracts one from animal_count without a floor, so 0 becomes -1.
        val count = getAnimalCount(context) - 1
        val editor = sp.edit()
        editor.putInt("animal_count", count)
        editor.commit()
    }

    @JvmStatic
    fun setAnimalCount(context: Context, count: Int) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Overwrites animal_count with apply() instead of commit().
        editor.putInt("animal_count", count)
        editor.apply()
    }

    @JvmStatic
    fun getAnimalUseUpTime(context: Context): Long {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Returns 0 until setAnimalUseUpTime has stored a time.
        return sp.getLong("animal_use_up_time", 0L)
    }

    @JvmStatic
    fun setAnimalUseUpTime(context: Context, time: Long) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putLong("animal_use_up_time", time)
        editor.apply()
    }

    @JvmStatic
    fun setTexttransAccessTokenCreateTime(context: Context, createTime: Long) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Creation time for the text-translation token, kept independent of the token value.
        editor.putLong("texttrans_access_token_create_time", createTime)
        editor.apply()
    }

    @JvmStatic
    fun getTexttransAccessTokenCreateTime(context: Context): Long {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getLong("texttrans_access_token_create_time", 0L)
    }

    @JvmStatic
    fun setTexttransAccessToken(context: Context, accessToken: String?) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Passing null removes the key, after which getTexttransAccessToken returns "".
        editor.putString("texttrans_access_token", accessToken)
        editor.apply()
    }

    @JvmStatic
    fun getTexttransAccessToken(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString("texttrans_access_token", "")
    }

    fun setUserDataJson(context: Context, userData: String?) {
        // Lacks @JvmStatic; the text stored here is later parsed by isUserLogined, which needs a
        // JSON object with long fields loginTime and expirationTime.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("user_data", userData)
        editor.apply()
    }

    fun getUserDataJson(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Returns "" when no user data has been saved.
        return sp.getString("user_data", "")
    }

    fun isUserLogined(context: Context): Boolean {
        val userDataJson = getUserDataJson(context)
        // Logs the full stored text at info level on every call.
        Log.i(tag, "user data : $userDataJson")
        // Missing or empty data means logged out, and this check comes before parsing so that no
        // JSON is parsed from it.
        if (StringUtils.isEmpty(userDataJson)) {
            return false
        }
        // Throws JSONException if the text is not a JSON object or lacks loginTime or
        // expirationTime as numbers.
        val jsonObject = JSONObject(userDataJson)
        val loginTime = jsonObject.getLong("loginTime")
        val expirationTime = jsonObject.getLong("expirationTime")
        // expirationTime is treated as a duration in the same milliseconds as currentTimeMillis:
        // with loginTime 1000 and expirationTime 500, now 1500 gives true and now 1501 gives
        // false.
        return if (System.currentTimeMillis() - loginTime <= expirationTime) {
            true
        } else {
            //超时了需要重新登录
            false
        }
    }

    @JvmStatic
    fun setShowHomeNewFunctions(context: Context, isShowHoneNewFunctions: Boolean) {
        // The four home-section switches default to true in their getters, so each section shows
        // until set to false.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("is_show_home_new_functions", isShowHoneNewFunctions)
        editor.apply()
    }

    @JvmStatic
    fun getShowHomeNewFunctions(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getBoolean("is_show_home_new_functions", true)
    }

    @JvmStatic
    fun setShowFavoriteFunctions(context: Context, isShowFavoriteFunctions: Boolean) {
        // Stored under is_show_favorite_functions; getter default true.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("is_show_favorite_functions", isShowFavoriteFunctions)
        editor.apply()
    }

    @JvmStatic
    fun getShowFavoriteFunctions(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getBoolean("is_show_favorite_functions", true)
    }

    @JvmStatic
    fun setShowRecentlyBlogs(context: Context, isShowRecentlyBlogs: Boolean) {
        // Stored under is_show_recently_blogs; getter default true.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("is_show_recently_blogs", isShowRecentlyBlogs)
        editor.apply()
    }

    @JvmStatic
    fun getShowRecentlyBlogs(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getBoolean("is_show_recently_blogs", true)
    }

    @JvmStatic
    fun setShowRecommendFunctions(context: Context, isShowRecommendFunctions: Boolean) {
        // Stored under is_show_recommend_functions; getter default true.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("is_show_recommend_functions", isShowRecommendFunctions)
        editor.apply()
    }

    @JvmStatic
    fun getShowRecommendFunctions(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getBoolean("is_show_recommend_functions", true)
    }

    @JvmStatic
    fun getExcelOCRCount(context: Context): Int {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Separate counter from ocr_count, so table OCR usage is counted on its own; 0 when unset.
        return sp.getInt("excel_ocr_count", 0)
    }

    @JvmStatic
    fun addExcelOCRCount(context: Context) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Reads through getExcelOCRCount and adds one, committing synchronously, e.g. 0 becomes 1.
        val count = getExcelOCRCount(context) + 1
        val editor = sp.edit()
        editor.putInt("excel_ocr_count", count)
        editor.commit()
    }

    @JvmStatic
    fun delExcelOCRCount(context: Context) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Subtracts one without a floor, so 0 becomes -1.
        val count = getExcelOCRCount(context) - 1
        val editor = sp.edit()
        editor.putInt("excel_ocr_count", count)
        editor.commit()
    }

    @JvmStatic
    fun setExcelOCRCount(context: Context, count: Int) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Overwrites excel_ocr_count with apply().
        editor.putInt("excel_ocr_count", count)
        editor.apply()
    }

    @JvmStatic
    fun setExcelOCRUseUpTime(context: Context, time: Long) {

        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Stored as a long under excel_ocr_use_up_time; getter returns 0 until set.
        editor.putLong("excel_ocr_use_up_time", time)
        editor.apply()
    }

    @JvmStatic
    fun getExcelOCRUseUpTime(context: Context): Long {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getLong("excel_ocr_use_up_time", 0L)
    }

    @JvmStatic
    fun getIsVipUser(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // False until setIsVipUser(true) has been called.
        return sp.getBoolean("is_vip", false)
    }

    @JvmStatic
    fun setIsVipUser(context: Context, isVip: Boolean) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("is_vip", isVip)
        editor.apply()
    }

    @JvmStatic
    fun setIsConsentGDPR(context: Context, isConsent: Boolean) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Getter returns false until consent has been stored as true.
        editor.putBoolean("is_consent_gdpr", isConsent)
        editor.apply()
    }

    @JvmStatic
    fun getIsConsentGDPR(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getBoolean("is_consent_gdpr", false)
    }

    @JvmStatic
    fun setIsShowProDialog(context: Context, isShowProDialog: Boolean) {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Getter defaults to true, so the dialog flag reads as on until set to false.
        editor.putBoolean("is_show_pro_dialog", isShowProDialog)
        editor.apply()
    }

    @JvmStatic
    fun getIsShowProDialog(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getBoolean("is_show_pro_dialog", true)
    }

    // 我的节日
    @JvmStatic
    fun setMyHolidaySet(context: Context, set: Set<String?>?) {
        // Replaces the whole holiday set; delMyHoliday removes only entries whose text equals the
        // colon-joined four fields exactly.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putStringSet("holiday_set", set)
        editor.apply()
    }

    @JvmStatic
    fun getMyHolidaySet(context: Context): Set<String>? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Returns an empty set when nothing is stored; copy it before changing it, as addMyHoliday
        // does.
        return sp.getStringSet("holiday_set", HashSet())
    }

    /**
     * 添加我的节日
     *
     * @param context
     * @param holidayName
     * @param holidayDate
     * @param holidayDesc
     * @param repeatByYear: 是否按年重复
     */
    @JvmStatic
    fun addMyHoliday(
        context: Context,
        holidayName: String,
        holidayDate: String,
        holidayDesc: String,
        repeatByYear: String
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val holidaySet = sp.getStringSet("holiday_set", HashSet())!!
        val newHolidaySet: MutableSet<String?> = HashSet()
        newHolidaySet.addAll(holidaySet)
        // Four fields joined by colons in fixed order, e.g. ("Party", "d", "x", "yes") gives
        // "Party:d:x:yes"; repeatByYear is kept as text, not as a boolean.
        newHolidaySet.add("$holidayName:$holidayDate:$holidayDesc:$repeatByYear")
        val editor = sp.edit()
        editor.putStringSet("holiday_set", newHolidaySet)
        return editor.commit()
    }

    /**
     * 删除我的节日
     *
     * @param context
     * @param holidayName
     * @param holidayDate
     * @param holidayDesc
     * @param repeatByYear: 是否按年重复
     */
    @JvmStatic
    fun delMyHoliday(
        context: Context,
        holidayName: String,
        holidayDate: String,
        holidayDesc: String,
        repeatByYear: String
    ): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val holidaySet = sp.getStringSet("holiday_set", HashSet())!!
        val newHolidaySet: MutableSet<String?> = HashSet()
        newHolidaySet.addAll(holidaySet)
        // All four fields must equal those used when adding, in the same order, or nothing is
        // removed and the unchanged set is written back.
        newHolidaySet.remove("$holidayName:$holidayDate:$holidayDesc:$repeatByYear")
        val editor = sp.edit()
        editor.putStringSet("holiday_set", newHolidaySet)
        return editor.commit()
    }

    //隐私
    fun getCommunityPrivacyIsAgree(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Key uses a different naming style from the snake_case keys, so renaming it would lose
        // stored answers; false until agreed.
        return sp.getBoolean("CommunityPrivacyIsAgree", false)
    }

    fun setCommunityPrivacyIsAgree(context: Context, isAgree: Boolean) {
        // Lacks @JvmStatic like the other privacy methods, so Java callers go through
        // AppPreferences.INSTANCE.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("CommunityPrivacyIsAgree", isAgree)
        editor.apply()
    }

    fun getAccountPrivacyIsAgree(context: Context): Boolean {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Returns false until setAccountPrivacyIsAgree(true) is called.
        return sp.getBoolean("AccountPrivacyIsAgree", false)
    }

    fun setAccountPrivacyIsAgree(context: Context, isAgree: Boolean) {
        // Stored with apply() under AccountPrivacyIsAgree.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("AccountPrivacyIsAgree", isAgree)
        editor.apply()
    }

    @JvmStatic
    fun setFinanceToolKitViewType(context: Context, type: String?) {

        // This key begins with an uppercase F unlike the other view-type keys; changing it would
        // lose any stored choice.
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("Finance_tool_kit_view_type", type)
        editor.apply()
    }

    @JvmStatic
    fun getFinanceToolKitViewType(context: Context): String? {
        val sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Reads the same capitalized key as the setter and falls back to "card".
        return sp.getString("Finance_tool_kit_view_type", "card")
    }
}
