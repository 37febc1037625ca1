/*
 * Lets the user pick an image or PDF, sends it for table OCR, and saves the recognised tables as
 * an .xlsx file. The picker callback stores either a bitmap or a PDF Uri. The start button checks
 * a free-use count kept in AppPreferences, then on background threads getFile writes the input to
 * a temp file, images are compressed, and ExcelOcrPostUtils returns JSON that decodeResult turns
 * into a workbook through setHead and setCell. getFile also sets the shared type value that the
 * OCR request reads, so it has to run before the request. Each successful run raises the stored
 * count, and once the limit is reached a rewarded ad can be watched, which calls delExcelOCRCount.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.excelocr

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.zs.easy.imgcompress.EasyImgCompress
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener
import com.zs.easy.imgcompress.util.GBMBKBUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONException
import org.json.JSONObject

import quasanix.deviceinfo.Global
import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.PermissionUtils
import quasanix.deviceinfo.utils.TimesUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.components.ProgressDialog
import quasanix.deviceinfo.views.tools.aitoolkit.ocr.OCRActivity.type
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity

class ExcelOcrActivity : BaseActivity() {
    private var mGetContent: ActivityResultLauncher<String>? = null
    /**
     * The picker sets either pdfUri or bitmap and clears the other; when both are null, getFile
     * falls back to the bundled demo image.
     */
    private var pdfUri: Uri? = null
    private var bitmap: Bitmap? = null
    private lateinit var pdfPageEdit: EditText
    private lateinit var info: TextView
    private lateinit var image: ImageView
    private lateinit var demoTextview: TextView
    lateinit var countLimitTextview: TextView
    private lateinit var resultTextView: TextView
    private lateinit var limitLayout: LinearLayout
    /**
     * Page number sent with a PDF request; blank or non-numeric input gives 1, so "3" gives 3 and
     * "abc" gives 1. The field is enabled only while a PDF is selected.
     */
    val pdfPage get() = pdfPageEdit.text.toString().toIntOrNull() ?: 1
    lateinit var context: Context
    val TAG = "ExcelOcrActivity"

    // 已领取的激励奖励次数
    var rewardedCount = 0
    // 免费OCR次数上限
    private val OCR_LIMIT = 2
    // 有奖励的激励次数上限
    private val REWARDED_LIMIT = 2
    // OCR次数重置的间隔时间
    private val TIME_LIMIT = 16 * 60 * 60 * 1000



    /**
     * Wires the views, resets an expired count, registers the picker and both buttons, and
     * requests storage permissions. The counter label always shows OCR_LIMIT minus the stored
     * count, e.g. 2 - 1 = 1 left.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_excel_ocr)
        context = this;

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.t411)
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        info = findViewById(R.id.info)
        image = findViewById(R.id.image)
        pdfPageEdit = findViewById(R.id.pdf_page)
        demoTextview = findViewById(R.id.demo)
        countLimitTextview = findViewById(R.id.ocr_limit_count)
        resultTextView = findViewById(R.id.result)
        limitLayout = findViewById(R.id.limit_layout)
        // The page field stays disabled until a PDF is picked.
        pdfPageEdit.isEnabled = false

        // VIP users get the limit panel collapsed to zero height; the start button also lets them
        // past the limit.
        if (AppPreferences.getIsVipUser(context)) {
            val params: ViewGroup.LayoutParams = limitLayout.layoutParams
            params.height = 0
            limitLayout.layoutParams = params
        }

        Log.i(TAG, "Excel OCR count : " + AppPreferences.getExcelOCRCount(context))
        // The count resets only once it has reached OCR_LIMIT and more than TIME_LIMIT (16 h =
        // 57,600,000 ms) has passed since the use-up time stored when the limit was hit. For
        // example, if it was used up at hour 8, it resets on the first open after hour 24. Below
        // the limit nothing changes.
        if (AppPreferences.getExcelOCRCount(context) >= OCR_LIMIT) {
            // 检测时间间隔
            val currentTime = System.currentTimeMillis()
            if (currentTime > AppPreferences.getExcelOCRUseUpTime(context) + TIME_LIMIT) {
                AppPreferences.setExcelOCRCount(context, 0)
            }
        }
        countLimitTextview.text = (OCR_LIMIT - AppPreferences.getExcelOCRCount(context)).toString()

        mGetContent = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            if (uri != null) {
                try {
                    // A Uri whose type can't be resolved is ignored without any message.
                    val mimeType = contentResolver.getType(uri)
                            ?: // 文件类型获取失败
                            return@registerForActivityResult
                    Log.i(TAG, "mimeType : $mimeType")

                    // Matching is by substring, so "application/pdf" takes the PDF branch and
                    // "image/jpeg" takes the image branch; pdf is tested first.
                    when {
                        mimeType.contains("pdf") -> {
                            info.visibility = View.VISIBLE
                            info.text = "PDF Selected"
                            // Clearing bitmap while setting pdfUri makes getFile take its PDF
                            // branch.
                            image.setImageResource(0)
                            bitmap = null
                            pdfUri = uri
                            pdfPageEdit.isEnabled = true
                            demoTextview.visibility = View.INVISIBLE
                        }
                        mimeType.contains("image") -> {
                            info.visibility = View.INVISIBLE
                            // A decoding failure lands in the catch below and is only logged,
                            // which leaves the previous selection in place.
                            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                            image.setImageBitmap(bitmap)
                            // The picked picture replaces the demo as the image
                            // ImageDetailActivity is opened for on tap.
                            Global.originImage = bitmap
                            pdfUri = null
                            pdfPageEdit.isEnabled = false
                            demoTextview.visibility = View.INVISIBLE
                        }
                        else -> {
                            // Unsupported types only show a toast; the current selection is kept.
                            Toast.makeText(
                                this,
                                "OCR Ocr only supports pictures and PDF files",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // 开始识别
        findViewById<Button>(R.id.start_ocr).setOnClickListener {

            // Past the limit, non-VIP users are stopped and offered an ad, while VIP users fall
            // through and run OCR.
            if (AppPreferences.getExcelOCRCount(this) >= OCR_LIMIT) {
                // 判断是否是VIP用户
                if (!AppPreferences.getIsVipUser(context)) {
                    // The check is strictly greater, so with REWARDED_LIMIT 2 the ad dialog still
                    // appears at rewardedCount 2, and this toast appears once rewardedCount
                    // reaches 3. rewardedCount is a plain field, so it starts again at 0 each time
                    // the activity is created.
                    if (rewardedCount > REWARDED_LIMIT) {
                        Toast.makeText(
                            this,
                            "The reward has reached the upper limit. Please try again tomorrow",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                    val dialog = MaterialDialog(this)
                    dialog.title(null, "Tips")
                    dialog.message(null, "You can get one OCR number by watching the incentive advertisement", null)
                    dialog.positiveButton(null, "Watch AD") {

                        // If no rewarded ad is ready, a new load is requested so that a later tap
                        // can show one.
                        val isLoaded = AdUtils.getInstance().isRewardedAdLoaded
                        if (isLoaded) {
                            // When the reward arrives, delExcelOCRCount is applied to the stored
                            // count, and the label is recomputed from that count on the UI thread.
                            AdUtils.getInstance().showRewardedAd(context as Activity) {
                                Log.i(TAG, "获取奖励：" + it.amount)
                                AppPreferences.delExcelOCRCount(context);
                                rewardedCount ++
                                runOnUiThread {
                                    countLimitTextview.text = (OCR_LIMIT - AppPreferences.getExcelOCRCount(context)).toString()
                                }
                            }
                        } else {
                            Toast.makeText(
                                context,
                                "There is a problem with the network." +
                                        "Ad not loaded. " +
                                        "Please try again later",
                                Toast.LENGTH_SHORT
                            ).show()
                            AdUtils.getInstance().loadRewardedAd(context)
                        }
                    }
                    dialog.negativeButton(null, "Cancel", null)
                    dialog.show()
                    // OCR is not started from this path; after the ad the user has to tap start
                    // again.
                    return@setOnClickListener
                }
            }

            // The progress screen is closed later by EventHelper.hideProgressDialog on success, or
            // by showError on failure.
            startActivity(Intent(this, ProgressDialog::class.java))

            // File writing and network calls run on this worker thread, off the UI thread.
            Thread {
                try {
                    // getFile writes the temp file and sets type; in the image path this file is
                    // what gets compressed.
                    val file = getFile()
                    if (pdfUri != null) {
                        // PDF path: a second thread calls getFile again and sends the PDF
                        // uncompressed, together with pdfPage.
                        Thread {
                            try {
                                val fileTemp = getFile()
                                // The token is asserted non-null, so a null token throws here and
                                // reaches showError through the catch below.
                                val result = ExcelOcrPostUtils.getOCRResult(
                                    fileTemp!!,
                                    ExcelOcrPostUtils.getToken(context)!!,
                                    type,
                                    pdfPage
                                )
                                Log.i(TAG, result)
                                // decodeResult runs before the count is raised, so a JSON or IO
                                // failure inside it skips the increment and shows the error
                                // instead.
                                decodeResult(result)
                                AppPreferences.addExcelOCRCount(context)
                                // When this use brings the count to OCR_LIMIT, the current time is
                                // stored so onCreate can reset the count after TIME_LIMIT; e.g.
                                // count 1 becomes 2, and the time is saved.
                                if (AppPreferences.getExcelOCRCount(context) >= OCR_LIMIT) {
                                    AppPreferences.setExcelOCRUseUpTime(context, System.currentTimeMillis())
                                }
                                runOnUiThread {
                                    countLimitTextview.text = (OCR_LIMIT - AppPreferences.getExcelOCRCount(context)).toString()
                                }
                                EventHelper.hideProgressDialog()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showError()
                            }
                        }.start()
                    } else {
                        // 进行图片 压缩
                        EasyImgCompress
                            .withSinglePic(
                                context,
                                file!!.absolutePath
                            ) 			// 要压缩的图片路径
                            .maxSize(1000)
                            .setOnCompressSinglePicListener(object : OnCompressSinglePicListener {
                                override fun onStart() {
                                    Log.i("开始压缩图片", "onStart")
                                }

                                // Compression reports back here, and the File passed in is the one
                                // uploaded, on one more thread.
                                override fun onSuccess(file: File) {
                                    Log.i(
                                        "EasyImgCompress",
                                        "onSuccess size = " + GBMBKBUtil.getSize(
                                            file.length()
                                        ) + " getAbsolutePath= " + file.absolutePath
                                    )
                                    Thread {
                                        try {
                                            val result = ExcelOcrPostUtils.getOCRResult(
                                                file,
                                                ExcelOcrPostUtils.getToken(context)!!,
                                                type,
                                                pdfPage
                                            )
                                            Log.i(TAG, result)
                                            // The same result handling and count update as the PDF
                                            // path, applied to the compressed image.
                                            decodeResult(result)
                                            AppPreferences.addExcelOCRCount(context)
                                            if (AppPreferences.getExcelOCRCount(context) >= OCR_LIMIT) {
                                                AppPreferences.setExcelOCRUseUpTime(context, System.currentTimeMillis())
                                            }
                                            runOnUiThread {
                                                countLimitTextview.text = (OCR_LIMIT - AppPreferences.getExcelOCRCount(context)).toString()
                                            }
                                            EventHelper.hideProgressDialog()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            showError()
                                        }
                                    }.start()
                                }

                                // A compression failure also closes the progress screen, through
                                // showError.
                                override fun onError(error: String) {
                                    Log.e("EasyImgCompress", "onError error = $error")
                                    showError()
                                }
                            }).start()
                    }
                } catch (e: JSONException) {
                    // Failures from getFile and the compression setup end here, while the request
                    // threads catch their own exceptions.
                    e.printStackTrace()
                    showError()
                } catch (e: IOException) {
                    e.printStackTrace()
                    showError()
                }
            }.start()
        }

        // 选择图片或PDF文件
        findViewById<Button>(R.id.select).setOnClickListener { mGetContent!!.launch("*/*") }

        // Global.originImage starts as the same demo image that getFile falls back to; picking a
        // picture replaces it, but picking a PDF leaves it unchanged.
        Global.originImage = BitmapFactory.decodeResource(resources, R.drawable.excel_ocr_demo)
        // Tapping the preview opens ImageDetailActivity.
        image.setOnClickListener { startActivity(Intent(context, ImageDetailActivity::class.java)) }
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        PermissionUtils.accessPermission(permissions, this)

        AdUtils.getInstance().showPopupAds(this)
    }

    /**
     * Reports a failed run and closes the progress dialog. Safe to call from any thread.
     */
    private fun showError() {
        // Only the toast is posted to the UI thread; hideProgressDialog is called on whichever
        // thread calls showError.
        runOnUiThread {
            Toast.makeText(
                context,
                "file format error or network error",
                Toast.LENGTH_SHORT
            ).show()
        }
        EventHelper.hideProgressDialog()
    }

    /**
     * createRow makes a new row at rowNum, so each header entry lands alone in column 0 of its own
     * row.
     */
    private fun setHead(
        sheet: XSSFSheet,
        rowNum: Int, cellNum: Int, value: String
    ) {
        // 创建一行（即创建一个对象）
        val row = sheet.createRow(rowNum)
        // 创建一列（即创建一个对象）
        val cell = row.createCell(cellNum)
        // 向列中写入数据
        cell.setCellValue(value)
    }

    /**
     * Reuses the existing row when rowNum is at or below lastRowNum and creates it otherwise, so
     * several body cells that share a row_start fill the same sheet row. setHead, by contrast,
     * always calls createRow.
     */
    private fun setCell(
        sheet: XSSFSheet,
        rowNum: Int, cellNum: Int, value: String
    ) {
        // 创建一行（即创建一个对象）
        val row: XSSFRow
        if (sheet.lastRowNum < rowNum) {
            row = sheet.createRow(rowNum)
        } else {
            row = sheet.getRow(rowNum)
        }
        // 创建一列（即创建一个对象）
        val cell = row.createCell(cellNum)
        // 向列中写入数据
        cell.setCellValue(value)
    }

    /**
     * Chooses the source in order: the demo image when nothing is chosen, then the picked bitmap,
     * then the PDF. It writes to a fixed name in the temp folder, so each run overwrites the
     * previous file, and PNG at quality 100 is lossless. It also sets the shared type to "image"
     * or "pdf", which the OCR request reads afterwards.
     */
    @Throws(IOException::class)
    private fun getFile(): File? {
        return if (pdfUri == null && bitmap == null) {
            Log.i(TAG, "返回DEMO图片")
            val demoBitmap = BitmapFactory.decodeResource(resources, R.drawable.excel_ocr_demo)
            val tempFile = File(
                FileUtils.getTempPath(this),
                "temp.png"
            )
            val fOut = FileOutputStream(tempFile)
            demoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            type = "image"
            return tempFile
        } else if (pdfUri == null) {
            Log.i(TAG, "返回选择的图片")
            val tempFile = File(
                FileUtils.getTempPath(this),
                "temp.png"
            )
            val fOut = FileOutputStream(tempFile)
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            type = "image"
            tempFile
        } else {
            // 将Uri的内容写入到File中
            val inputStream = contentResolver.openInputStream(pdfUri!!)
            val tempFile = File(
                FileUtils.getTempPath(this),
                "temp.pdf"
            )
            val fOut = FileOutputStream(tempFile)
            var temp: Int
            // Copies one byte per read until read returns -1 at the end of the stream.
            while (inputStream!!.read().also { temp = it } != -1) {
                fOut.write(temp)
            }
            inputStream.close()
            fOut.close()
            type = "pdf"
            Log.i(TAG, "返回PDF文件 : temp.pdf")
            tempFile
        }
    }

    /**
     * Parses the OCR JSON. An error_msg key shows a toast and writes nothing, and a table_num of 0
     * or less writes nothing and shows no message. A missing key throws JSONException to the
     * caller, whose catch shows the error toast.
     */
    @Throws(JSONException::class, IOException::class)
    fun decodeResult(result: String) {
        val json = JSONObject(result)
        if (json.has("error_msg")) {
            runOnUiThread {
                Toast.makeText(
                    context,
                    "Excel OCR error : " + json.getString("error_msg"),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        val tableNum = json.getInt("table_num")
        Log.i(TAG, "表格数量 : $tableNum")
        when {
            tableNum > 0 -> {
                Log.i(TAG, "开始解析表格")

                val folder = getExternalFilesDir("excelOcr")
                // Each run saves a new workbook named from the current time in the app's excelOcr
                // folder.
                val file = File(folder, TimesUtils.long2TimeStr(System.currentTimeMillis()) + ".xlsx")

                val workbook = XSSFWorkbook()

                // 文件输出流
                val outputStream = FileOutputStream(file)



                // All tables go into this one sheet, stacked vertically using rowOffset.
                val sheet = workbook.createSheet()

                // Excel行偏移量
                var rowOffset = 0

                // Example: a table with 2 header entries and body rows 0 to 3 fills sheet rows 0
                // to 5, so the next table's header starts at row 6.
                val array = json.getJSONArray("tables_result")
                val arrayLength = array.length()

                for (i in 0 until arrayLength) {
                    val obj = array.getJSONObject(i)

                    val header = obj.getJSONArray("header")
                    val headerLength = header.length()

                    for (j in 0 until headerLength) {
                        val cell = header.getJSONObject(j)
                        val s = cell.getString("words")
                        Log.i(TAG, "表头 : $s")
                        // Header entries go one per row, below all rows written so far.
                        setHead(sheet, rowOffset, 0, s)
                        rowOffset ++
                    }

                    val body = obj.getJSONArray("body")
                    val bodyLength = body.length()
                    for (k in 0 until bodyLength) {
                        val cell = body.getJSONObject(k)
                        val s = cell.getString("words")


                        val colEnd = body.getJSONObject(k).getInt("col_end")
                        val rowEnd = body.getJSONObject(k).getInt("row_end")
                        val rowStart = body.getJSONObject(k).getInt("row_start")
                        val colStart = body.getJSONObject(k).getInt("col_start")

                        Log.i(TAG, "表格内容 : $s , rowStart:$rowStart , rowEnd:$rowEnd, colStart:$colStart, colEnd:$colEnd")
                        // Body rows are shifted by the rows above this table's body. For example,
                        // after a 2-entry header, row_start 0 goes to sheet row 2. col_end and
                        // row_end are only logged.
                        setCell(sheet, rowStart + rowOffset, colStart, s)
                    }
                    // The next table starts below this one's last row.
                    rowOffset = sheet.lastRowNum + 1
                }
                // The workbook is written only after every table has been placed; the result label
                // then names the saved file.
                workbook.write(outputStream)
                Log.i(TAG, "excel文件已保存")
                runOnUiThread {
                    resultTextView.text = file.name
                    // Tapping the file name opens the saved workbook with
                    // FileUtils.openFileByPath.
                    resultTextView.setOnClickListener {
                        FileUtils.openFileByPath(context, file.path)
                    }
                    Toast.makeText(
                        context,
                        "Excel OCR finish",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.excel_ocr_activity_menu, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The history item opens ExcelOcrHistoryActivity; every item, that one included, still
        // goes to super for the return value.
        if (item.itemId == R.id.excel_ocr_result) {
            context.startActivity(Intent(context, ExcelOcrHistoryActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Member extension that casts the receiver to ComponentActivity and delegates to it; an
     * Activity that isn't a ComponentActivity would throw ClassCastException at the cast.
     */
    fun <I, O> Activity.registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        return (this as ComponentActivity).registerForActivityResult(contract, callback)
    }
}
