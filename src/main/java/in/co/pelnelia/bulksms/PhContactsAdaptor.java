/*
 * Shows phone contacts as name/number rows in which the name is a tickable CheckedTextView. Ticks
 * are stored per cursor position in chkState, which PhContactsSelector scans in cursor order when
 * the user confirms. Row views are reused through ViewHolder, so every bind resets text, tick and
 * click listener from the cursor and chkState.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class PhContactsAdaptor extends SimpleCursorAdapter {
	private Cursor c;
    private Context context;
    private int layout;
    private Activity activity;
    private ViewHolder holder = null;

    /**
     * One flag per cursor row, sized from the cursor count at construction; the list cannot grow
     * after that.
     */
    public boolean chkState[];

    public PhContactsAdaptor(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.c = c; // Get the cursor
        this.context = context; // get the context
        activity = (Activity) context; // get the Activity
        this.layout = layout;
        chkState = new boolean[c.getCount()];
    }

    // Create a View to display the nth row's data
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates the row and caches its child views only when no reusable view is supplied;
        // otherwise it takes the cached holder from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, layout, null);
            holder = new ViewHolder();
			holder.checkedName = (CheckedTextView) convertView.findViewById(R.id.checkedName);
            holder.textNumber = (TextView) convertView.findViewById(R.id.textNumber);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        c.moveToPosition(position); // Get Contact at position
        holder.checkedName.setText(c.getString(c.getColumnIndex("DISPLAY_NAME"))); 
        // Restores the tick from chkState, because a reused view may still show another row's
        // tick.
        holder.checkedName.setChecked(chkState[position]);
        holder.textNumber.setText(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        holder.checkedName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// v is the tapped CheckedTextView, so findViewById returns it. The new state is
				// saved under this row's position.
				CheckedTextView cb = (CheckedTextView) v.findViewById(R.id.checkedName);
				cb.setChecked(!cb.isChecked());
				chkState[position] = cb.isChecked();
			}
        });
        return convertView;
    }

    protected static class ViewHolder {
        CheckedTextView checkedName;
        TextView textNumber;
    }

}
