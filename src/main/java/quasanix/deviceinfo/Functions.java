/*
 * Builds a catalogue of the app's tool screens, each a FunctionDetails that ties an activity class
 * to a group label, a localized name and description, a raw animation, a drawable icon and a fixed
 * English key. The private constructor fills seven static lists, one per toolkit, and getInstance
 * is the only way callers get an object, which runs that fill when no instance is stored. The
 * getters hand back those static lists themselves. getAllFunctionDetails joins six of them in a
 * fixed order, and the favorite, key-lookup and random-pick methods all work over that joined
 * list. Because the lists are static, each constructor run replaces them for every holder of a
 * Functions object.
 */
package quasanix.deviceinfo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import quasanix.deviceinfo.db.models.FunctionDetails;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.views.tools.aitoolkit.animal.AnimalActivity;
import quasanix.deviceinfo.views.tools.aitoolkit.excelocr.ExcelOcrActivity;
import quasanix.deviceinfo.views.tools.aitoolkit.ocr.OCRActivity;
import quasanix.deviceinfo.views.tools.currencyrate.CurrencyRateActivity;
import quasanix.deviceinfo.views.tools.developtools.codeviewer.CodeViewerActivity;
import quasanix.deviceinfo.views.tools.funnytoolkit.foodselection.ActivityFoodSelection;
import quasanix.deviceinfo.views.tools.funnytoolkit.futuremail.FutureMailActivity;
import quasanix.deviceinfo.views.tools.funnytoolkit.woodenfish.WoodenfishActivity;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBMICalculator;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityBase64;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityCompass;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityLengthUnitConversion;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityRuler;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityTemperatureUnitConversion;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityWeightUnitConversion;
import quasanix.deviceinfo.views.tools.generaltoolkit.ActivityWhiteNoise;
import quasanix.deviceinfo.views.tools.generaltoolkit.holiday.ActivityHoliday;
import quasanix.deviceinfo.views.tools.generaltoolkit.zip.ActivityZip;
import quasanix.deviceinfo.views.tools.imagetoolkit.colorpick.ColorPickActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression.ImageCompressionActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.lowpoly.LowpolyActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.pixel.ImagePixelActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.watermark.ImageWatermarkActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.cameratest.CameraTestActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.deviceinfo.DeviceInfoActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.flashtest.FlashTestActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.nettest.PingActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenRGBTestActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenTouchCountTest;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenTouchPosTest;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenTouchTestActivity;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.shaketest.ShakeTestActivity;
import quasanix.deviceinfo.views.tools.shell.ShellActivity;
import quasanix.deviceinfo.views.tools.voice.VoiceRecognizerActivity;

public class Functions {
    /**
     * Seven static lists, one per toolkit, are written only by the constructor. The getters return
     * these same list objects, so a caller that adds or removes items changes what every later
     * getter, getAllFunctionDetails and lookup sees, until the constructor runs again and replaces
     * them.
     */
    private static List<FunctionDetails> sensorTestFunctionDetails;
    private static List<FunctionDetails> imageFunctionDetails;
    private static List<FunctionDetails> generalFunctionDetails;
    private static List<FunctionDetails> funnyFunctionDetails;
    private static List<FunctionDetails> developerFunctionDetails;
    private static List<FunctionDetails> aiFunctionDetails;
    private static List<FunctionDetails> financeFunctionDetails;
    /**
     * Checked by getInstance: when it holds an object, that object is returned instead of building
     * the catalogue again.
     */
    private static Functions instance;
    /**
     * Group labels are stored on each entry through setFunctionGroup. They are fixed English text,
     * not string resources, so they do not follow the device language the way the names and
     * descriptions do.
     */
    private static final String GENERAL_TOOL_KIT = "GENERAL TOOLKIT";
    private static final String SENSOR_TEST_TOOL_KIT = "SENSOR TEST TOOLKIT";
    private static final String FUNNY_TOOL_KIT = "FUNNY TOOLKIT";
    private static final String IMAGE_TOOL_KIT = "IMAGE TOOLKIT";

