/*
 * Checks that PrintPreviewView sizes itself from a 60 by 40 unit page and draws each draw object
 * inside its own rectangle. It also checks that an empty object is skipped and that the EAN-13
 * check digit is right. The measured size is 480 by 320, so each page unit is 8 pixels; darkPixels
 * uses this to turn page rectangles into pixel ranges.
 */
package app.barcode.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View.MeasureSpec;

import com.supvan.supvanlibrary.PrintingControlInfo.DrawObject;
import com.supvan.supvanlibrary.PrintingControlInfo.PrintPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewViewTest {
    /**
     * JUnit builds a new instance per test, so each test gets an empty page; the initializer block
     * below sets its size before any add.
     */
    private final PrintPage page = new PrintPage();

    {
        page.setWidth(60);
        page.setHeight(40);
    }

    private void add(String format, String content, int x, int y, int width, int height, int fontSize) {
        DrawObject draw = new DrawObject();
        draw.setFormat(format);
        draw.setContent(content);
        draw.setX(x);
        draw.setY(y);
        draw.setWidth(width);
        draw.setHeight(height);
        draw.setFontSize(fontSize);
        page.getDrawObjects().add(draw);
    }

    private Bitmap draw(PrintPreviewView view) {
        // The bitmap is never erased, so untouched pixels stay transparent and only drawn ink has
        // alpha above 128.
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Dark pixels in the page rectangle from (x, y) to (right, bottom), in page units. */
    private static int darkPixels(Bitmap bitmap, float x, float y, float right, float bottom) {
        int count = 0;
        // Page units map to pixels by 8: the rectangle from (2, 1) to (42, 6) covers pixel columns
        // 16 to 335 and rows 8 to 47.
        for (int py = (int) (y * 8); py < bottom * 8; py++) {
            for (int px = (int) (x * 8); px < right * 8; px++) {
                if (Color.alpha(bitmap.getPixel(px, py)) > 128) count++;
            }
        }
        return count;
    }

    @Test
    public void measuresThePageAndDrawsEachObjectInItsRectangle() {
        add("TEXT", "Roast", 2, 1, 40, 5, 3);
        add("EAN_13", "590123412345", 2, 8, 30, 12, 3);
        add("CODE_128", "LOT-42", 2, 24, 36, 10, 0);
        add("QR_CODE", "https://example.com/label", 40, 8, 16, 16, 0);
        PrintPreviewView view = new PrintPreviewView(RuntimeEnvironment.getApplication(), page);
        // UNSPECIFIED on both axes lets the view report its own preferred size.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(480, view.getMeasuredWidth());
        assertEquals(320, view.getMeasuredHeight());

        Bitmap bitmap = draw(view);
        assertTrue(darkPixels(bitmap, 2, 1, 42, 6) > 0);
        assertTrue(darkPixels(bitmap, 2, 8, 32, 20) > 0);
        assertTrue(darkPixels(bitmap, 2, 24, 38, 34) > 0);
        assertTrue(darkPixels(bitmap, 40, 8, 56, 24) > 0);
        // The EAN-13's bars stop 2 units above its bottom; what is dark there is its digits.
        assertTrue(darkPixels(bitmap, 2, 18, 32, 20) > 0);
        // The strip left of x = 2 holds no object, so nothing may be drawn there.
        assertEquals(0, darkPixels(bitmap, 0, 0, 2, 40));
    }

    @Test
    public void emptyObjectIsSkippedAndTheRestDrawn() {
        add("TEXT", "", 2, 1, 40, 5, 3);
        add("CODE_128", "LOT-42", 2, 24, 36, 10, 0);
        PrintPreviewView view = new PrintPreviewView(RuntimeEnvironment.getApplication(), page);
        // An empty TEXT object must not stop the CODE_128 after it from drawing.
        assertTrue(darkPixels(draw(view), 2, 24, 38, 34) > 0);
    }

    @Test
    public void ean13ChecksumGivesTheCheckDigit() {
        // Under the EAN-13 rule, digits in odd positions weigh 1 and those in even positions weigh
        // 3. That gives 17 + 3 × 22 = 83, and 10 − 3 = 7.
        assertEquals(7, new PrintPreviewView(RuntimeEnvironment.getApplication(), page).ean13Checksum("590123412345"));
    }
}
