/*
 * Turns text into barcode bitmaps with ZXing. encodeBarcode checks the input, encodes a BitMatrix
 * with a UTF-8 hint (and error-correction level H for QR codes), and then picks one of three
 * renderers. EAN-8 and EAN-13 with showText go to drawEan8Bitmap or drawEan13Bitmap. These find
 * the guard and digit regions by counting edges in the matrix's first row, shorten the digit bars
 * and draw the digits beneath them. Every other case goes to createCroppedBitmap, which trims the
 * light margin. Dark modules become opaque BLACK and light ones white with zero alpha, so no result
 * has a background.
 */
package app.barcode.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Arrays;
import java.util.Hashtable;

public final class BarcodeImages {

    /**
     * Opaque ARGB colours. Light pixels elsewhere use 0x00FFFFFF, the same white with zero alpha,
     * so they stay transparent.
     */
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;

    private static Bitmap createCroppedBitmap(BitMatrix matrix, BarcodeFormat format) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // xStart and yStart come from the first dark pixel in row-major order, so xStart is the
        // leftmost dark column of the topmost dark row, not necessarily of the whole matrix. xEnd
        // and yEnd track the true maxima.
        int xStart = -1;
        int yStart = -1;
        int yEnd = 0;
        int xEnd = 0;
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[offset + x] = BLACK;
                    if (xStart == -1) xStart = x;
                    if (yStart == -1) yStart = y;
                    xEnd = Math.max(xEnd, x);
                    yEnd = Math.max(yEnd, y);
                } else {
                    pixels[offset + x] = 0x00FFFFFF;
                }
            }
        }
        // Clamping keeps the crop origin at 1 or more. With no dark pixel at all, xStart stays -1
        // and gives left 1, while xEnd stays 0, so the crop width of 0 is rejected by
        // Bitmap.createBitmap.
        int left = Math.max(xStart, 1);
        int right = Math.min(xEnd, width + 1);
        int top = Math.max(yStart, 1);
        int bottom = Math.min(yEnd, height + 1);
        Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        source.setPixels(pixels, 0, width, 0, 0, width, height);
        // QR codes are cropped on both axes, and other formats only horizontally so their bars
        // keep full height. For example, dark columns 10 to 89 give a width of 89 + 1 - 10 = 80.
        Bitmap result = format == BarcodeFormat.QR_CODE
                ? Bitmap.createBitmap(source, left, top, (right + 1 - left), (bottom + 1 - top))
                : Bitmap.createBitmap(source, left, 0, (right + 1 - left), height);
        // Only the cropped bitmap is returned, so the full-size source is released here.
        if (!source.isRecycled()) {
            source.recycle();
        }
        return result;
    }

    private static Bitmap drawEan13Bitmap(BitMatrix matrix, String content, float textSize, Canvas fallbackCanvas) {
        int risingEdges = 0;
        int leftGuardEnd = 0;
        int fallingEdges = 0;
        int leftDigitsEnd = 0;
        int rightDigitsStart = 0;
        int rightDigitsEnd = 0;
        int leftDigitsStart = 0;
        // Locate the guard bars by counting rising and falling edges in the first row.
        for (int x = 0; x < matrix.getWidth(); x++) {
            if (x + 1 < matrix.getWidth()) {
                // risingEdges counts light-to-dark edges and fallingEdges counts dark-to-light
                // edges seen so far. The checks below run on every column while a count holds, so
                // each position ends at the last column before the next edge.
                if (!matrix.get(x, 0) && matrix.get(x + 1, 0)) risingEdges++;
                if (matrix.get(x, 0) && !matrix.get(x + 1, 0)) fallingEdges++;
                if (risingEdges == 1) leftGuardEnd = x;
                // leftDigitsStart ends one column past the second dark run. For example, if that
                // run's last dark column is 20, the last x with count 1 is 19 and leftDigitsStart
                // is 21.
                if (fallingEdges == 1) leftDigitsStart = x + 2;
                // 14 bars are the two start-guard bars plus two per left digit, so leftDigitsEnd
                // lands just before the middle guard. rightDigitsStart lands just past the middle
                // guard's second bar, and rightDigitsEnd, after 28 bars, just before the end guard.
                if (risingEdges == 14) leftDigitsEnd = x;
                if (fallingEdges == 15) rightDigitsStart = x + 2;
                if (risingEdges == 28) rightDigitsEnd = x;
            }
        }
        // digitWidth is the span of the left half split over its six digits, and it is the step
        // between digit glyphs.
        float digitWidth = (leftDigitsEnd - leftDigitsStart) / 6.0F;
        float gapWidth = ((leftDigitsEnd - leftDigitsStart) - (6.0F * digitWidth)) / 6.0F;
        // firstDigitX places the leading digit left of the start guard. For example, leftGuardEnd
        // 8 and textSize 24 give about -16, so the canvas is widened by 16 and every bar and digit
        // below shifts right by that amount.
        float firstDigitX = leftGuardEnd - gapWidth - textSize;
        float width = matrix.getWidth();
        if (firstDigitX < 0.0F) {
            width += Math.abs(firstDigitX);
        }
        float height = matrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[(int) width * (int) height];
        Arrays.fill(pixels, 0x00FFFFFF);
        bitmap.setPixels(pixels, 0, (int) width, 0, 0, (int) width, (int) height);
        // When fallbackCanvas is given, text is drawn on it rather than on the returned bitmap,
        // while bars still go straight into the bitmap through setPixel.
        Canvas canvas = fallbackCanvas != null ? fallbackCanvas : new Canvas(bitmap);
        Paint paint = new Paint();
        paint.reset();
        paint.setColor(BLACK);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(1.0F);
        paint.setStyle(Paint.Style.FILL);
        for (int x = 0; x < matrix.getWidth(); x++) {
            if (matrix.get(x, 0)) {
                // Guard bars stop 16 pixels above the bottom. Bars inside the two digit halves
                // stop textSize above it, or 4 pixels higher when textSize is exactly 16. For
                // example, with height 100 and textSize 24, guard bars fill rows 0 to 83 and digit
                // bars rows 0 to 75.
                float y = height - 16.0F;
                if ((x >= leftDigitsStart && x <= leftDigitsEnd) || (x >= rightDigitsStart && x <= rightDigitsEnd)) {
                    if (height - textSize == y) {
                        y -= 4.0F;
                    } else {
                        y = height - textSize;
                    }
                }
                int left;
                int top = (int) y;
                int right;
                // Each dark module column becomes one pixel column, shifted by the widening. The
                // casts truncate, so a shift of 16.5 maps column 3 to pixel 19.
                if (firstDigitX < 0.0F) {
                    left = (int) (x + Math.abs(firstDigitX));
                    right = (int) (x + Math.abs(firstDigitX) + 1.0F);
                } else {
                    left = x;
                    right = x + 1;
                }
                for (int pixelX = left; pixelX < right; pixelX++) {
                    for (int pixelY = 0; pixelY < top; pixelY++) {
                        bitmap.setPixel(pixelX, pixelY, BLACK);
                    }
                }
            }
        }
        paint.setTextSize(textSize);
        // Characters 0, 1 to 6, and 7 to 12 give the leading digit, the left half and the right
        // half, so content needs 13 characters, which encodeBarcode checks.
        String leadingDigit = content.substring(0, 1);
        float baseline = height - 1.0F;
        if (firstDigitX < 0.0F) {
            // When widened, the leading digit sits at x 0 of the enlarged canvas.
            canvas.drawText(leadingDigit, 0.0F, baseline, paint);
        } else {
            canvas.drawText(leadingDigit, firstDigitX, baseline, paint);
        }
        for (int index = 0; index < 6; index++) {
            String digit = content.substring(index + 1, index + 2);
            boolean isOne = digit.equals("1");
            float glyphX;
            if (firstDigitX < 0.0F) {
                // Glyph x steps digitWidth per digit from leftDigitsStart, with a 0.15-digit-width
                // nudge for "1". For example, leftDigitsStart 12, digitWidth 7, index 2 and digit
                // "1" give 12 + 14 + 3 * gapWidth + 1.05, plus the widening shift if there is one.
                glyphX = isOne
                        ? (leftDigitsStart + Math.abs(firstDigitX) + (index * digitWidth) + ((index + 1) * gapWidth) + (0.15F * digitWidth))
                        : (leftDigitsStart + Math.abs(firstDigitX) + (index * digitWidth) + ((index + 1) * gapWidth));
            } else {
                glyphX = isOne
                        ? (leftDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth) + (0.15F * digitWidth))
                        : (leftDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth));
            }
            canvas.drawText(digit, glyphX, height - 1.0F, paint);
        }
        for (int index = 0; index < 6; index++) {
            // Right-half digits use the same rule, counted from rightDigitsStart instead of
            // leftDigitsStart.
            String digit = content.substring(index + 7, index + 8);
            boolean isOne = digit.equals("1");
            float glyphX;
            if (firstDigitX < 0.0F) {
                glyphX = isOne
                        ? (rightDigitsStart + Math.abs(firstDigitX) + (index * digitWidth) + ((index + 1) * gapWidth) + (0.15F * digitWidth))
                        : (rightDigitsStart + Math.abs(firstDigitX) + (index * digitWidth) + ((index + 1) * gapWidth));
            } else {
                glyphX = isOne
                        ? (rightDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth) + (0.15F * digitWidth))
                        : (rightDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth));
            }
            canvas.drawText(digit, glyphX, height - 1.0F, paint);
        }
        canvas.save();
        canvas.restore();
        // The widened bitmap is scaled back to the matrix size.
        if (firstDigitX < 0.0F) {
            int[] transparentPixels = new int[matrix.getWidth() * matrix.getHeight()];
            Arrays.fill(transparentPixels, 0x00FFFFFF);
            Bitmap result = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            result.setPixels(transparentPixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
            Canvas resultCanvas = new Canvas(result);
            resultCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, matrix.getWidth(), matrix.getHeight()), paint);
            resultCanvas.save();
            resultCanvas.restore();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return result;
        }
        // Without widening, the drawn bitmap is returned as it is.
        return bitmap;
    }

    /**
     * Returns null for empty content, for an EAN-13 value that is not exactly 13 characters, or
     * for an EAN-8 value with showText that is not exactly 8.
     * dstWidth and dstHeight are unboxed, so null sizes throw, and encoding errors from
     * MultiFormatWriter propagate to the caller.
     */
    public static Bitmap encodeBarcode(String content, BarcodeFormat format, Integer dstWidth, Integer dstHeight,
                                       float textSize, boolean showText, Canvas fallbackCanvas) throws Exception {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (format == BarcodeFormat.EAN_13 && (content == null || content.length() != 13)) {
            return null;
        }
        if (format == BarcodeFormat.EAN_8 && showText && content.length() != 8) {
            return null;
        }
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, dstWidth.intValue(), dstHeight.intValue(), createEncodeHints(format));
        // Only with showText do EAN-8 and EAN-13 get digits. Without it they fall through to
        // cropping like any other format.
        if (format == BarcodeFormat.EAN_8 && showText) {
            return drawEan8Bitmap(matrix, content, textSize, fallbackCanvas);
        }
        if (format == BarcodeFormat.EAN_13 && showText) {
            return drawEan13Bitmap(matrix, content, textSize, fallbackCanvas);
        }
        return createCroppedBitmap(matrix, format);
    }

    /**
     * The hints ask for UTF-8 text and, for QR codes alone, error-correction level H; PDF417 and
     * Aztec would read that level as a number.
     */
    private static Hashtable<EncodeHintType, Object> createEncodeHints(BarcodeFormat format) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        if (format == BarcodeFormat.QR_CODE) hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        return hints;
    }

    /**
     * Works like drawEan13Bitmap but with four digits per half and no leading digit, so there is
     * no widening or rescaling. encodeBarcode passes only 8-character content, as the substring
     * calls need.
     */
    private static Bitmap drawEan8Bitmap(BitMatrix matrix, String content, float textSize, Canvas fallbackCanvas) {
        int fallingEdges = 0;
        int risingEdges = 0;
        int leftDigitsEnd = 0;
        int rightDigitsStart = 0;
        int rightDigitsEnd = 0;
        int leftDigitsStart = 0;
        // Locate the guard bars by counting rising and falling edges in the first row.
        for (int x = 0; x < matrix.getWidth(); x++) {
            if (x + 1 < matrix.getWidth()) {
                if (!matrix.get(x, 0) && matrix.get(x + 1, 0)) risingEdges++;
                if (matrix.get(x, 0) && !matrix.get(x + 1, 0)) fallingEdges++;
                if (fallingEdges == 1) leftDigitsStart = x + 2;
                // 10 bars are the start guard plus four left digits, and 20 bars add the middle
                // guard and four right digits.
                if (risingEdges == 10) leftDigitsEnd = x;
                if (fallingEdges == 11) rightDigitsStart = x + 2;
                if (risingEdges == 20) rightDigitsEnd = x;
            }
        }
        float digitWidth = (leftDigitsEnd - leftDigitsStart) / 4.0F;
        float gapWidth = ((leftDigitsEnd - leftDigitsStart) - (4.0F * digitWidth)) / 4.0F;
        float width = matrix.getWidth();
        float height = matrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[(int) width * (int) height];
        Arrays.fill(pixels, 0x00FFFFFF);
        bitmap.setPixels(pixels, 0, (int) width, 0, 0, (int) width, (int) height);
        // Bars here are drawn with drawRect on the chosen canvas, so with a fallbackCanvas neither
        // bars nor digits land in the returned bitmap.
        Canvas canvas = fallbackCanvas != null ? fallbackCanvas : new Canvas(bitmap);
        Paint paint = new Paint();
        paint.reset();
        paint.setColor(BLACK);
        paint.setAntiAlias(false);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(1.0F);
        paint.setStyle(Paint.Style.FILL);
        Rect rect = new Rect();
        for (int x = 0; x < matrix.getWidth(); x++) {
            if (matrix.get(x, 0)) {
                float y = height - 16.0F;
                if ((x >= leftDigitsStart && x <= leftDigitsEnd) || (x >= rightDigitsStart && x <= rightDigitsEnd)) {
                    if (height - textSize == y) {
                        y -= 4.0F;
                    } else {
                        y = height - textSize;
                    }
                }
                // Each rect covers one column from row 0 down to the computed y, with y itself
                // excluded.
                rect.set(x, 0, x + 1, (int) y);
                canvas.drawRect(rect, paint);
            }
        }
        paint.setTextSize(textSize);
        // Digits 0 to 3 start at leftDigitsStart and digits 4 to 7 at rightDigitsStart, stepping
        // digitWidth, with the same 0.15-digit-width shift for "1".
        for (int index = 0; index < 4; index++) {
            String digit = content.substring(index, index + 1);
            float glyphX = digit.equals("1")
                    ? (leftDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth) + (0.15F * digitWidth))
                    : (leftDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth));
            canvas.drawText(digit, glyphX, height - 1.0F, paint);
        }
        for (int index = 0; index < 4; index++) {
            String digit = content.substring(index + 4, index + 5);
            float glyphX = digit.equals("1")
                    ? (rightDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth) + (0.15F * digitWidth))
                    : (rightDigitsStart + (index * digitWidth) + ((index + 1) * gapWidth));
            canvas.drawText(digit, glyphX, height - 1.0F, paint);
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }
}
