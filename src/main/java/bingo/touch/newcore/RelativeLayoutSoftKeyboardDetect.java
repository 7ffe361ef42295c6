package bingo.touch.newcore;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.apache.cordova.api.LOG;

public class RelativeLayoutSoftKeyboardDetect extends RelativeLayout {

	private String TAG = "RelativeLayoutSoftKeyboardDetect";
	private int oldHeight=0; 
    private int oldWidth=0;
	private int screenWidth=0;    
	private int screenHeight=0;  
	private Activity app=null;
	private static final int PERCENTAGE_CHANGE_THRESHOLD=50;
	private ImplCordova implCordova = null;
	
	public RelativeLayoutSoftKeyboardDetect(Context context, int width, int height) { 
		super(context);
		screenWidth = width;
		screenHeight = height;
		// The context must be an Activity, or this cast throws ClassCastException.
		app=(Activity)context;
	}
	
	public RelativeLayoutSoftKeyboardDetect(Context context, ImplCordova implCordova, int width, int height) { 
        super(context);
        screenWidth = width;
        screenHeight = height;
        app=(Activity)context;
        this.implCordova = implCordova;
    }

    @Override
    public void addView(View child) {
    	// Any child added without parameters is forced to fill this layout.
    	super.addView(child, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
    	this.invalidate();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		LOG.v(TAG, "We are in our onMeasure method");
		
		// Get the current height and width
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// Log the old height
		LOG.v(TAG, "Old Height = %d", oldHeight);
		
		// Log the new height 
		LOG.v(TAG, "Height = %d", height);
		
		// Log the old width
		LOG.v(TAG, "Old Width = %d", oldWidth);
		
		// Log the new width
		LOG.v(TAG, "Width = %d", width);
		
		// Reset the old values if needed
		if ((oldHeight != 0) && (oldHeight != height)) {
			// A new width equal to the stored screen height is read as a rotation, and the stored
			// screen sizes are swapped.
			if (this.screenHeight == width) {
				
				// We are switching orientation so change values
				int tmp_var = this.screenHeight;
				this.screenHeight = this.screenWidth;
				this.screenWidth = tmp_var;
				LOG.v(TAG, "Orientation Change");
				
			}
			else {
				// A taller layout reports a hidden keyboard only when it passes the threshold
				// check. A shorter layout reports a shown keyboard with no threshold.
				if (height > oldHeight) {
					// Check to make sure the keyboard value has passed a certain threshold for
					// differences
					if ((this.implCordova != null) && (this.hasKeyboardEventOccurred(height))) {
						// Send the event for keyboard hide
						this.implCordova.currWebViewWrapper.getWebView().sendJavascript("cordova.fireDocumentEvent('hidekeyboard');");
					}
				} else if (height < oldHeight) {
					if (this.implCordova != null) {
						// Send the event for keyboard show
						this.implCordova.currWebViewWrapper.getWebView().sendJavascript("cordova.fireDocumentEvent('showkeyboard');");
					}
				}
			}
		} else {
			LOG.d(TAG, "Ignore this event");
		}
		
		oldHeight = height;
		oldWidth=width;
		
	}
    
    /**
     * Checks that a keyboard event actually occurred and the window just by chance did not
     * change heights.
     * 
     * @param newHeight - The new height of the window
     * @return          true if keyboard event occurred, false otherwise
     */
    private boolean hasKeyboardEventOccurred(int newHeight) {
    	// Example with screenHeight 1280: going from 700 to 1280 is a 45.3% change but within 200
    	// of full height, so it counts. Going from 600 to 1000 is 31.25% and 280 short, so it does
    	// not.
    	double percentageChange = (double) (100 * Math.abs(oldHeight - newHeight)) / this.screenHeight;

    	return ((Math.abs(this.screenHeight - newHeight) < 200) || (percentageChange > PERCENTAGE_CHANGE_THRESHOLD));
    }
    
}
