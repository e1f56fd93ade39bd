/*
 * Array adapter for Tag rows that keeps its own copy of the added tags alongside ArrayAdapter's
 * internal list. getCount and getView read the copy, while the inherited getItem reads the
 * internal list. For that reason add and clear update both lists, and rows must be added only
 * through them. Each row shows the tag's title in text1 of the given layout.
 */
package net.soltedex.readable.tag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class EditTagArrayAdapter extends ArrayAdapter<Tag> {
    private LayoutInflater mInflater;
    private int mLayout;

    private ArrayList<Tag> mArrayList;

    public EditTagArrayAdapter(Context context, int layout) {
        super(context, layout);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layout;

        mArrayList = new ArrayList<Tag>();
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses a recycled row when one is given; newly inflated rows are created without a
        // parent.
        if (convertView == null) {
            // Inflate the layout
            view = mInflater.inflate(mLayout, null);
        }

        Tag tag = mArrayList.get(position);

        TextView tagTextView = (TextView) view.findViewById(android.R.id.text1);
        tagTextView.setText(tag.getTitle());

        return view;
    }

    @Override
    public void add(Tag object) {
        super.add(object);
        mArrayList.add(object);
    }

    @Override
    public void clear() {
        // Both lists, as in add(Tag).
        super.clear();
        mArrayList.clear();
    }
}
