/*
 * Stand-in for the label printer SDK's page model, which no reachable registry serves: a page of
 * draw objects with the members that PrintPreviewView reads and the setters a caller needs to
 * fill a page. Sizes and positions are in page units.
 */
package com.supvan.supvanlibrary;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrintingControlInfo {

    public static class PrintPage {
        private int width;
        private int height;
        private final List<DrawObject> drawObjects = new ArrayList<>();

        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
        /** The live list, drawn in order; callers add objects to it. */
        public List<DrawObject> getDrawObjects() { return drawObjects; }
    }

    public static class DrawObject {
        private String format;
        private String content;
        private int x;
        private int y;
        private int width;
        private int height;
        private int fontSize;
        private int fontStyle;
        private String fontName;
        private boolean autoReturn;
        private boolean antiColor;
        private Bitmap bitmap;

        /** One of TEXT, EAN_13, CODE_128, QR_CODE and IMAGE. */
        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public int getY() { return y; }
        public void setY(int y) { this.y = y; }
        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
        public int getFontSize() { return fontSize; }
        public void setFontSize(int fontSize) { this.fontSize = fontSize; }
        /** 1 bold, 2 italic, 4 underline, 8 strike-through. */
        public int getFontStyle() { return fontStyle; }
        public void setFontStyle(int fontStyle) { this.fontStyle = fontStyle; }
        /** An asset path of a font file. */
        public String getFontName() { return fontName; }
        public void setFontName(String fontName) { this.fontName = fontName; }
        public boolean isAutoReturn() { return autoReturn; }
        public boolean isAntiColor() { return antiColor; }
        public Bitmap getBitmap() { return bitmap; }
        public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    }
}
