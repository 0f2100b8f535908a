/*
 * Binds contact rows (group, name, number) from a cursor into a list in which the group text is a
 * tickable CheckedTextView. The tick for each row is kept by cursor position in chkState, so ticks
 * survive view recycling. ManageContacts reads chkState alongside its own cursor, in the same row
 * order, to collect the contacts to delete.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ManageContactsAdaptor extends SimpleCursorAdapter {
	private Cursor c;
    private Context context;
    private int layout;
    private Activity activity;
    private ViewHolder holder = null;
    /**
     * One entry per cursor row, sized once in the constructor from c.getCount(); all entries start
     * false.
     */
    public boolean chkState[];

    public ManageContactsAdaptor(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.c = c; 				// Cursor
        this.context = context; 	// context
        activity = (Activity) context; // get Activity
        this.layout = layout;
        chkState = new boolean[c.getCount()];
    }

    /**
     * Moves the shared cursor to the requested position before reading it. The tick is restored
     * from chkState, not from the reused view, which may have shown another row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, layout, null);
            holder = new ViewHolder();
			holder.checkedGroup = (CheckedTextView) convertView.findViewById(R.id.checkedGroup);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
            holder.textNumber = (TextView) convertView.findViewById(R.id.textNumber);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every column read below depends on this move, because the cursor is shared across all
        // rows.
        c.moveToPosition(position); // Get Cursor at position
		holder.checkedGroup.setText(c.getString(c.getColumnIndex("ContactGroup"))); 
        holder.checkedGroup.setChecked(chkState[position]);
        holder.textName.setText(c.getString(c.getColumnIndex("ContactName")));
        holder.textNumber.setText(c.getString(c.getColumnIndex("MobileNo")));
        // A listener is set on every bind so that position refers to the row currently shown in this
        // view.
        holder.checkedGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView cb = (CheckedTextView) v.findViewById(R.id.checkedGroup);
				// v is the CheckedTextView itself, so findViewById returns that same view. The
				// toggled state is stored under position so it stays with the row, not with the
				// recycled view.
				cb.setChecked(!cb.isChecked());
				chkState[position] = cb.isChecked();
			}
        });
        return convertView;
    }

    protected static class ViewHolder {
        CheckedTextView checkedGroup;
        TextView textName;
        TextView textNumber;
    }

}