    /**
     * Requires a non-null context, because every entry's name and description come from
     * context.getString and are resolved in the context's locale at construction time. Each entry
     * is built the same way: the activity class to open, a group label, a name, a description, a
     * raw animation resource, a drawable icon, and an English key used by
     * getFunctionDetailsByFuncKey. The order of the add calls fixes each list's order, and
     * getAllFunctionDetails keeps it. Moving a block therefore changes which entry a substring key
     * lookup finds first and which index randomGetFunctionDetails maps to it.
     */
    private Functions(Context context) {

        // The sensor and device test list holds eight entries, which take positions 0 to 7 of the
        // combined list built by getAllFunctionDetails.
        sensorTestFunctionDetails = new ArrayList<>();
        FunctionDetails deviceInfoFunctionDetails = new FunctionDetails();
        deviceInfoFunctionDetails.setFunctionActivity(DeviceInfoActivity.class);
        deviceInfoFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        deviceInfoFunctionDetails.setFunctionName(context.getString(R.string.t333));
        deviceInfoFunctionDetails.setFunctionDescribe(context.getString(R.string.t334));
        deviceInfoFunctionDetails.setFunctionAnimationRes(R.raw.device_animation);
        deviceInfoFunctionDetails.setFunctionIconRes(R.drawable.device_grid_icon);
        // Keys are matched with String.contains, which is case-sensitive. A lookup for "Device" or
        // "Information" returns this entry, and so does an empty key, because it is first in the
        // combined list.
        deviceInfoFunctionDetails.setFunctionKey("Device Information");
        sensorTestFunctionDetails.add(deviceInfoFunctionDetails);

        FunctionDetails screenTouchTestFunctionDetails = new FunctionDetails();
        screenTouchTestFunctionDetails.setFunctionActivity(ScreenTouchTestActivity.class);
        screenTouchTestFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        screenTouchTestFunctionDetails.setFunctionName(context.getString(R.string.t335));
        screenTouchTestFunctionDetails.setFunctionDescribe(context.getString(R.string.t336));
        screenTouchTestFunctionDetails.setFunctionAnimationRes(R.raw.screen_touch_animation);
        screenTouchTestFunctionDetails.setFunctionIconRes(R.drawable.screen_touch_grid_icon);
        // A lookup for "Screen Touch" stops here, before the position and count tests below,
        // because this entry comes first and its key contains that text.
        screenTouchTestFunctionDetails.setFunctionKey("Screen Touch Test");
        sensorTestFunctionDetails.add(screenTouchTestFunctionDetails);

        FunctionDetails screenTouchPositionFunctionDetails = new FunctionDetails();
        screenTouchPositionFunctionDetails.setFunctionActivity(ScreenTouchPosTest.class);
        screenTouchPositionFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        screenTouchPositionFunctionDetails.setFunctionName(context.getString(R.string.t337));
        screenTouchPositionFunctionDetails.setFunctionDescribe(context.getString(R.string.t338));
        screenTouchPositionFunctionDetails.setFunctionAnimationRes(R.raw.screen_touch_pos_animation);
        screenTouchPositionFunctionDetails.setFunctionIconRes(R.drawable.screen_touch_pos_grid_icon);
        screenTouchPositionFunctionDetails.setFunctionKey("Screen Touch Position Test");
        sensorTestFunctionDetails.add(screenTouchPositionFunctionDetails);

        FunctionDetails screenTouchCountFunctionDetails = new FunctionDetails();
        screenTouchCountFunctionDetails.setFunctionActivity(ScreenTouchCountTest.class);
        screenTouchCountFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        screenTouchCountFunctionDetails.setFunctionName(context.getString(R.string.t339));
        screenTouchCountFunctionDetails.setFunctionDescribe(context.getString(R.string.t340));
        screenTouchCountFunctionDetails.setFunctionAnimationRes(R.raw.screen_touch_pos_count_animation);
        screenTouchCountFunctionDetails.setFunctionIconRes(R.drawable.screen_touch_count_grid_icon);
        screenTouchCountFunctionDetails.setFunctionKey("Screen Touch Count Test");
        sensorTestFunctionDetails.add(screenTouchCountFunctionDetails);

        FunctionDetails ScreenRGBTestFunctionDetails = new FunctionDetails();
        ScreenRGBTestFunctionDetails.setFunctionActivity(ScreenRGBTestActivity.class);
        ScreenRGBTestFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        ScreenRGBTestFunctionDetails.setFunctionName(context.getString(R.string.t341));
        ScreenRGBTestFunctionDetails.setFunctionDescribe(context.getString(R.string.t342));
        ScreenRGBTestFunctionDetails.setFunctionAnimationRes(R.raw.screen_rgb_animation);
        ScreenRGBTestFunctionDetails.setFunctionIconRes(R.drawable.screen_rgb_grid_icon);
        ScreenRGBTestFunctionDetails.setFunctionKey("Screen RGB Test");
        sensorTestFunctionDetails.add(ScreenRGBTestFunctionDetails);

        FunctionDetails cameraTestFunctionDetails = new FunctionDetails();
        cameraTestFunctionDetails.setFunctionActivity(CameraTestActivity.class);
        cameraTestFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        cameraTestFunctionDetails.setFunctionName(context.getString(R.string.t343));
        cameraTestFunctionDetails.setFunctionDescribe(context.getString(R.string.t344));
        cameraTestFunctionDetails.setFunctionAnimationRes(R.raw.camera_animation);
        cameraTestFunctionDetails.setFunctionIconRes(R.drawable.camera_grid_icon);
        cameraTestFunctionDetails.setFunctionKey("Camera Test");
        sensorTestFunctionDetails.add(cameraTestFunctionDetails);

        FunctionDetails shakeTestDetails = new FunctionDetails();
        shakeTestDetails.setFunctionActivity(ShakeTestActivity.class);
        shakeTestDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        shakeTestDetails.setFunctionName(context.getString(R.string.t345));
        shakeTestDetails.setFunctionDescribe(context.getString(R.string.t346));
        shakeTestDetails.setFunctionAnimationRes(R.raw.shake_to_animation);
        shakeTestDetails.setFunctionIconRes(R.drawable.vibrator_grid_icon);
        // The key says Vibrator while the activity is ShakeTestActivity. Lookups go by key text,
        // so "Vibrator" finds this entry but "Shake" matches no key and returns null.
        shakeTestDetails.setFunctionKey("Vibrator Test");
        sensorTestFunctionDetails.add(shakeTestDetails);

        FunctionDetails flashTestDetails = new FunctionDetails();
        flashTestDetails.setFunctionActivity(FlashTestActivity.class);
        flashTestDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        flashTestDetails.setFunctionName(context.getString(R.string.t347));
        flashTestDetails.setFunctionDescribe(context.getString(R.string.t348));
        flashTestDetails.setFunctionAnimationRes(R.raw.bulb_flash_animation);
        flashTestDetails.setFunctionIconRes(R.drawable.flash_grid_icon);
        flashTestDetails.setFunctionKey("Flash Test");
        sensorTestFunctionDetails.add(flashTestDetails);

        // The image tools list holds five entries, at positions 8 to 12 of the combined list.
        imageFunctionDetails = new ArrayList<>();

        FunctionDetails imageCompressionDetails = new FunctionDetails();
        imageCompressionDetails.setFunctionActivity(ImageCompressionActivity.class);
        imageCompressionDetails.setFunctionGroup(IMAGE_TOOL_KIT);
        imageCompressionDetails.setFunctionName(context.getString(R.string.t349));
        imageCompressionDetails.setFunctionDescribe(context.getString(R.string.t350));
        imageCompressionDetails.setFunctionAnimationRes(R.raw.image_compress_animation);
        imageCompressionDetails.setFunctionIconRes(R.drawable.image_compress_grid_icon);
        imageCompressionDetails.setFunctionKey("Image Compression");
        imageFunctionDetails.add(imageCompressionDetails);

        FunctionDetails imageWatermarkTestDetails = new FunctionDetails();
        imageWatermarkTestDetails.setFunctionActivity(ImageWatermarkActivity.class);
        imageWatermarkTestDetails.setFunctionGroup(IMAGE_TOOL_KIT);
        imageWatermarkTestDetails.setFunctionName(context.getString(R.string.t351));
        imageWatermarkTestDetails.setFunctionDescribe(context.getString(R.string.t352));
        imageWatermarkTestDetails.setFunctionAnimationRes(R.raw.watermark_animation);
        imageWatermarkTestDetails.setFunctionIconRes(R.drawable.image_warkmark_grid_icon);
        imageWatermarkTestDetails.setFunctionKey("Image Watermark");
        imageFunctionDetails.add(imageWatermarkTestDetails);

        FunctionDetails imagePixelDetails = new FunctionDetails();
        imagePixelDetails.setFunctionActivity(ImagePixelActivity.class);
        imagePixelDetails.setFunctionGroup(IMAGE_TOOL_KIT);
        imagePixelDetails.setFunctionName(context.getString(R.string.t353));
        imagePixelDetails.setFunctionDescribe(context.getString(R.string.t354));
        imagePixelDetails.setFunctionAnimationRes(R.raw.pixel_animation);
        imagePixelDetails.setFunctionIconRes(R.drawable.image_pixel_grid_icon);
        imagePixelDetails.setFunctionKey("Image Pixelization");
        imageFunctionDetails.add(imagePixelDetails);

        FunctionDetails imageColorPickerDetails = new FunctionDetails();
        imageColorPickerDetails.setFunctionActivity(ColorPickActivity.class);
        imageColorPickerDetails.setFunctionGroup(IMAGE_TOOL_KIT);
        imageColorPickerDetails.setFunctionName(context.getString(R.string.t355));
        imageColorPickerDetails.setFunctionDescribe(context.getString(R.string.t356));
        imageColorPickerDetails.setFunctionAnimationRes(R.raw.color_animation);
        imageColorPickerDetails.setFunctionIconRes(R.drawable.color_grid_icon);
        imageColorPickerDetails.setFunctionKey("Color Picker");
        imageFunctionDetails.add(imageColorPickerDetails);

        FunctionDetails lowpolyDetails = new FunctionDetails();
        lowpolyDetails.setFunctionActivity(LowpolyActivity.class);
        lowpolyDetails.setFunctionGroup(IMAGE_TOOL_KIT);
        lowpolyDetails.setFunctionName(context.getString(R.string.t357));
        lowpolyDetails.setFunctionDescribe(context.getString(R.string.t358));
        lowpolyDetails.setFunctionAnimationRes(R.raw.lowpoly_animation);
        lowpolyDetails.setFunctionIconRes(R.drawable.lowpoly_grid_icon);
        // Mixed-case key: because matching is case-sensitive, "LowPoly" or "Poly" finds this entry
        // while "Lowpoly" returns null.
        lowpolyDetails.setFunctionKey("LowPoly");
        imageFunctionDetails.add(lowpolyDetails);

        // The general tools list holds ten entries, at positions 13 to 22 of the combined list.
        generalFunctionDetails = new ArrayList<>();

        FunctionDetails weightUnitConversionDetails = new FunctionDetails();
        weightUnitConversionDetails.setFunctionActivity(ActivityWeightUnitConversion.class);
        weightUnitConversionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        weightUnitConversionDetails.setFunctionName(context.getString(R.string.t359));
        weightUnitConversionDetails.setFunctionDescribe(context.getString(R.string.t360));
        weightUnitConversionDetails.setFunctionAnimationRes(R.raw.weighing_animation);
        weightUnitConversionDetails.setFunctionIconRes(R.drawable.weight_grid_icon);
        weightUnitConversionDetails.setFunctionKey("Weight Unit Conversion");
        generalFunctionDetails.add(weightUnitConversionDetails);

        FunctionDetails lengthUnitConversionFunctionDetails = new FunctionDetails();
        lengthUnitConversionFunctionDetails.setFunctionActivity(ActivityLengthUnitConversion.class);
        lengthUnitConversionFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        lengthUnitConversionFunctionDetails.setFunctionName(context.getString(R.string.t361));
        lengthUnitConversionFunctionDetails.setFunctionDescribe(context.getString(R.string.t362));
        lengthUnitConversionFunctionDetails.setFunctionAnimationRes(R.raw.length_animation);
        lengthUnitConversionFunctionDetails.setFunctionIconRes(R.drawable.length_grid_icon);
        lengthUnitConversionFunctionDetails.setFunctionKey("Length Unit Conversion");
        generalFunctionDetails.add(lengthUnitConversionFunctionDetails);

        FunctionDetails voiceRecognizerFunctionDetails = new FunctionDetails();
        voiceRecognizerFunctionDetails.setFunctionActivity(VoiceRecognizerActivity.class);
        voiceRecognizerFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        voiceRecognizerFunctionDetails.setFunctionName(context.getString(R.string.t363));
        voiceRecognizerFunctionDetails.setFunctionDescribe(context.getString(R.string.t364));
        voiceRecognizerFunctionDetails.setFunctionAnimationRes(R.raw.voice_animation);
        voiceRecognizerFunctionDetails.setFunctionIconRes(R.drawable.menu_voice);
        voiceRecognizerFunctionDetails.setFunctionKey("Voice Recognizer");
        generalFunctionDetails.add(voiceRecognizerFunctionDetails);


        FunctionDetails temperatureUnitConversionFunctionDetails = new FunctionDetails();
        temperatureUnitConversionFunctionDetails.setFunctionActivity(ActivityTemperatureUnitConversion.class);
        temperatureUnitConversionFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        temperatureUnitConversionFunctionDetails.setFunctionName(context.getString(R.string.t365));
        temperatureUnitConversionFunctionDetails.setFunctionDescribe(context.getString(R.string.t366));
        temperatureUnitConversionFunctionDetails.setFunctionAnimationRes(R.raw.temperature_animation);
        temperatureUnitConversionFunctionDetails.setFunctionIconRes(R.drawable.temperature_grid_icon);
        temperatureUnitConversionFunctionDetails.setFunctionKey("Temperature Unit Conversion");
        generalFunctionDetails.add(temperatureUnitConversionFunctionDetails);

        FunctionDetails bmiFunctionDetails = new FunctionDetails();
        bmiFunctionDetails.setFunctionActivity(ActivityBMICalculator.class);
        bmiFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        bmiFunctionDetails.setFunctionName(context.getString(R.string.t367));
        bmiFunctionDetails.setFunctionDescribe(context.getString(R.string.t368));
        bmiFunctionDetails.setFunctionAnimationRes(R.raw.bmi_animation);
        bmiFunctionDetails.setFunctionIconRes(R.drawable.bmi_grid_icon);
        bmiFunctionDetails.setFunctionKey("BMI Calculator");
        generalFunctionDetails.add(bmiFunctionDetails);

        FunctionDetails whiteNoisePlayerFunctionDetails = new FunctionDetails();
        whiteNoisePlayerFunctionDetails.setFunctionActivity(ActivityWhiteNoise.class);
        whiteNoisePlayerFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        whiteNoisePlayerFunctionDetails.setFunctionName(context.getString(R.string.t369));
        whiteNoisePlayerFunctionDetails.setFunctionDescribe(context.getString(R.string.t370));
        whiteNoisePlayerFunctionDetails.setFunctionAnimationRes(R.raw.white_noise_animations);
        whiteNoisePlayerFunctionDetails.setFunctionIconRes(R.drawable.white_noise);
        whiteNoisePlayerFunctionDetails.setFunctionKey("White Noise");
        generalFunctionDetails.add(whiteNoisePlayerFunctionDetails);

        FunctionDetails rulerFunctionDetails = new FunctionDetails();
        rulerFunctionDetails.setFunctionActivity(ActivityRuler.class);
        rulerFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        rulerFunctionDetails.setFunctionName(context.getString(R.string.t371));
        rulerFunctionDetails.setFunctionDescribe(context.getString(R.string.t372));
        rulerFunctionDetails.setFunctionAnimationRes(R.raw.ruler_animation);
        rulerFunctionDetails.setFunctionIconRes(R.drawable.ruler_icon);
        rulerFunctionDetails.setFunctionKey("Ruler");
        generalFunctionDetails.add(rulerFunctionDetails);

        FunctionDetails compassFunctionDetails = new FunctionDetails();
        compassFunctionDetails.setFunctionActivity(ActivityCompass.class);
        compassFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        compassFunctionDetails.setFunctionName(context.getString(R.string.t373));
        compassFunctionDetails.setFunctionDescribe(context.getString(R.string.t374));
        compassFunctionDetails.setFunctionAnimationRes(R.raw.compass_animation);
        compassFunctionDetails.setFunctionIconRes(R.drawable.compass_grid_icon);
        compassFunctionDetails.setFunctionKey("Compass");
        generalFunctionDetails.add(compassFunctionDetails);

        FunctionDetails zipFunctionDetails = new FunctionDetails();
        zipFunctionDetails.setFunctionActivity(ActivityZip.class);
        zipFunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        zipFunctionDetails.setFunctionName(context.getString(R.string.t375));
        zipFunctionDetails.setFunctionDescribe(context.getString(R.string.t376));
        zipFunctionDetails.setFunctionAnimationRes(R.raw.animation_zip);
        zipFunctionDetails.setFunctionIconRes(R.drawable.zip_grid_icon);
        zipFunctionDetails.setFunctionKey("Zip");
        generalFunctionDetails.add(zipFunctionDetails);

        FunctionDetails menuHoliday = new FunctionDetails();
        menuHoliday.setFunctionActivity(ActivityHoliday.class);
        menuHoliday.setFunctionGroup(GENERAL_TOOL_KIT);
        menuHoliday.setFunctionName(context.getString(R.string.t494));
        menuHoliday.setFunctionDescribe(context.getString(R.string.t495));
        menuHoliday.setFunctionAnimationRes(R.raw.cal_animation);
        menuHoliday.setFunctionIconRes(R.drawable.holiday_grid_icon);
        // Lower-case key: "holiday" or a part of it such as "holi" finds this entry, but "Holiday"
        // does not, because contains is case-sensitive.
        menuHoliday.setFunctionKey("holiday");
        generalFunctionDetails.add(menuHoliday);

        //金融基础工具
        financeFunctionDetails = new ArrayList<>();

        // The finance list holds this one currency entry, reachable through
        // getFinanceFunctionDetails. getAllFunctionDetails does not add this list, so favorites,
        // key lookup and random picks never return this entry.
        FunctionDetails menuCurrencyRate = new FunctionDetails();
        menuCurrencyRate.setFunctionActivity(CurrencyRateActivity.class);
        menuCurrencyRate.setFunctionGroup(GENERAL_TOOL_KIT);
        menuCurrencyRate.setFunctionName(context.getString(R.string.t503));
        menuCurrencyRate.setFunctionDescribe(context.getString(R.string.t504));
        menuCurrencyRate.setFunctionAnimationRes(R.raw.currency_animation);
        menuCurrencyRate.setFunctionIconRes(R.drawable.currency_grid_icon);
        menuCurrencyRate.setFunctionKey("currency tool");
        financeFunctionDetails.add(menuCurrencyRate);

        // The funny tools list holds three entries, at positions 23 to 25 of the combined list.
        funnyFunctionDetails = new ArrayList<>();

        FunctionDetails whatTodayFunctionDetails = new FunctionDetails();
        whatTodayFunctionDetails.setFunctionActivity(ActivityFoodSelection.class);
        whatTodayFunctionDetails.setFunctionGroup(FUNNY_TOOL_KIT);
        whatTodayFunctionDetails.setFunctionName(context.getString(R.string.t377));
        whatTodayFunctionDetails.setFunctionDescribe(context.getString(R.string.t378));
        whatTodayFunctionDetails.setFunctionAnimationRes(R.raw.food_animation);
        whatTodayFunctionDetails.setFunctionIconRes(R.drawable.food_grid_icon);
        whatTodayFunctionDetails.setFunctionKey("Food Selection");
        funnyFunctionDetails.add(whatTodayFunctionDetails);

        FunctionDetails BuddhaFunctionDetails = new FunctionDetails();
        BuddhaFunctionDetails.setFunctionActivity(WoodenfishActivity.class);
        BuddhaFunctionDetails.setFunctionGroup(FUNNY_TOOL_KIT);
        BuddhaFunctionDetails.setFunctionName(context.getString(R.string.t379));
        BuddhaFunctionDetails.setFunctionDescribe(context.getString(R.string.t380));
        BuddhaFunctionDetails.setFunctionAnimationRes(R.raw.buddha_animation);
        BuddhaFunctionDetails.setFunctionIconRes(R.drawable.woodenfish_grid_icon);
        BuddhaFunctionDetails.setFunctionKey("Wooden Fish");
        funnyFunctionDetails.add(BuddhaFunctionDetails);

        FunctionDetails futureMailFunctionDetails = new FunctionDetails();
        futureMailFunctionDetails.setFunctionActivity(FutureMailActivity.class);
        futureMailFunctionDetails.setFunctionGroup(FUNNY_TOOL_KIT);
        futureMailFunctionDetails.setFunctionName(context.getString(R.string.future_mail_name));
        futureMailFunctionDetails.setFunctionDescribe(context.getString(R.string.future_mail_describe));
        futureMailFunctionDetails.setFunctionAnimationRes(R.raw.future_mail_animation);
        futureMailFunctionDetails.setFunctionIconRes(R.drawable.future_mail_grid_icon);
        futureMailFunctionDetails.setFunctionKey("Future Mail");
        funnyFunctionDetails.add(futureMailFunctionDetails);

        //开发者工具
        developerFunctionDetails = new ArrayList<>();

        // This is the first of four developer entries, at positions 26 to 29 of the combined list.
        FunctionDetails shellFunctionDetails = new FunctionDetails();
        shellFunctionDetails.setFunctionActivity(ShellActivity.class);
        shellFunctionDetails.setFunctionGroup(FUNNY_TOOL_KIT);
        shellFunctionDetails.setFunctionName(context.getString(R.string.t382));
        shellFunctionDetails.setFunctionDescribe(context.getString(R.string.t383));
        shellFunctionDetails.setFunctionAnimationRes(R.raw.android_animation);
        shellFunctionDetails.setFunctionIconRes(R.drawable.cloudshell_grid_icon);
        shellFunctionDetails.setFunctionKey("Android Shell");
        developerFunctionDetails.add(shellFunctionDetails);

        FunctionDetails pingFunctionDetails = new FunctionDetails();
        pingFunctionDetails.setFunctionActivity(PingActivity.class);
        pingFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        pingFunctionDetails.setFunctionName(context.getString(R.string.t384));
        pingFunctionDetails.setFunctionDescribe(context.getString(R.string.t385));
        pingFunctionDetails.setFunctionAnimationRes(R.raw.netword_animation);
        pingFunctionDetails.setFunctionIconRes(R.drawable.menu_net);
        pingFunctionDetails.setFunctionKey("Ping");
        developerFunctionDetails.add(pingFunctionDetails);

        FunctionDetails codeViewerFunctionDetails = new FunctionDetails();
        codeViewerFunctionDetails.setFunctionActivity(CodeViewerActivity.class);
        codeViewerFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        codeViewerFunctionDetails.setFunctionName(context.getString(R.string.t386));
        codeViewerFunctionDetails.setFunctionDescribe(context.getString(R.string.t387));
        codeViewerFunctionDetails.setFunctionAnimationRes(R.raw.code_animation);
        codeViewerFunctionDetails.setFunctionIconRes(R.drawable.code_menu);
        // The key is "Text Viewer" while the activity is CodeViewerActivity. A lookup for "Viewer"
        // finds this entry, but "Code" matches no key and returns null.
        codeViewerFunctionDetails.setFunctionKey("Text Viewer");
        developerFunctionDetails.add(codeViewerFunctionDetails);

        FunctionDetails base64FunctionDetails = new FunctionDetails();
        base64FunctionDetails.setFunctionActivity(ActivityBase64.class);
        base64FunctionDetails.setFunctionGroup(GENERAL_TOOL_KIT);
        base64FunctionDetails.setFunctionName(context.getString(R.string.t388));
        base64FunctionDetails.setFunctionDescribe(context.getString(R.string.t389));
        base64FunctionDetails.setFunctionAnimationRes(R.raw.base64_animation);
        base64FunctionDetails.setFunctionIconRes(R.drawable.base64_grid_icon);
        base64FunctionDetails.setFunctionKey("Base64");
        developerFunctionDetails.add(base64FunctionDetails);

        //AI开发工坊
        aiFunctionDetails = new ArrayList<>();

        // This is the first of three AI entries, at positions 30 to 32, the last of the 33 entries
        // the combined list holds as built.
        FunctionDetails ocrFunctionDetails = new FunctionDetails();
        ocrFunctionDetails.setFunctionActivity(OCRActivity.class);
        ocrFunctionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        ocrFunctionDetails.setFunctionName(context.getString(R.string.t390));
        ocrFunctionDetails.setFunctionDescribe(context.getString(R.string.t391));
        ocrFunctionDetails.setFunctionAnimationRes(R.raw.ocr_animation);
        ocrFunctionDetails.setFunctionIconRes(R.drawable.ocr_grid_icon);
        ocrFunctionDetails.setFunctionKey("OCR");
        aiFunctionDetails.add(ocrFunctionDetails);

        FunctionDetails animalRecognitionDetails = new FunctionDetails();
        animalRecognitionDetails.setFunctionActivity(AnimalActivity.class);
        animalRecognitionDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        animalRecognitionDetails.setFunctionName(context.getString(R.string.t392));
        animalRecognitionDetails.setFunctionDescribe(context.getString(R.string.t393));
        animalRecognitionDetails.setFunctionAnimationRes(R.raw.animal_animation);
        animalRecognitionDetails.setFunctionIconRes(R.drawable.grid_cat_icon);
        animalRecognitionDetails.setFunctionKey("Animal Recognise");
        aiFunctionDetails.add(animalRecognitionDetails);

        FunctionDetails excelOcrDetails = new FunctionDetails();
        excelOcrDetails.setFunctionActivity(ExcelOcrActivity.class);
        excelOcrDetails.setFunctionGroup(SENSOR_TEST_TOOL_KIT);
        excelOcrDetails.setFunctionName(context.getString(R.string.t394));
        excelOcrDetails.setFunctionDescribe(context.getString(R.string.t395));
        excelOcrDetails.setFunctionAnimationRes(R.raw.excel_ocr_animation);
        excelOcrDetails.setFunctionIconRes(R.drawable.excel_grid_icon);
        // This key contains "OCR", but a lookup for "OCR" returns the plain OCR entry above, which
        // comes first. "Excel" is the text that reaches this entry.
        excelOcrDetails.setFunctionKey("Excel OCR");
        aiFunctionDetails.add(excelOcrDetails);
    }

