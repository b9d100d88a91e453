/*
 * Shows a Holo-themed date picker whose buttons report to a DateSelectionListener instead of
 * through the stock date callback. The constructor seeds the picker from a Calendar and then wires
 * the buttons. A "Done" button calls onDateSet with the picker's current date. When enabled, a
 * cancel button with the caller's title calls onDateSkipped.
 */
package app.friends;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

public class CallbackDatePickerDialog extends DatePickerDialog
{

    public CallbackDatePickerDialog(Calendar calendar, Context context, DateSelectionListener listener, String cancelTitle, boolean cancelVisible) {
        // The null listener means the platform callback never fires, so results reach callers only
        // through the buttons set below. Calendar.MONTH is zero-based, which is what DatePicker
        // expects.
        super(context, android.R.style.Theme_Holo_Dialog, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        this.setupButtons(listener, cancelTitle, cancelVisible);
    }

    private void setupButtons(final DateSelectionListener listener, String cancelTitle, boolean cancelVisible) {
        try {
        	final DatePicker picker = this.getDatePicker();
        	// Without a cancel button the dialog is also made non-cancelable, so the user cannot
        	// dismiss it with back or by tapping outside.
        	if (cancelVisible)
        	{
            	setCancelable(true);
        		this.setButton(DatePickerDialog.BUTTON_NEGATIVE, cancelTitle, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        listener.onDateSkipped(picker);
                    }
                    
                });               
        	}
        	else
        	{
        		setCancelable(false);
        	}
 
            this.setButton(DatePickerDialog.BUTTON_POSITIVE, "Done", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // Clearing focus commits any value still being typed into the picker's fields,
                    // so the date read next matches what is shown.
                    picker.clearFocus();
                    listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }
            });
        } catch (Exception exception) {
        }
    }

    public interface DateSelectionListener {
        public abstract void onDateSet(DatePicker datepicker, int year, int month, int day);
        public abstract void onDateSkipped(DatePicker datepicker);
    }
}
