/*
 * Checks BarcodeImages.encodeBarcode under Robolectric's native graphics. A QR code must come back
 * cropped square with transparent light modules. EAN-13 digits appear below the bars only when
 * asked for, and bad content gives null. PDF417 and Aztec must also encode. Darkness is judged by
 * alpha rather than colour, because light modules are transparent.
 */
package app.barcode.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeImagesTest {

    /**
     * Counts pixels with alpha above 128 over rows fromRow inclusive to toRow exclusive, across
     * the full width; for example, rows 80 to 96 of a 96-high image are its lowest 16.
     */
    private static int darkPixels(Bitmap bitmap, int fromRow, int toRow) {
        int count = 0;
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) count++;
            }
        }
        return count;
    }

    @Test
    public void qrCodeIsCroppedOnBothAxesWithTransparentLightModules() throws Exception {
        Bitmap qr = BarcodeImages.encodeBarcode("https://example.com/label", BarcodeFormat.QR_CODE, 200, 200, 0, false, null);
        assertEquals(qr.getWidth(), qr.getHeight());
        // A 200 by 200 request comes back square but narrower than 200, so the border was trimmed
        // on both axes.
        assertTrue(qr.getWidth() < 200);
        // The finder pattern's corner now sits at the top left.
        assertEquals(BarcodeImages.BLACK, qr.getPixel(0, 0));
        int ring = 0;
        while (qr.getPixel(ring, ring) == BarcodeImages.BLACK) ring++;
        assertEquals(0, Color.alpha(qr.getPixel(ring, ring)));
    }

    @Test
    public void ean13WithTextDrawsDigitsBelowItsBars() throws Exception {
        Bitmap ean = BarcodeImages.encodeBarcode("5901234123457", BarcodeFormat.EAN_13, 240, 96, 24, true, null);
        assertEquals(96, ean.getHeight());
        // With text on, the bars still reach the top row.
        assertTrue(darkPixels(ean, 0, 1) > 0);
        // No bar reaches the lowest 16 rows, so what is dark there is digits.
        assertTrue(darkPixels(ean, 96 - 16, 96) > 0);
        Bitmap plain = BarcodeImages.encodeBarcode("5901234123457", BarcodeFormat.EAN_13, 240, 96, 24, false, null);
        // Without text the bars run the full height, so the top and bottom rows hold the same
        // count of dark pixels.
        assertEquals(darkPixels(plain, 0, 1), darkPixels(plain, 95, 96));
    }

    @Test
    public void emptyContentOrWrongLengthEan13GivesNull() throws Exception {
        assertNull(BarcodeImages.encodeBarcode("", BarcodeFormat.CODE_128, 200, 80, 0, false, null));
        // Twelve digits, one short of an EAN-13, must give null rather than an image.
        assertNull(BarcodeImages.encodeBarcode("590123412345", BarcodeFormat.EAN_13, 240, 96, 24, true, null));
    }

    @Test
    public void pdf417AndAztecEncodeWithoutTheQrLevel() throws Exception {
        // A null result fails here with a NullPointerException rather than an assertion.
        assertTrue(BarcodeImages.encodeBarcode("LABEL-42", BarcodeFormat.PDF_417, 300, 100, 0, false, null).getWidth() > 0);
        assertTrue(BarcodeImages.encodeBarcode("LABEL-42", BarcodeFormat.AZTEC, 100, 100, 0, false, null).getWidth() > 0);
    }
}
