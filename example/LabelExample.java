/*
 * The library's example, run by the README's command under Robolectric, which stands in for the
 * phone and its Bluetooth radio. It starts MainActivity, encodes a barcode, shows a print preview
 * of a small label in the activity and saves what it draws as a PNG, then sends bytes to a
 * printer over Bluetooth. -Dlabel.text, -Dlabel.ean, -Dlabel.png and -Dlabel.send change what it
 * uses.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import app.barcode.render.BarcodeImages;
import app.barcode.render.BluetoothService;
import app.barcode.render.PrintPreviewView;
import com.dravivel.roastTrace.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.supvan.supvanlibrary.PrintingControlInfo.DrawObject;
import com.supvan.supvanlibrary.PrintingControlInfo.PrintPage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Native graphics mode gives real pixels, so the saved PNG shows what the preview actually drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelExample {

    /**
     * Builds one draw object and appends it to the page's live list, so the order of calls is the
     * order of drawing.
     */
    private static void add(PrintPage page, String format, String content, int x, int y, int width, int height, int fontSize) {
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

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume before the activity is used.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity runs: " + activity.getWindow().getDecorView().isAttachedToWindow());

        String text = System.getProperty("label.text", "Roast 2026-12-23");
        // The printed size may come out below 160, because the QR code is cropped to its modules.
        Bitmap qr = BarcodeImages.encodeBarcode(text, BarcodeFormat.QR_CODE, 160, 160, 0, false, null);
        System.out.println("QR code of \"" + text + "\": " + qr.getWidth() + "x" + qr.getHeight() + " pixels");

        // Sixty by forty units; the preview draws 8 pixels per unit, which gives 480 by 320.
        PrintPage page = new PrintPage();
        page.setWidth(60);
        page.setHeight(40);
        add(page, "TEXT", text, 2, 1, 40, 5, 3);
        add(page, "EAN_13", System.getProperty("label.ean", "590123412345"), 2, 8, 30, 12, 3);
        add(page, "CODE_128", text, 2, 24, 36, 10, 0);
        add(page, "QR_CODE", text, 40, 8, 16, 16, 0);
        PrintPreviewView preview = new PrintPreviewView(activity, page);
        activity.setContentView(preview);
        // Running the main looper lets layout give the preview its size. Without it, the width and
        // height stay 0 and createBitmap throws IllegalArgumentException.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawing = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        // Light modules are transparent, so the PNG would have no background without this white
        // fill.
        drawing.eraseColor(Color.WHITE);
        preview.draw(new Canvas(drawing));
        File png = new File(System.getProperty("label.png", "target/label-preview.png"));
        // FileOutputStream throws if the parent directory of the chosen path does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            drawing.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Preview of " + preview.getWidth() + "x" + preview.getHeight() + " saved to " + png.getAbsolutePath());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The socket is made before the service connects; since every caller gets the same socket,
        // its shadow is the printer's end of the connection the service opens.
        ShadowBluetoothSocket printer = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothService.getUuid()));
        BluetoothService service = new BluetoothService();
        service.connect(device);
        // Polls every 10 ms until the background attempt leaves CONNECTING, whether it succeeded
        // or fell back.
        while (service.getState() == BluetoothService.ConnectionState.STATE_CONNECTING) {
            Thread.sleep(10);
        }
        System.out.println("Bluetooth " + service.getState() + " to " + service.deviceAddress);
        // The default text is 7 bytes in UTF-8, so 7 is what the printer side waits for.
        byte[] bytes = System.getProperty("label.send", "PRINT 1").getBytes(UTF_8);
        System.out.println("Sent " + bytes.length + " bytes: " + service.writeRange(bytes, 0, bytes.length));
        byte[] received = new byte[bytes.length];
        // readFully blocks until every sent byte has reached the printer's sink.
        new DataInputStream(printer.getOutputStreamSink()).readFully(received);
        System.out.println("Printer received: " + new String(received, UTF_8));
        service.stop();
        System.out.println("Bluetooth " + service.getState());
    }
}
