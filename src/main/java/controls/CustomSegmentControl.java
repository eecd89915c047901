/*
 * Builds a row of equal-width toggle buttons, one per entry, that act as a single-choice segmented
 * control over a shared SegmentControlBackground. A tap or a programmatic selection goes through
 * the button's checked listener into selectedToggle. That method unchecks the other buttons, moves
 * the background highlight and reports the index to the delegate, mirrored under right-to-left
 * layouts. Each button's draw records its text size, and then all buttons are shrunk to the
 * smallest size so their labels match.
 */
package controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanleza.miscutils.R;

import misc.MiscUtils;

import org.apache.commons.lang.ArrayUtils;

public class CustomSegmentControl extends LinearLayout implements View.OnClickListener {
	private CustomSegmentControlDelegate delegate;
	private CharSequence entries[];
	private CustomSegmentControlToggleButton buttons[];
	private int numberOfLines = 1;
	private Typeface typeface;
	/**
	 * Raw child tag of the last selection, not mirrored for right-to-left; null until a segment is
	 * selected.
	 */
	private Integer selectedSegment;
	private int strokeColor = Color.parseColor("#0d3c70");
	private int bgColor = Color.WHITE;
	private int textColor = Color.parseColor("#0d3c70");
	private int textColorSelected = Color.WHITE;
	
	public CustomSegmentControl(Context context) {
		super(context);
		init(context,null);
	}