    /**
     * Returns the stored instance if the field is set. Otherwise it constructs a new Functions,
     * which reloads every static list from the given context's resources. The returned object is
     * what callers use to reach the getters, and the getters read the static lists.
     */
    public static Functions getInstance(Context context) {
        if (instance == null) {
            // The new object's constructor has already overwritten all seven static lists before
            // this returns. Names and descriptions therefore reflect the locale of the context
            // passed to this call.
            return new Functions(context);
        }
        return instance;
    }

    /**
     * 获取传感器测试工具包
     */
    public List<FunctionDetails> getSensorTestFunctionDetails() {
        // Returns the shared static list itself, not a copy, with the eight sensor entries in
        // insertion order. The other getters below return their own lists the same way.
        return sensorTestFunctionDetails;
    }

    /**
     * 获得图像处理工具包
     */
    public List<FunctionDetails> getImageFunctionDetails() {
        return imageFunctionDetails;
    }

    /**
     * 获得一般工具包
     */
    public List<FunctionDetails> getGeneralFunctionDetails() {
        return generalFunctionDetails;
    }

    /**
     * 获取娱乐工具包
     */
    public List<FunctionDetails> getFunnyFunctionDetails() {
        return funnyFunctionDetails;
    }

    /**
     * 获取开发者工具包
     */
    public List<FunctionDetails> getDeveloperFunctionDetails() {
        return developerFunctionDetails;
    }

