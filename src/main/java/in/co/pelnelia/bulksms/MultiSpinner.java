/*
 * Replaces the spinner's drop-down with a multi-choice dialog and shows the ticked items as one
 * line of comma-separated SQL quoted strings. setItems must come first, because it sets the item
 * list, the tick array and the listener that performClick and onCancel use. The OK button cancels
 * the dialog, so both OK and back end in onCancel, which rebuilds the shown text and reports the
 * tick array.
 */
package in.co.pelnelia.bulksms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Spinner that offers its items with a tick each. When the choice is closed it shows the ticked
 * items as a list of SQL string literals (quoted, quotes doubled, comma-separated), or the default
 * text when none is ticked.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {
	private List<String> items;
	/**
	 * One flag per item, all false after setItems. The dialog edits this array directly, so ticks
	 * are still there when it is reopened.
	 */
	private boolean[] selected;
	private String defaultText;
	private MultiSpinnerListener listener;

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
		this.items = items;
		this.defaultText = allText;
		this.listener = listener;
		selected = new boolean[items.size()];
		showText(allText);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		String strGroups = "";
		for (int i = 0; i < items.size(); i++)
			if (selected[i]) strGroups += (strGroups.isEmpty() ? "" : ", ") + "'" + items.get(i).replace("'", "''") + "'";
		showText(strGroups.isEmpty() ? defaultText : strGroups);
		listener.onItemsSelected(selected);
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
		});
		builder.setOnCancelListener(this);
		builder.show();
		return true;
	}

	private void showText(String text) {
		// A one-entry adapter makes the spinner show exactly this text as its selected item.
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] {text}));
	}
}