	public CustomSegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public CustomSegmentControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	/**
	 * Only redraws the buttons; each button drawable reads the value on its next draw as the line
	 * limit for its label.
	 */
	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
		invalidateButtons();
	}
	
	private void invalidateButtons() {
		for(int c=0;c<getChildCount();c++) getChildAt(c).invalidate();
	}
	
	/**
	 * Index is the raw child position, and an out-of-range index gets a null child and does
	 * nothing. The listener is fired directly with humanInteraction false, so the delegate can
	 * tell this call from a tap.
	 */
	public void setSelectedSegmentIndex(int index) {
		CustomSegmentControlToggleButton b = (CustomSegmentControlToggleButton) getChildAt(index);
		if(b!=null) {
			b.setChecked(true);
			b.onCheckedChangeListener.onCheckedChanged(b, b.checked, false);
		}
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidateButtons();
	}
	
	public void setSelectedTextColor(int textColor) {
		this.textColorSelected = textColor;
		invalidateButtons();
	}
	
	public void setSelectedBackgroundColor(int color) {
		SegmentControlBackground background = (SegmentControlBackground) getBackground();
		background.setSelectedColor(color);
	}
	
	/**
	 * Under right-to-left the caller's array is reversed in place, so index 0 maps to the last
	 * child. The array needs one flag per child, and the background keeps this same array to paint
	 * disabled segments grey.
	 */
	public void setEnabledEntries(boolean enabled[]) {
		if(MiscUtils.isRTL(getContext())) ArrayUtils.reverse(enabled);
		for(int c=0;c<getChildCount();c++) {
			CustomSegmentControlToggleButton b = (CustomSegmentControlToggleButton) getChildAt(c);
			b.setEnabled(enabled[c]);
		}
		SegmentControlBackground segmentControlBackground = ((SegmentControlBackground)getBackground());
		segmentControlBackground.setEnabled(enabled);
		segmentControlBackground.invalidateSelf();
	}
	

	public CustomSegmentControlToggleButton[] getButtons() {
		return buttons;
	}
	
	public void setTypeface(Typeface typeface) {
		for(int c=0;c<getChildCount();c++) {
			CustomSegmentControlToggleButton b = (CustomSegmentControlToggleButton) getChildAt(c);
			CustomSegmentControlToggleButton.CustomSegmentControlToggleButtonDrawable drawable = (CustomSegmentControlToggleButton.CustomSegmentControlToggleButtonDrawable)b.getDrawable();
			drawable.textPaint.setTypeface(typeface);
			drawable.selectedTextPaint.setTypeface(typeface);
			drawable.disabledTextPaint.setTypeface(typeface);
		}
	}
	
	public boolean[] getEnabledEntries() {
		SegmentControlBackground segmentControlBackground = ((SegmentControlBackground)getBackground());
		return segmentControlBackground.getEnabled();
	}
	
	/**
	 * Taps on an already checked button are ignored, so a segment cannot be unselected by tapping
	 * it. A disabled button is skipped; otherwise it becomes checked and its listener reports a
	 * human interaction, which leads to selectedToggle.
	 */
	@Override
	public void onClick(View v) {
		CustomSegmentControlToggleButton button = (CustomSegmentControlToggleButton)v;
		if(!button.isChecked()) {
			for(int c=0;c<getChildCount();c++) {
				CustomSegmentControlToggleButton b = (CustomSegmentControlToggleButton)getChildAt(c);
				if(b.isEnabled() && v.equals(b)) {
					b.setChecked(!b.checked);
					b.onCheckedChangeListener.onCheckedChanged(b, b.checked, true);
					return;
				}
			}
		}
	}
	
	/**
	 * Called from every button draw, and does nothing while any button's size is still null
	 * because it has not drawn yet. Then every button is set to the smallest size, so 40, 32 and
	 * 36 all become 32. The 0.01 tolerance stops equal sizes from being set again, since
	 * setTextSize invalidates and would start another draw and another pass.
	 */
	private void updateTextSizes() {
		float minTextSize = Float.MAX_VALUE;
		for(int c=0;c<getChildCount();c++) {
			CustomSegmentControlToggleButton tb = (CustomSegmentControlToggleButton)getChildAt(c);
			if(tb.getTextSize()==null) return;
			minTextSize = Math.min(tb.getTextSize(), minTextSize);
		}
		for(int c=0;c<getChildCount();c++) {
			CustomSegmentControlToggleButton tb = (CustomSegmentControlToggleButton)getChildAt(c);
			if(Math.abs(minTextSize - tb.getTextSize())>0.01) tb.setTextSize(minTextSize);
		}
	}
	
	public Integer getSelectedSegment() {
		return selectedSegment;
	}
	
	/**
	 * Rebuilds all buttons, so earlier button references are dropped and segment 0 is selected
	 * again.
	 */
	public CustomSegmentControlToggleButton[] setEntries(String entries[]) {
		this.entries = entries;
		return reloadEntries(getContext());
	}
	
	private CustomSegmentControlToggleButton[] init(Context ctx, AttributeSet attrs) {
		int bgColorRid = 0, textColorRid = 0, textColorSelectedRid = 0;
		// Styled attributes are skipped in the layout editor, and any failure while reading them
		// is swallowed, leaving the field defaults.
		if(attrs!=null && !isInEditMode()) {
			try {
				TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomSegmentControl);
				try {
					entries = typedArray.getTextArray(R.styleable.CustomSegmentControl_segments);
					bgColorRid = typedArray.getResourceId(R.styleable.CustomSegmentControl_bgColor, 0);
					textColorRid = typedArray.getResourceId(R.styleable.CustomSegmentControl_textColor, 0);
					textColorSelectedRid = typedArray.getResourceId(R.styleable.CustomSegmentControl_textColorSelected, 0);
				}
				finally {
					typedArray.recycle();
				}
			}
			catch (Exception e) { }
		}
		if(entries==null) entries = new String[] { "Text" };
		if(bgColorRid!=0) bgColor = getResources().getColor(bgColorRid);
		if(textColorRid!=0) textColor = getResources().getColor(textColorRid);
		if(textColorSelectedRid!=0) textColorSelected = getResources().getColor(textColorSelectedRid);
		// Height is forced to the dimension resource and width to match the parent, whether or not
		// layout params already exist.
		ViewGroup.LayoutParams lps = getLayoutParams();
		int height = (int)ctx.getResources().getDimension(R.dimen.segment_control_height);
		int width = LayoutParams.MATCH_PARENT;
		if(lps!=null) {
			lps.height = height;
			lps.width = width;
		}
		else lps = new ViewGroup.LayoutParams(width, height);
		setLayoutParams(lps);
		return reloadEntries(ctx);
	}
	
	
	
	
	private CustomSegmentControlToggleButton[] reloadEntries(Context ctx) {
		removeAllViews();
		// The children were just removed, so getChildCount is zero here and the count equals
		// entries.length.
		int children = (entries.length < getChildCount()) ? getChildCount() :  entries.length;
		CustomSegmentControlToggleButton buttons[] = new CustomSegmentControlToggleButton[children];
		for(int c=0;c<children;c++) {
			CustomSegmentControlToggleButton tb = new CustomSegmentControlToggleButton(ctx);
			addView(tb, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			buttons[c] = tb;
			tb.setText(entries[c].toString());
			// A new background is made on each pass with the current child count, so the one left
			// after the loop counts every segment. Buttons get no background of their own, which
			// leaves the shared one visible.
			setBackgroundDrawable(new SegmentControlBackground(ctx, getChildCount(), bgColor));
			tb.setBackgroundDrawable(null);
			// The position tag is what selectedToggle reports as the index.
			tb.setTag(c);
			tb.setOnClickListener(this);
			tb.setOnCheckedChangeListener(new onCheckedChangedListener() {
				@Override
				public void onCheckedChanged(CustomSegmentControlToggleButton button, boolean checked, boolean humanInteraction) {
					if(checked) selectedToggle(button, humanInteraction);
				}
			});
		}
		// With zero entries there is no child 0, and the resulting exception is swallowed.
		try {
			selectSegment(0);
		} catch (Exception e) { }
		this.buttons = buttons;
		return buttons;
	}

	public void selectSegment(int index) {
		selectedToggle((CustomSegmentControlToggleButton) getChildAt(index), false);
	}

	/**
	 * Under right-to-left the delegate gets the mirrored index: with 3 segments, tag 0 is reported
	 * as 2. The stored selectedSegment keeps the raw tag.
	 */
	public void selectedToggle(CustomSegmentControlToggleButton compoundButton, boolean humanInteraction) {
		uncheckTheOthers(compoundButton);
		Integer tag = (Integer) compoundButton.getTag();
		if(delegate!=null) delegate.selectedSegmentChanged(MiscUtils.isRTL(getContext()) ? getChildCount() - 1 - tag : tag, humanInteraction);
		selectedSegment = tag;
	}
	
	private void uncheckTheOthers(CustomSegmentControlToggleButton compoundButton) {
		ViewGroup parent = (ViewGroup) compoundButton.getParent();
		for(int c=0;c<parent.getChildCount();c++) {
			CustomSegmentControlToggleButton tb = (CustomSegmentControlToggleButton)parent.getChildAt(c);
			if(!tb.equals(compoundButton)) tb.setChecked(false);
			else {
				SegmentControlBackground dr = (SegmentControlBackground) parent.getBackground();
				dr.setSelectedIndex(c);
				tb.setChecked(true);
			}
		}
	}
	
	public void setDelegate(CustomSegmentControlDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Only the buttons change state; the background's enabled array stays as it is.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		for(int c=0;c<getChildCount();c++) {
			CustomSegmentControlToggleButton tb = (CustomSegmentControlToggleButton)getChildAt(c);
			tb.setEnabled(enabled);
		}
	}

	
	public interface CustomSegmentControlDelegate {
		void selectedSegmentChanged(int selectedIndex, boolean humanInteraction);
	}
	
	private interface onCheckedChangedListener {
		public void onCheckedChanged(CustomSegmentControlToggleButton button, boolean checked, boolean humanInteraction);
	}

	/**
	 * As an inner class, its drawable reads the control's colours and line count and calls
	 * updateTextSizes directly.
	 */
	public class CustomSegmentControlToggleButton extends ImageView {
		private boolean checked;
		private String text = "";
		private CustomSegmentControlToggleButtonDrawable dr;
		/**
		 * Null until the drawable has drawn once; after that it holds the paint size used for the
		 * last draw.
		 */
		private Float textSize;
		private onCheckedChangedListener onCheckedChangeListener;
		
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			dr.invalidateSelf();
		}
		
		public void setOnCheckedChangeListener(onCheckedChangedListener onCheckedChangeListener) {
			this.onCheckedChangeListener = onCheckedChangeListener;
		}

		public Float getTextSize() {
			return textSize;
		}

		/**
		 * All three paints are set, so the size applies in every state. The stored textSize only
		 * changes on the next draw.
		 */
		public void setTextSize(float textSize) {
			CustomSegmentControlToggleButtonDrawable dc = (CustomSegmentControlToggleButtonDrawable) getDrawable();
			dc.textPaint.setTextSize(textSize);
			dc.selectedTextPaint.setTextSize(textSize);
			dc.disabledTextPaint.setTextSize(textSize);
			dc.invalidateSelf();
		}
		
		public CustomSegmentControlToggleButton(Context context) {
			super(context);
			initButton();
		}
		
		public CustomSegmentControlToggleButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			initButton();
		}
		
		public CustomSegmentControlToggleButton(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initButton();
		}
		
		private void initButton() {
			dr = new CustomSegmentControlToggleButtonDrawable();
			setImageDrawable(dr);
		}
		
		public void setText(String text) {
			this.text = text;
			dr.invalidateSelf();
		}
		
		public CharSequence getText() {
			return this.text;
		}
		
		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
			getDrawable().invalidateSelf();
		}



		private class CustomSegmentControlToggleButtonDrawable extends Drawable {			
			private TextPaint textPaint = WidgetConstants.textPaint(textColor, 40);
			private TextPaint selectedTextPaint = WidgetConstants.textPaint(textColorSelected, 40);
			private final TextPaint disabledTextPaint = WidgetConstants.textPaint(Color.WHITE, 40);
			
			@Override
			public void draw(Canvas canvas) {
				// Colours are set again on every draw, so setTextColor and setSelectedTextColor
				// take effect without rebuilding the paints.
				textPaint.setColor(textColor);
				selectedTextPaint.setColor(textColorSelected);
				float w = canvas.getWidth();
				float h = canvas.getHeight();
				// Text is laid out in a box 80% of the canvas in each direction and then centred:
				// for a 200-wide canvas and a 160-wide layout, x is 20.
				float maxWidth = w * 0.8f;
				float maxHeight = h * 0.8f;
				TextPaint tp;
				// The disabled state comes before the checked state; an enabled unchecked button
				// uses selectedTextPaint and a checked one uses textPaint.
				if(!isEnabled()) tp = disabledTextPaint;
				else if(!isChecked()) tp = selectedTextPaint;
				else tp = textPaint;
				StaticLayout textLayout = WidgetConstants.calculateTextToDraw(text, tp, (int)maxWidth, (int)maxHeight, tp.getTextSize(), numberOfLines, Layout.Alignment.ALIGN_CENTER);
				float x = (w - textLayout.getWidth())/ 2;
				float y = (h-textLayout.getHeight())/2;
				canvas.save();
				canvas.translate(x, y);
				textLayout.draw(canvas);
				canvas.restore();
				// The size is read back from the paint after layout and fed into the shared size
				// matching.
				textSize = tp.getTextSize();
				updateTextSizes();
			}

			@Override
			public void setAlpha(int alpha) {}

			@Override
			public void setColorFilter(ColorFilter cf) {}

			@Override
			public int getOpacity() {
				return android.graphics.PixelFormat.TRANSLUCENT;
			}
		}
	}
}
