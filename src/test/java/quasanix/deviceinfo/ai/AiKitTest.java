/*
 * Drives the OCR, table OCR and animal recognition screens against a local recognition server
 * script, whose address the app reads from the quasanix.ai.base system property. Helpers feed a
 * screen a file through its picker, tap start, and wait for the result text or the .xlsx file it
 * names. Test inputs are built in memory: text pictures drawn on a canvas and a two-page PDF
 * written out character by character. Failure tests point the property at a free port where
 * nothing listens, then check that the error toast shows and an open progress screen finishes. The
 * tests also cover the recognition quota for users without Pro.
 */
package quasanix.deviceinfo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.deviceinfo.TestSupport.allText;
import static quasanix.deviceinfo.TestSupport.nextStarted;
import static quasanix.deviceinfo.TestSupport.pick;
import static quasanix.deviceinfo.TestSupport.save;
import static quasanix.deviceinfo.TestSupport.settle;
import static quasanix.deviceinfo.TestSupport.uriOf;
import static quasanix.deviceinfo.TestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quasanix.deviceinfo.DecodingMediaShadow;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.TestSupport;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.views.components.ProgressDialog;
import quasanix.deviceinfo.views.tools.aitoolkit.animal.AnimalActivity;
import quasanix.deviceinfo.views.tools.aitoolkit.excelocr.ExcelOcrActivity;
import quasanix.deviceinfo.views.tools.aitoolkit.excelocr.ExcelOcrHistoryActivity;
import quasanix.deviceinfo.views.tools.aitoolkit.ocr.OCRActivity;

