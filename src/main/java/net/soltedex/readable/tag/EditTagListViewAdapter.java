/*
 * Cursor adapter that shows each row's title column in the text1 CheckedTextView of the edit-tag
 * item layout. It sets only the text, never the check mark, and reports every row as enabled.
 */
package net.soltedex.readable.tag;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import net.soltedex.readable.R;

public class EditTagListViewAdapter extends CursorAdapter {

    private LayoutInflater mLayoutInflater = null;

    public EditTagListViewAdapter(Context context, Cursor cursor) {
        // The false flag turns off automatic requery, so new data reaches the adapter only through
        // a new cursor.
        super(context, cursor, false);
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A null cursor leaves the row's text unchanged.
        if (cursor instanceof Cursor) {
            CheckedTextView textviewTitle = (CheckedTextView) view
                    .findViewById(android.R.id.text1);

            textviewTitle.setText(cursor.getString(cursor
                    .getColumnIndex("title")));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.edit_tag_listview_item, parent,
                false);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
