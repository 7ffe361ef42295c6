/* Stand-in for iText's com.itextpdf.text.Image (AGPL, not to be used here): only the copy
   constructor that EmailDatailActivity.MyImage extends; it keeps no image data. */
package com.itextpdf.text;

public class Image {
    protected Image(Image image) {
    }
}
