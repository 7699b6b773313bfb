// Stand-in for the EditSpinner widget: an editable text field for layouts.
package com.reginald.editspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A plain text field; the library's widget also drops down a list of choices to pick from.
 */
public class EditSpinner extends EditText {

    public EditSpinner(Context context) {
        super(context);
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
