/*
 * Draws an on-screen preview of a PrintPage, multiplying every page coordinate and size by mScale,
 * so one page unit becomes 8 pixels. onMeasure sizes the view from the page, and onDraw walks the
 * page's draw objects in order, choosing by format string among text, EAN-13, CODE_128, QR and
 * image drawing. Barcodes become bitmaps through BarcodeImages.encodeBarcode and are stretched
 * into the object's scaled rectangle. Text uses the one shared TextPaint, whose style is set again
 * for each text object.
 */
package app.barcode.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.supvan.supvanlibrary.PrintingControlInfo.DrawObject;
import com.supvan.supvanlibrary.PrintingControlInfo.PrintPage;

public class PrintPreviewView extends View {
	private PrintPage mPrintPage;
	private Context mContext;
	private TextPaint mPaint;
	private int mScale = 8;// page units are drawn scaled up by this factor

	public PrintPreviewView(Context context, PrintPage printPage) {
		super(context);
		mContext = context;
		this.mPrintPage = printPage;
		mPaint = new TextPaint();
	}

	/**
	 * Builds a CODE_128 bitmap at the scaled size, with readable text only when the font size is
	 * positive, then stretches it into the object's rectangle; on any exception the object is
	 * skipped.
	 */
	private void drawBarcode128(Canvas canvas, DrawObject draw) {
		try {
			boolean showText = draw.getFontSize() > 0;
			// 打印条码
			Bitmap bitmap = BarcodeImages.encodeBarcode(draw.getContent(),
					BarcodeFormat.CODE_128, // 条码类型
					draw.getWidth() * mScale, draw.getHeight() * mScale,
					draw.getFontSize() * mScale, showText, canvas);
			Rect rect = new Rect();
			// Example: x 5 and width 20 give a left edge of 40 and a right edge of 200 pixels.
			rect.set(draw.getX() * mScale, draw.getY() * mScale, draw.getX()
					* mScale + draw.getWidth() * mScale, draw.getY() * mScale
					+ draw.getHeight() * mScale);
			canvas.drawBitmap(bitmap, null, rect, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

/**
 * Each flag is set only on an exact match: 1 bolds, 2 slants, 4 underlines and 8 strikes through.
 * Any other value, a sum such as 3 included, clears all four.
 */
private void applyTextStyle(DrawObject draw) {
    int style = draw.getFontStyle();

    mPaint.setFakeBoldText(style == 1);
    mPaint.setTextSkewX(style == 2 ? -0.25f : 0);
    mPaint.setUnderlineText(style == 4);
    mPaint.setStrikeThruText(style == 8);
    mPaint.setTextSize(draw
            .getFontSize() * mScale);
    setTypeface(draw);
}


	private void drawEan13(Canvas canvas, DrawObject draw) {
		try {
			String content = draw.getContent();
			if (TextUtils.isEmpty(content))
				return;

			// Digits past the twelfth are dropped and the check digit is computed again; shorter
			// content just gets a check digit appended.
			if (content.length() > 12) {
				content = content.substring(0, 12) + ean13Checksum(content.substring(0, 12));
			} else {
				content = content + ean13Checksum(content);
			}

			boolean showText = draw.getFontSize() > 0;
			// 打印条码
			Bitmap bitmap = BarcodeImages.encodeBarcode(content, 
					BarcodeFormat.EAN_13, // 条码类型
					draw.getWidth() * mScale, draw.getHeight() * mScale,
					draw.getFontSize() * mScale, showText, null);
			Rect rect = new Rect();
			rect.set(draw.getX() * mScale, draw.getY() * mScale, draw.getX()
					* mScale + draw.getWidth() * mScale, draw.getY() * mScale
					+ draw.getHeight() * mScale);
			canvas.drawBitmap(bitmap, null, rect, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawImage(Canvas canvas, DrawObject draw) {

		Rect rect = new Rect();
		rect.set(draw.getX() * mScale, draw.getY() * mScale, draw.getX()
				* mScale + draw.getWidth() * mScale, draw.getY() * mScale
				+ draw.getHeight() * mScale);
		Bitmap bm = draw.getBitmap();
		canvas.drawBitmap(bm, null, rect, null);
	}
	/**
	 * Uses the width for both sides of the bitmap, giving a square code, which the rectangle then
	 * stretches to width by height.
	 */
	private void drawQrCode(Canvas canvas, DrawObject draw) {
		try {
		    // 打印条码
			Bitmap bitmap = BarcodeImages.encodeBarcode(draw.getContent(),
					BarcodeFormat.QR_CODE, // 条码类型
					draw.getWidth()*mScale, draw.getWidth()*mScale,
					0, false, null);

			Rect rect = new Rect();
			rect.set(draw.getX() * mScale, draw.getY() * mScale, draw.getX()
					* mScale + draw.getWidth() * mScale, draw.getY() * mScale
					+ draw.getHeight() * mScale);
			canvas.drawBitmap(bitmap, null, rect, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawText(Canvas canvas, DrawObject draw) {
		if(draw==null||TextUtils.isEmpty(draw.getContent())){
			return;
		}
		// Sizes of 2 or less are raised to 2 on the DrawObject itself, so the change stays for
		// later draws.
		if(draw.getFontSize() <=2)
		{
			draw.setFontSize(2);
		}

		applyTextStyle(draw);

		draw.isAutoReturn();
		draw.isAntiColor();

		final Paint.FontMetrics fm = mPaint.getFontMetrics();
		// fm.top is negative, so subtracting it lowers the baseline until the tallest glyphs start
		// at the object's y.
		float y = draw.getY() * mScale - fm.top;
		canvas.drawText(draw.getContent(), draw.getX() * mScale, y, mPaint);
	}

	
	private void setTypeface(DrawObject draw) {
		if (TextUtils.isEmpty(draw.getFontName())) {
			return;
		}
		Typeface font = Typeface.createFromAsset(mContext.getAssets(),
				draw.getFontName());
		mPaint.setTypeface(font);

	}
	
	/**
	 * EAN check digit: weights 3 and 1 alternate from the right, with 3 on the digit next to the
	 * check digit, and the swap for even lengths puts weight 3 on the odd indices. Example:
	 * 123456789012 gives an even-index sum of 26 and an odd-index sum of 22; swapped, that is 22
	 * times 3 plus 26, or 92, so 10 minus 2 gives 8.
	 */
	public int ean13Checksum(String s) {
		int i = 0;
		int sumo, sume;
		int sum;
		int len;

		len = s.length();
		sumo = sume = 0;
		for (i = 0; i < len; i++) {
			if (i % 2 == 0) {
				sumo = sumo + s.charAt(i) - '0';
			} else {
				sume = sume + s.charAt(i) - '0';
			}
		}

		if (len % 2 == 0) {
			sum = sumo;
			sumo = sume;
			sume = sum;
		}

		sumo = sumo * 3;

		sum = (sumo + sume) % 10;

		if (sum != 0) {
			sum = 10 - sum;
		}
		return sum;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A known format with empty content, an image with no bitmap and an unknown format are
		// skipped, and the objects after them are still drawn.
		for (int i = 0; i < mPrintPage.getDrawObjects().size(); i++) {
			DrawObject draw = mPrintPage.getDrawObjects().get(i);
			String format = draw.getFormat();
			if (format.equals("TEXT")) {
				if(TextUtils.isEmpty(draw.getContent())){
					continue;
				}
				drawText(canvas, draw);
			} else if (format.equals("EAN_13")) {
				if(TextUtils.isEmpty(draw.getContent())){
					continue;
				}
				drawEan13(canvas, draw);
			} else if (format.equals("CODE_128")) {
				if(TextUtils.isEmpty(draw.getContent())){
					continue;
				}
				drawBarcode128(canvas, draw);
			} else if (format.equals("QR_CODE")) {
				if(TextUtils.isEmpty(draw.getContent())){
					continue;
				}
				drawQrCode(canvas, draw);
			} else if (format.equals("IMAGE")) {
				if (draw.getBitmap() == null)
					continue;
				drawImage(canvas, draw);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures the page size times mScale: a page of 40 by 30 units gives 320 by 240 pixels.
		this.setMeasuredDimension(mPrintPage.getWidth() * mScale,
				mPrintPage.getHeight() * mScale);
	}

}
