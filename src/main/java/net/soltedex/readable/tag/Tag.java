/*
 * Holds one tag's id, title and checked flag. The id and title are fixed at construction, while
 * the flag is flipped by the edit dialog's item clicks and read when OK is pressed.
 */
package net.soltedex.readable.tag;

public class Tag {

    private String mId = "";
    private String mTitle = "";
    private boolean mIsChecked = false;

    public Tag(String id, String title, boolean is_checked) {
        mId = id;
        mTitle = title;
        mIsChecked = is_checked;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean is_checked) {
        mIsChecked = is_checked;
    }
}
