/*
 * Holds a list row's icon, label, checkbox and position; position starts at 0.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * <p>List Adapter的View Holder。 
 *
 */

public class ViewHolder {
	protected ImageView icon;
	protected TextView label;
	protected CheckBox checkbox;
	protected int position = 0;
}
