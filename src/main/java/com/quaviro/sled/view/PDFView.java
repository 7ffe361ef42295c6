/*
 * Opens a PDF read-only through the platform PdfRenderer and feeds a ListView with one image row
 * per page, rendered to a white bitmap as wide as the list each time a row is bound. openFile
 * replaces any open document, and a failure shows the error text over an empty list. The renderer
 * and its file descriptor are held together and released by close, which also runs when the view
 * leaves the window.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a PDF file page by page in a scrolling list, each page drawn to the view's width.
 */
public class PDFView extends FrameLayout {

    protected ListView listView;
    protected TextView messageView;
    /**
     * Null whenever no document is open; getPageCount then reports 0 pages, so the list has no
     * rows.
     */
    protected PdfRenderer renderer;
    protected ParcelFileDescriptor descriptor;

    public PDFView(Context context) {
        super(context);
        initialize();
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setBackgroundColor(0xFFE5E5E5);
        listView = new ListView(getContext());
        listView.setDividerHeight((int) (8 * getResources().getDisplayMetrics().density));
        listView.setDivider(null);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setVisibility(GONE);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    /** Opens the file; a file that cannot be read shows its error instead. */
    public void openFile(String path) {
        // Releases the previous document before the fields are overwritten.
        close();
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            messageView.setVisibility(GONE);
        } catch (Exception e) {
            // Clears a descriptor that opened even though the renderer failed, so the page count
            // drops to 0.
            close();
            messageView.setText(e.getMessage() == null ? "PDF" : e.getMessage());
            messageView.setVisibility(VISIBLE);
        }
        // Set in both outcomes, so a failed open also replaces the old pages with an empty list.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return getPageCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                iv.setImageBitmap(renderPage(position, parent.getWidth()));
                return iv;
            }
        });
    }

    /**
     * Synchronized because every page comes from the one shared renderer, which lets only one page
     * be open at a time.
     */
    protected synchronized Bitmap renderPage(int index, int width) {
        if(renderer == null || index < 0 || index >= renderer.getPageCount())
            return null;
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int w = width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
            // Keeps the page's aspect ratio; for example a 612 by 792 page at w = 1080 gives 1080
            // * 792 / 612 = 1397 px. The long product avoids int overflow and each max keeps the
            // sizes at least 1.
            int h = Math.max(1, (int) ((long) w * page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The page is drawn onto a white ground rather than onto transparent pixels.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            // Closing in finally frees the renderer for the next page even when render throws.
            page.close();
        }
    }

    public void close() {
        if(renderer != null) {
            renderer.close();
            renderer = null;
        }
        if(descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
            descriptor = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }
}