    /**
     * 获取人工智能开发工具包
     */
    public List<FunctionDetails> getAiFunctionDetails() {
        return aiFunctionDetails;
    }

    /**
     * 获取金融工具包
     */
    public List<FunctionDetails> getFinanceFunctionDetails() {
        // The finance list is the one list left out of getAllFunctionDetails, so this getter is
        // the only method here that returns the currency entry.
        return financeFunctionDetails;
    }

    /**
     * 获得收藏功能
     */
    public List<FunctionDetails> getFavoriteFunctionDetails(Context context) {
        // Builds a fresh list on each call by filtering the combined list in its order, so
        // favorites come back in catalogue order, not in the order they were marked. With no
        // favorites the result is an empty list, never null.
        List<FunctionDetails> favoriteFunctionDetails = new ArrayList<>();
        List<FunctionDetails> allFunctionDetails = getAllFunctionDetails();
        for(FunctionDetails functionDetail: allFunctionDetails) {
            // Favorite status is checked by the localized function name, not by the key. Stored
            // favorites are therefore matched against the display text the constructor read from
            // resources. The check runs once per entry, which is 33 preference checks per call as
            // built.
            if (AppPreferences.isFavoriteFunction(context, functionDetail.getFunctionName())) {
                favoriteFunctionDetails.add(functionDetail);
            }
        }
        return favoriteFunctionDetails;
    }