/** OCR, table OCR and animal recognition against stubs/servers/ai_server.py (tesseract). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp", shadows = DecodingMediaShadow.class)
public class AiKitTest {
    /**
     * Static, so the server is started once and reused by every test in the class; zero means it
     * is not yet started.
     */
    private static int port;

    /** Starts stubs/servers/ai_server.py once and points the app at it (-Dquasanix.ai.base). */
    @Before
    public void server() throws Exception {
        if (port == 0) port = TestSupport.startServer("ai_server.py");
        // Set before each test because the failure tests switch the property to an offline
        // address.
        System.setProperty("quasanix.ai.base", "http://127.0.0.1:" + port);
    }

    /** Taps select on screen and answers the picker with input. */
    private static void select(Activity screen, File input) throws Exception {
        screen.findViewById(R.id.select).performClick();
        // The picker is answered with a URI for the file, and settle lets the screen finish
        // reading it.
        pick(screen, uriOf(screen, input));
        settle();
    }

    /** Starts table recognition and returns the .xlsx it names when done. */
    private static File xlsxResult(Activity excel) throws Exception {
        TextView result = excel.findViewById(R.id.result);
        excel.findViewById(R.id.start_ocr).performClick();
        // The result field shows the .xlsx file name once recognition ends, so the wait ends on
        // that suffix.
        waitUntil(() -> result.getText().toString().endsWith(".xlsx"));
        // The file is looked up by that name under the screen's excelOcr external files directory.
        return new File(excel.getExternalFilesDir("excelOcr"), result.getText().toString());
    }

    private static String ocrResult(Activity ocr) throws Exception {
        TextView result = ocr.findViewById(R.id.result);
        ocr.findViewById(R.id.start_ocr).performClick();
        // Waits for any text, so a caller that runs twice must clear the field first or the wait
        // returns at once.
        waitUntil(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void ocrOfAPictureShowsItsTextAndTheQuotaStopsAUserWithoutPro() throws Exception {
        Activity ocr = Robolectric.buildActivity(OCRActivity.class).setup().get();
        // A user without Pro starts with two recognitions; each successful run lowers the count by
        // one.
        assertEquals("2", ((TextView) ocr.findViewById(R.id.ocr_limit_count)).getText().toString());
        // Two rows of text drawn one under the other, each in column zero.
        File picture = save(ocr, textPicture(new String[][]{{"HELLO QUASANIX"}, {"PRINTED TEXT"}}), "hello.png");
        select(ocr, picture);
        String text = ocrResult(ocr);
        assertTrue(text, text.contains("HELLO QUASANIX") && text.contains("PRINTED TEXT"));
        assertEquals("1", ((TextView) ocr.findViewById(R.id.ocr_limit_count)).getText().toString());

        ((TextView) ocr.findViewById(R.id.result)).setText("");
        // The field was cleared just before, so this wait sees the second run's text rather than
        // the first.
        ocrResult(ocr);
        assertEquals("0", ((TextView) ocr.findViewById(R.id.ocr_limit_count)).getText().toString());
        while (shadowOf(ocr).getNextStartedActivity() != null) ;

        // Limit reached: no recognition starts, the reward dialog shows instead.
        ocr.findViewById(R.id.start_ocr).performClick();
        settle();
        // The activities started by the earlier runs were drained, so any start now would come
        // from this tap.
        assertNull(shadowOf(ocr).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // A new screen within the 16 h window still has none left; after it the quota is back.
        Activity again = Robolectric.buildActivity(OCRActivity.class).setup().get();
        // The used-up state is stored in preferences, so a new screen reads it and still shows
        // zero.
        assertEquals("0", ((TextView) again.findViewById(R.id.ocr_limit_count)).getText().toString());
        // Moving the used-up time back past TIME_LIMIT, plus one extra second, puts the window in
        // the past, so the next screen restores the count of two.
        AppPreferences.setOCRUseUpTime(again, System.currentTimeMillis() - OCRActivity.TIME_LIMIT - 1000);
        Activity nextDay = Robolectric.buildActivity(OCRActivity.class).setup().get();
        assertEquals("2", ((TextView) nextDay.findViewById(R.id.ocr_limit_count)).getText().toString());
    }

    @Test
    public void pdfPageTwoIsReadFromPageTwo() throws Exception {
        Activity ocr = Robolectric.buildActivity(OCRActivity.class).setup().get();
        select(ocr, twoPagePdf(ocr));
        EditText page = ocr.findViewById(R.id.pdf_page);
        assertTrue(page.isEnabled());
        page.setText("2");
        String text = ocrResult(ocr);
        assertTrue(text, text.contains("SECOND PAGE BANANA"));
        // Page one's text must be absent, so the result comes from page two alone.
        assertFalse(text, text.contains("APPLE"));
    }

    @Test
    public void tableOcrMakesAnXlsxWithTheCellsAndListsItInHistory() throws Exception {
        Activity excel = Robolectric.buildActivity(ExcelOcrActivity.class).setup().get();
        File picture = save(excel, textPicture(new String[][]{{"Name", "Age", "City"}, {"Alice", "30", "Paris"}}),
                "table.png");
        select(excel, picture);
        File xlsx = xlsxResult(excel);
        // Each picture row should become a sheet row and each column a cell; DataFormatter gives
        // each cell as its displayed text, so 30 compares as the string "30".
        try (XSSFWorkbook book = new XSSFWorkbook(xlsx)) {
            XSSFSheet sheet = book.getSheetAt(0);
            DataFormatter f = new DataFormatter();
            String[][] expected = {{"Name", "Age", "City"}, {"Alice", "30", "Paris"}};
            for (int r = 0; r < 2; r++)
                for (int c = 0; c < 3; c++)
                    assertEquals(expected[r][c], f.formatCellValue(sheet.getRow(r).getCell(c)));
        }

        excel.onOptionsItemSelected(new RoboMenuItem(R.id.excel_ocr_result));
        Intent history = nextStarted(excel, ExcelOcrHistoryActivity.class);
        assertNotNull(history);
        Activity list = Robolectric.buildActivity(ExcelOcrHistoryActivity.class, history).setup().get();
        settle();
        assertTrue(allText(list.findViewById(R.id.recycle)).contains(xlsx.getName()));
    }

    @Test
    public void tableOcrOfAPdfReadsThePageTyped() throws Exception {
        Activity excel = Robolectric.buildActivity(ExcelOcrActivity.class).setup().get();
        select(excel, twoPagePdf(excel));
        ((EditText) excel.findViewById(R.id.pdf_page)).setText("2");
        // The page is typed before start, so the recognition reads page two.
        try (XSSFWorkbook book = new XSSFWorkbook(xlsxResult(excel))) {
            String cell = new DataFormatter().formatCellValue(book.getSheetAt(0).getRow(0).getCell(0));
            assertTrue(cell, cell.contains("SECOND PAGE BANANA"));
        }
    }

    @Test
    public void animalRecognitionListsResultsAndOpensTheDescription() throws Exception {
        Activity animal = Robolectric.buildActivity(AnimalActivity.class).setup().get();
        Bitmap orange = TestSupport.solid(300, 300, Color.rgb(240, 140, 20));
        select(animal, save(animal, orange, "orange.png"));
        RecyclerView list = animal.findViewById(R.id.recycle);
        animal.findViewById(R.id.start_ocr).performClick();
        // The list fills asynchronously; waiting for both an adapter and a row avoids reading an
        // empty list.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        String shown = allText(list);
        assertTrue(shown, shown.contains("Tiger"));
        assertEquals("1", ((TextView) animal.findViewById(R.id.ocr_limit_count)).getText().toString());

        list.getChildAt(0).findViewById(R.id.more).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String dialog = allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains("Tiger") && dialog.contains("orange"));
        assertTrue(dialog, dialog.contains("View More"));
    }

    @Test
    public void aFailedOcrRunIsReportedAndTheProgressScreenCloses() throws Exception {
        Activity ocr = Robolectric.buildActivity(OCRActivity.class).setup().get();
        select(ocr, twoPagePdf(ocr));
        // The property changes after the file is picked, so only the recognition request fails.
        System.setProperty("quasanix.ai.base", offline());
        startAndWaitForTheProgressToClose(ocr);

        // A picture read once, then a failed run: the old text does not stay as the result.
        System.setProperty("quasanix.ai.base", "http://127.0.0.1:" + port);
        select(ocr, save(ocr, textPicture(new String[][]{{"HELLO QUASANIX"}}), "hello.png"));
        assertTrue(ocrResult(ocr).contains("HELLO QUASANIX"));
        System.setProperty("quasanix.ai.base", offline());
        startAndWaitForTheProgressToClose(ocr);
        // After the failed run the result field is empty rather than holding the earlier HELLO
        // QUASANIX text.
        assertEquals("", ((TextView) ocr.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void failedTableOcrAndAnimalRunsAreReportedAndTheProgressScreenCloses() throws Exception {
        System.setProperty("quasanix.ai.base", offline());
        startAndWaitForTheProgressToClose(Robolectric.buildActivity(AnimalActivity.class).setup().get());
        startAndWaitForTheProgressToClose(Robolectric.buildActivity(ExcelOcrActivity.class).setup().get());
    }

    /** Taps start on screen while a progress screen shows; waits for the error toast and for the progress to close. */
    private static void startAndWaitForTheProgressToClose(Activity screen) throws Exception {
        // A progress screen is built first, so the failing run has one open to close.
        Activity progress = Robolectric.buildActivity(ProgressDialog.class).setup().get();
        // Clears earlier toasts so that the wait sees only this run's error toast.
        ShadowToast.reset();
        screen.findViewById(R.id.start_ocr).performClick();
        TestSupport.waitForToast("file format error or network error");
        waitUntil(progress::isFinishing);
    }

    /** A base address where nothing answers. */
    private static String offline() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes on leaving the try, so the port is free and nothing answers there.
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void tableHeadersAndSeveralTablesGoOneBelowTheOther() throws Exception {
        ExcelOcrActivity excel = Robolectric.buildActivity(ExcelOcrActivity.class).setup().get();
        // Feeds a table reply straight to the decoder, bypassing the server: two tables, the first
        // with two header entries and three body cells over two rows.
        excel.decodeResult("{\"table_num\":2,\"tables_result\":["
                + "{\"header\":[{\"words\":\"Fruit prices\"},{\"words\":\"May\"}],\"body\":["
                + cell("Apple", 0, 0) + "," + cell("3", 0, 1) + "," + cell("Pear", 1, 0) + "]},"
                + "{\"header\":[{\"words\":\"Vegetables\"}],\"body\":[" + cell("Leek", 0, 0) + "]}]}");
        // The decoder writes the workbook and shows its file name in the result field.
        String name = ((TextView) excel.findViewById(R.id.result)).getText().toString();
        try (XSSFWorkbook book = new XSSFWorkbook(new File(excel.getExternalFilesDir("excelOcr"), name))) {
            XSSFSheet sheet = book.getSheetAt(0);
            DataFormatter f = new DataFormatter();
            // Each header entry gets a row of its own, and body cells go to their row_start and
            // col_start. The second table starts on the row after the first ends, so rows 0 to 3
            // hold the first table and rows 4 and 5 the second.
            String[][] expected = {{"Fruit prices"}, {"May"}, {"Apple", "3"}, {"Pear"}, {"Vegetables"}, {"Leek"}};
            // getLastRowNum() is zero-based, so six rows give 5.
            assertEquals(expected.length - 1, sheet.getLastRowNum());
            for (int r = 0; r < expected.length; r++)
                for (int c = 0; c < expected[r].length; c++)
                    assertEquals(expected[r][c], f.formatCellValue(sheet.getRow(r).getCell(c)));
        }
    }

    /** One body cell of a table OCR reply. */
    private static String cell(String words, int row, int col) {
        // Each cell spans one row and one column, with each end one past its start; cell("Apple",
        // 0, 0) gives row_start 0, row_end 1, col_start 0, col_end 1.
        return "{\"words\":\"" + words + "\",\"row_start\":" + row + ",\"row_end\":" + (row + 1)
                + ",\"col_start\":" + col + ",\"col_end\":" + (col + 1) + "}";
    }

    /** Black words on white; rows[r][c] is drawn at column c of row r. */
    private static Bitmap textPicture(String[][] rows) {
        // The height grows by 120 per row with 140 to spare: two rows give a 1200 by 380 picture.
        Bitmap bitmap = Bitmap.createBitmap(1200, 140 + 120 * rows.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                // Baselines sit 120 pixels apart starting at y 120, and columns 380 apart starting
                // at x 60, so three columns of 64-pixel text fit in the 1200 width.
                canvas.drawText(rows[r][c], 60 + c * 380, 120 + r * 120, paint);
            }
        }
        return bitmap;
    }

    /** two.pdf: page one says FIRST PAGE APPLE, page two SECOND PAGE BANANA. */
    private static File twoPagePdf(Context context) throws Exception {
        File pdf = new File(context.getExternalFilesDir("test"), "two.pdf");
        // Written as US-ASCII, so each character is one byte, which keeps the offsets that pdf()
        // counts in characters valid as byte offsets.
        Files.write(pdf.toPath(), pdf("FIRST PAGE APPLE", "SECOND PAGE BANANA").getBytes(StandardCharsets.US_ASCII));
        return pdf;
    }

    /** A minimal PDF with one line of Helvetica text per page. */
    private static String pdf(String... pages) {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Page i is object 3 + 2i and its content stream is 4 + 2i, so two pages are objects 3 and
        // 5, with streams 4 and 6.
        for (int i = 0; i < pages.length; i++) kids.append(3 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>");
        // The font object follows all the page and stream objects: object 7 for two pages.
        int font = 3 + 2 * pages.length;
        for (int i = 0; i < pages.length; i++) {
            String stream = "BT /F1 36 Tf 72 600 Td (" + pages[i] + ") Tj ET";
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 " + font
                    + " 0 R >> >> /Contents " + (4 + 2 * i) + " 0 R >>");
            // The Length entry is the stream's character count, which equals its byte count for
            // ASCII text.
            objs.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            // Each object's start offset is recorded before the object is appended, for the
            // cross-reference table.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The table has one entry per object plus the free entry 0 that leads it.
        pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        // Each entry is a ten-digit zero-padded offset, generation 00000 and n for in use, ending
        // in the space and newline that PDF cross-reference entries use.
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        // startxref points at the offset where the xref keyword begins.
        pdf.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return pdf.toString();
    }
}
