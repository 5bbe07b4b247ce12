/*
 * Plain data holder for one photo entry, keeping its identifiers, bucket, dates, size and
 * orientation as strings plus a selection flag. Every field is public and also reachable through a
 * getter and setter, so both paths read and write the same state. Nothing is parsed or validated:
 * dates and size stay as whatever text was stored.
 */
package app.model;

public class PhotoModel {

    public String bucketName;

    public String id;

    public String title;

    public String thumbId;

    public String dateTaken;

    public String size;

    public String dateAdded;

    public String orientation;

    /**
     * Starts false, so a new entry is unselected until setSelected or a direct write changes it.
     */
    public boolean selected = false;

    public String bucketId;

    public String bucketDisplayName;

    /**
     * Sets only id and thumbnail id; every other string field stays null until set.
     */
    public PhotoModel(String id, String thumId) {
        this.id = id;
        this.thumbId = thumId;
    }

    /**
     * Leaves every string field null and selected false.
     */
    public PhotoModel() {
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getDateTaken() {
        return dateTaken;
    }

    public String getId() {
        return id;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getSize() {
        return size;
    }

    public String getThumbId() {
        return thumbId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setThumbId(String thumId) {
        this.thumbId = thumId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Prints each field, including nulls as "null"; the labels "data=" and "bucketName=" show
     * bucketName and bucketDisplayName respectively.
     */
    @Override
    public String toString() {
        return "PhotoModel [data=" + bucketName + ", id=" + id + ", title="
                + title + ", thumId=" + thumbId + ", dateTaken=" + dateTaken
                + ", size=" + size + ", dataAdded=" + dateAdded
                + ", orientation=" + orientation + ", isSelected=" + selected
                + ", bucketId=" + bucketId + ", bucketName="
                + bucketDisplayName + "]";

    }
}