    /**
     * Creates a new list on each call and copies references from six toolkit lists in this order:
     * sensor, image, general, funny, developer, AI. With the lists as built, that gives 33
     * entries. Changing the returned list does not touch the static lists. The entries are the
     * same objects, though, so changing an entry's fields is seen everywhere.
     */
    public List<FunctionDetails> getAllFunctionDetails() {
        List<FunctionDetails> allFunctionDetails = new ArrayList<>();
        allFunctionDetails.addAll(sensorTestFunctionDetails);
        allFunctionDetails.addAll(imageFunctionDetails);
        allFunctionDetails.addAll(generalFunctionDetails);
        allFunctionDetails.addAll(funnyFunctionDetails);
        allFunctionDetails.addAll(developerFunctionDetails);
        allFunctionDetails.addAll(aiFunctionDetails);
        return allFunctionDetails;
    }

    /**
     * 根据key获取功能模块
     */
    public FunctionDetails getFunctionDetailsByFuncKey(String key) {
        // Scans the combined list in order and returns the first entry whose key contains the
        // argument as a substring. Partial keys therefore work, and the earliest entry wins when
        // several match. For example, "Test" returns Screen Touch Test at index 1, since Device
        // Information at index 0 does not contain it. A null key makes String.contains throw
        // NullPointerException.
        List<FunctionDetails> allFunctionDetails = getAllFunctionDetails();
        for(FunctionDetails functionDetail: allFunctionDetails) {
            if (functionDetail.getFunctionKey().contains(key)) {
                return functionDetail;
            }
        }
        // Returned when no key contains the argument. Two examples are "Shake", and "currency
        // tool", whose entry is in the finance list that is not searched.
        return null;
    }

