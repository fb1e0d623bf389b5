/*
 * Shows the checked option titles joined by commas in a text view, and edits them in a
 * multi-choice dialog opened on click. Titles and checked flags are matched by index. The flags
 * array is grown to the titles' length before the dialog gets it, and each dialog click writes
 * back a flag and rewrites the text. When nothing is checked and a prompt resource is set, the
 * prompt is shown instead. The dialog reference is dropped on dismiss, and an open dialog is
 * closed when the view leaves its window.
 */
package ds.framework.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;

public class MultiChoiceSpinner extends TextView
		implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener {

	protected CharSequence[] mOptionTitles = new CharSequence[0];
	protected boolean[] mChecked = new boolean[0];
	protected int mPrompt = -1;
	protected AlertDialog mDialog;

	public MultiChoiceSpinner(Context context) {
		super(context);
	}

	public MultiChoiceSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.spinnerStyle);
	}

	public MultiChoiceSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads prompt, textColor and gravity from the Android namespace. Black text and vertical
		// centering apply only when the layout gives no value of its own.
		String ns = "http://schemas.android.com/apk/res/android";
		mPrompt = attrs.getAttributeResourceValue(ns, "prompt", -1);
		String color = attrs.getAttributeValue(ns, "textColor");
		if (color == null)
			this.setTextColor(Color.BLACK);
		String gravity = attrs.getAttributeValue(ns, "gravity");
		if (gravity == null)
			this.setGravity(Gravity.CENTER_VERTICAL);
		setSelectedText();
	}

	public void setOptionTitles(CharSequence[] optionTitles) {
		mOptionTitles = optionTitles;
	}

	public void check(boolean[] checked) {
		mChecked = checked;
		setSelectedText();
	}

	public boolean[] getChecked() {
		return mChecked;
	}

	@Override
	public boolean performClick() {
		// The dialog opens only when no click listener already handled the click.
		boolean handled = super.performClick();
		if (!handled) {
			handled = true;
			Context context = getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (mPrompt != -1) {
				builder.setTitle(mPrompt);
			}
			// Arrays.copyOf pads with false, so for example 2 flags and 4 titles give 4 flags with
			// the last two unchecked.
			if (mChecked.length < mOptionTitles.length)
				mChecked = Arrays.copyOf(mChecked, mOptionTitles.length);
			mDialog = builder.setMultiChoiceItems(mOptionTitles, mChecked, this).show();
			mDialog.setOnDismissListener(this);
		}
		return handled;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		mChecked[which] = isChecked;
		setSelectedText();
	}

	protected void setSelectedText() {
		String selectedText = "";
		int count = mChecked.length;
		for (int i = 0; i < count; i++) {
			if (mChecked[i]) {
				if (selectedText.length() != 0)
					selectedText += ", ";
				selectedText += mOptionTitles[i];
			}
		}
		if (selectedText.length() == 0 && mPrompt != -1)
			setText(mPrompt);
		else
			setText(selectedText);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mDialog = null;
	}
}
