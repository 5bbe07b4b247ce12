/*
 * Shared holder for the views of one dialog layout (icon, title, message, button, root) plus an
 * integer style. getInstance creates the single instance on its first call and returns that same
 * object afterward. The static field is public, so it can also be replaced directly. Each getter
 * returns whatever was last stored, or null if nothing was stored.
 */
package app.update.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogViews {

    public static DialogViews instance = null;

    public ImageView icon = null;
    public TextView title = null;
    public TextView message = null;
    public TextView button = null;
    public View root = null;
    /**
     * Stays -1 until setStyle stores another value.
     */
    public int style = -1;

    public static DialogViews getInstance() {
        if (null == instance) {
            instance = new DialogViews();
        }

        return instance;
    }

    public TextView getButton() {
        return button;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getMessage() {
        return message;
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getRoot() {
        return root;
    }

    public int getStyle() {
        return style;
    }

    public void setButton(TextView button) {
        this.button = button;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    public void setMessage(TextView message) {
        this.message = message;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public void setRoot(View root) {
        this.root = root;
    }

    public void setStyle(int style) {
        this.style = style;
    }

}