    /**
     * Draws uniformly random indexes from the combined list and keeps each entry the first time it
     * is drawn. The result holds size entries that are distinct under FunctionDetails.equals, in
     * draw order. The loop ends only once size entries are collected, so size must not exceed the
     * number of distinct entries, 33 as built. A null size throws NullPointerException on
     * unboxing, and a size of zero or less returns an empty list at once.
     */
    public List<FunctionDetails> randomGetFunctionDetails(Integer size) {
        List<FunctionDetails> allFunctionDetails = getAllFunctionDetails();
        List<FunctionDetails> resultFunctionDetails = new ArrayList<>();
        Random random = new Random();
        int randomIndex;
        while(resultFunctionDetails.size() < size) {
            // nextInt(n) returns a value from 0 to n-1, so with 33 entries the index falls in
            // 0..32. If callers had emptied every joined list, nextInt(0) would throw
            // IllegalArgumentException.
            randomIndex = random.nextInt(allFunctionDetails.size());
            // contains scans the partial result with equals, so picking k entries costs roughly k
            // squared comparisons plus retries. As the result fills, more draws land on entries
            // already taken. For example, with 32 of 33 taken, each draw succeeds with a chance of
            // only 1 in 33.
            if (!resultFunctionDetails.contains(allFunctionDetails.get(randomIndex))) {
                resultFunctionDetails.add(allFunctionDetails.get(randomIndex));
            }
        }
        return resultFunctionDetails;
    }
}
