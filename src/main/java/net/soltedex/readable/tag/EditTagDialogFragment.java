/*
 * Shows a dialog that lists the user's tags, with a check mark on each tag already linked to one
 * feed. The user can toggle tags and create new ones, and on OK the resulting add and remove id
 * lists go to UpdateFeedAsyncTask. newInstance stores the feed id and title as arguments, onCreate
 * reads them along with the user id, and onCreateDialog builds the list and starts loader 0. The
 * loader queries the subscription provider for tag rows, and onLoadFinished rebuilds the Tag
 * objects and the list's check state. Item clicks flip each Tag's flag and set mIsChanged, which
 * gates the OK handler.
 */
package net.soltedex.readable.tag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import net.soltedex.readable.R;
import net.soltedex.readable.SubscriptionListViewAdapter;
import net.soltedex.readable.Utils;
import net.soltedex.readable.asynctask.PostExecuteCallbackInterface;
import net.soltedex.readable.asynctask.UpdateFeedAsyncTask;
import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.subscription.SubscriptionRelationDatabase;

public class EditTagDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Replaced in onCreate by the feed_title argument, which is null if none was stored. It is
     * used as the dialog title and passed to the update task.
     */
    private String mFeedTitle = "";
    private String mUserId;
    private String mFeedId;
    private ListView mTagListView;
    private EditTagArrayAdapter mEditTagArrayAdapter;
    /**
     * Allocated in onCreate, then cleared and refilled on each OK press so they mirror the checked
     * state at that moment; onLoadFinished also clears them.
     */
    private ArrayList<String> mAddTagArrayList;
    private ArrayList<String> mRemoveTagArrayList;
    /**
     * Held only in this field, not in the arguments bundle; the OK callback skips the refresh when
     * it is null.
     */
    private SubscriptionListViewAdapter mSubscriptionListViewAdapter;

    /**
     * Set by any item tap, even one later undone by a second tap; while it is false, OK sends
     * nothing.
     */
    private boolean mIsChanged = false;

    /**
     * The feed id and title travel in the arguments bundle and are read back in onCreate; the list
     * adapter is set directly on the new instance.
     */
    public static EditTagDialogFragment newInstance(String feedId,
            String feedTitle, SubscriptionListViewAdapter subscriptionListViewAdapter) {
        final EditTagDialogFragment editTagDialogFragment = new EditTagDialogFragment();

        Bundle args = new Bundle();
        args.putString("feed_id", feedId);
        args.putString("feed_title", feedTitle);
        editTagDialogFragment.setArguments(args);
        editTagDialogFragment
                .setSubscriptionListViewAdapter(subscriptionListViewAdapter);

        return editTagDialogFragment;
    }

    public void setSubscriptionListViewAdapter(SubscriptionListViewAdapter adapter) {
        mSubscriptionListViewAdapter = adapter;
    }

    // This event is triggered soon after onCreate().
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on onCreate having already filled mFeedTitle, mUserId, mFeedId and both id lists.
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.edit_tag_dialog_fragment,
                null, false);

        mTagListView = (ListView) dialogView
                .findViewById(R.id.edit_dialog_fragment_listview);
        mTagListView.setItemsCanFocus(false);
        // Multiple choice mode lets the list view show several checked rows. The Tag objects keep
        // their own flag, updated in onItemClick, and that flag is what the OK handler reads.
        mTagListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mTagListView.setOnItemClickListener(this);

        // create ListViewAdapter
        mEditTagArrayAdapter = new EditTagArrayAdapter(getActivity(),
                R.layout.edit_tag_listview_item);
        // The adapter is attached before restartLoader, so onLoadFinished always has an adapter to
        // fill; restarting rather than initializing discards any earlier result for id 0.
        mTagListView.setAdapter(mEditTagArrayAdapter);

        // initialize Loader
        getLoaderManager().restartLoader(0, Bundle.EMPTY, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mFeedTitle)
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Every tag lands in exactly one list. Example: if tag A is
                                // checked and tag B unchecked when OK is pressed, the add list
                                // holds A's id and the remove list holds B's id.
                                if (mIsChanged == true) {
                                    mAddTagArrayList.clear();
                                    mRemoveTagArrayList.clear();

                                    for (int i = 0; i < mEditTagArrayAdapter
                                            .getCount(); i++) {
                                        Tag tag = mEditTagArrayAdapter
                                                .getItem(i);

                                        if (tag.isChecked() == true) {
                                            mAddTagArrayList.add(tag.getId());
                                        } else {
                                            mRemoveTagArrayList.add(tag.getId());
                                        }
                                    }

                                    final String authority = Settings
                                            .getAuthority(getActivity());
                                    // The task receives the feed id, title, both lists, authority
                                    // and user id; its result is used only to trigger the
                                    // subscription list refresh below.
                                    UpdateFeedAsyncTask updateFeedAsyncTask = new UpdateFeedAsyncTask(
                                            getActivity(), mFeedId, mFeedTitle,
                                            mAddTagArrayList,
                                            mRemoveTagArrayList, authority, mUserId);

                                    updateFeedAsyncTask
                                            .setPostExecuteCallback(new PostExecuteCallbackInterface() {
                                                @Override
                                                public void onUpdateUi(Bundle result) {
                                                    // instanceof is false for null, so the refresh is
                                                    // skipped when no adapter was set.
                                                    if (mSubscriptionListViewAdapter instanceof SubscriptionListViewAdapter) {
                                                        mSubscriptionListViewAdapter
                                                                .notifyDataSetChanged(true);
                                                    }
                                                }
                                            });
                                    updateFeedAsyncTask.execute("");
                                } else {
                                    // nop
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                            }
                        }).setView(dialogView);

        // The dialog is shown here so that getButton below returns the button view; before the
        // dialog has been created, getButton returns null.
        AlertDialog alertDialog = builder.show();
        // No neutral button was set on the builder, so this hidden button view is relabeled and
        // made visible. Its listener is set on the Button itself, replacing the dialog's own click
        // handling. The edit dialog therefore stays open while the new-tag dialog appears on top.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        button.setText(R.string.button_new_tag);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View newTagDialogView = inflater.inflate(R.layout.new_tag_dialog, null,
                        false);
                final EditText editText = (EditText) newTagDialogView
                        .findViewById(R.id.new_tag_dialog_edittext);

                new AlertDialog.Builder(getActivity()).setTitle(
                        getActivity().getString(R.string.title_new_tag))
                        .setView(newTagDialogView)
                        .setPositiveButton(
                                getActivity().getString(R.string.button_create),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            int which) {
                                        final String tagName = editText
                                                .getText().toString();

                                        // With no user id or an empty name, the press does
                                        // nothing. A name containing a slash is rejected with a
                                        // toast; the id built below uses slashes as separators.
                                        if (!TextUtils.isEmpty(mUserId)) {
                                            if (!TextUtils.isEmpty(tagName)) {
                                                if (tagName.contains("/")) {
                                                    Utils.toast(
                                                            getActivity(),
                                                            getActivity()
                                                                    .getString(
                                                                            R.string.message_invalid_tag_name));
                                                } else {
                                                    // Example: user id 123 and the name news give
                                                    // user/123/label/news.
                                                    final String id = "user/"
                                                            + mUserId
                                                            + "/label/"
                                                            + tagName;

                                                    // The new tag starts unchecked and does not set
                                                    // mIsChanged. It enters the add list only if the
                                                    // user then taps it, which checks it, and presses
                                                    // OK. Nothing here checks whether a tag with the
                                                    // same name is already in the list.
                                                    mEditTagArrayAdapter
                                                            .add(new Tag(id,
                                                                    tagName,
                                                                    false));
                                                }
                                            } else {
                                                // nop
                                            }
                                        } else {
                                            // nop
                                        }
                                    }
                                })
                        .setNegativeButton(
                                getActivity().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Cancel
                                    }
                                }).create().show();

            }
        });

        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are set before onCreateDialog runs, which needs the arguments and both
        // lists.
        mUserId = Settings.getUserId(getActivity());
        mFeedId = getArguments().getString("feed_id");
        mFeedTitle = getArguments().getString("feed_title");
        mAddTagArrayList = new ArrayList<String>();
        mRemoveTagArrayList = new ArrayList<String>();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;

        // Without a user id, no loader is created and null is returned.
        if (TextUtils.isEmpty(mUserId)) {
            // nop
        } else {
            String[] projection = new String[] { "_id",
                    "id", "title" };
            String selection = "type = ?";
            // type 3: tag
            String[] selectionArgs = new String[] { String
                    .valueOf(3) };
            String sortOrder = "";
            final String authority = Settings.getAuthority(getActivity());
            // The user id travels as a query parameter in the content URI, and the selection keeps
            // only rows of type 3.
            final Uri uri = Uri.parse("content://" + authority
                    + "/subscription?userId=" + mUserId);

            cursorLoader = new CursorLoader(getActivity(), uri, projection,
                    selection, selectionArgs, sortOrder);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves the current rows untouched.
        if (cursor instanceof Cursor) {
            if (cursor.getCount() < 1) {
                // nop
            } else if (loader.isStarted() == true) {
                // Only results for a loader that is still started are used. The add and remove
                // lists and the rows are reset because the check state is rebuilt from the
                // database.
                mAddTagArrayList.clear();
                mRemoveTagArrayList.clear();
                mEditTagArrayAdapter.clear();

                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    String tagId = cursor.getString(cursor
                            .getColumnIndex("id"));
                    String tagTitle = cursor.getString(cursor
                            .getColumnIndex("title"));

                    // Row positions match adapter indices because the adapter was cleared above
                    // and rows are added in cursor order; setItemChecked relies on this.
                    int position = cursor.getPosition();

                    // One relation lookup per tag row decides that row's initial check mark for
                    // this feed.
                    if (SubscriptionRelationDatabase.exist(getActivity(),
                            tagId, mFeedId,
                            Settings.getAuthority(getActivity()), mUserId)) {
                        mTagListView.setItemChecked(position, true);
                        mEditTagArrayAdapter.add(new Tag(tagId, tagTitle,
                                true));
                    } else {
                        mTagListView.setItemChecked(position, false);
                        mEditTagArrayAdapter.add(new Tag(tagId, tagTitle,
                                false));
                    }

                    // move next
                    cursor.moveToNext();
                }
            }
        } else {
            // nop
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter when the loader's data is released.
        mTagListView.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Marks the dialog as changed and flips the Tag at the tapped position. getItem reads
        // ArrayAdapter's own list, which the adapter's add keeps in step with its other list.
        mIsChanged = true;

        Tag tag = mEditTagArrayAdapter.getItem(position);

        if (tag.isChecked() == true) {
            tag.setChecked(false);
        } else {
            tag.setChecked(true);
        }
    }
}
