/*
 * Builds its whole grid in code: a header with previous and next buttons around the month name, a
 * weekday row ordered from the locale's first day of the week, and six rows of seven day cells.
 * shownMonth holds midnight on the 1st of the displayed month and drives updateGrid, which fills
 * 42 days starting from the week that contains the 1st. selectedDates holds day starts sorted
 * ascending; each cell stores its Date in its tag, or null for days outside the month or in the
 * past, and a tap on a tagged cell toggles that date and redraws.
 */
package com.jalnedex.kangado.a.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnedex.kangado.a.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A month calendar on which the user picks the dates of a request: one or several days (one only
 * after disableMultiSelect). Days before today cannot be tapped. Every tap toggles that day and
 * tells the event handler.
 */
public class KangoCalendarView extends LinearLayout {

    public interface DateSelectListener {
        void onDateSelected(Date date);
    }

    private DateSelectListener eventHandler;
    private boolean multiSelect = true;
    /**
     * Every entry is a start of day, so contains and remove match the dates updateGrid puts into
     * the cell tags.
     */
    private final List<Date> selectedDates = new ArrayList<>();
    private final Calendar shownMonth = Calendar.getInstance();
    private TextView monthLabel;
    /**
     * Six weeks of seven cells fit any month: 31 days plus at most 6 leading days need 37 cells.
     */
    private final TextView[] dayCells = new TextView[42];
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
    private final SimpleDateFormat labelFormat = new SimpleDateFormat("EEE MMM d");

    public KangoCalendarView(Context context) {
        this(context, null);
    }

    public KangoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Midnight on the 1st, so month steps keep the day valid and updateGrid can start counting
        // from it.
        toStartOfDay(shownMonth);
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add rolls the year as needed, e.g. one month back from January goes to
                // December of the year before.
                shownMonth.add(Calendar.MONTH, -1);
                updateGrid();
            }
        });
        monthLabel = new TextView(context);
        monthLabel.setGravity(Gravity.CENTER);
        monthLabel.setTextColor(Color.BLACK);
        monthLabel.setTextSize(16);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, 1);
                updateGrid();
            }
        });
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header);

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout weekRow = new LinearLayout(context);
        int firstDay = shownMonth.getFirstDayOfWeek();
        for (int n = 0; n < 7; ++n) {
            TextView name = makeCell(context);
            // getShortWeekdays is indexed 1 to 7 from Sunday; with Monday first (2), n 0 gives
            // (1+0)%7+1 = 2, Monday, and n 6 gives 7%7+1 = 1, Sunday.
            name.setText(weekdays[(firstDay - 1 + n) % 7 + 1]);
            name.setTextColor(Color.DKGRAY);
            weekRow.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekRow);

        for (int row = 0; row < 6; ++row) {
            weekRow = new LinearLayout(context);
            for (int n = 0; n < 7; ++n) {
                TextView cell = makeCell(context);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Past days and days outside the month have a null tag, so taps on them do
                        // nothing.
                        if (v.getTag() != null)
                            toggleDay((Date) v.getTag());
                    }
                });
                // Cells are stored in reading order, row by row, which is the order updateGrid
                // fills them.
                dayCells[row * 7 + n] = cell;
                weekRow.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(weekRow);
        }
        updateGrid();
    }

    private static TextView makeCell(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 12, 0, 12);
        cell.setTextSize(15);
        return cell;
    }

    private static void toStartOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        toStartOfDay(cal);
        return cal.getTime();
    }

    public void setEventHandler(DateSelectListener handler) {
        eventHandler = handler;
    }

    /** Only one date may be selected from now on; the earliest one selected is kept. */
    public void disableMultiSelect() {
        multiSelect = false;
        // Removes from the end, which holds the latest dates because the list is kept sorted; the
        // grid is not redrawn here.
        while (selectedDates.size() > 1)
            selectedDates.remove(selectedDates.size() - 1);
    }

    /** Selects the day of the given date and shows its month. Call updateGrid to redraw. */
    public void selectDay(Date date) {
        // Normalized to the start of the day so it equals the cell dates and a repeated date is
        // not added twice.
        Date day = startOfDay(date);
        // In single-select mode the new date replaces any earlier one.
        if (!multiSelect)
            selectedDates.clear();
        if (!selectedDates.contains(day)) {
            selectedDates.add(day);
            Collections.sort(selectedDates);
        }
        shownMonth.setTime(day);
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
    }

    private void toggleDay(Date day) {
        // A tap on a selected day clears it, so in single-select mode the selection can end up
        // empty.
        if (selectedDates.contains(day))
            selectedDates.remove(day);
        else {
            if (!multiSelect)
                selectedDates.clear();
            selectedDates.add(day);
            Collections.sort(selectedDates);
        }
        updateGrid();
        // The handler receives the tapped day whether it was just added or removed, and only after
        // the grid shows the new state.
        if (eventHandler != null)
            eventHandler.onDateSelected(day);
    }

    /** The selected days in date order, each at the start of its day; empty when none. */
    public List getSelectedDates() {
        // A copy, so callers cannot change the selection without going through this view.
        return new ArrayList<>(selectedDates);
    }

    /** The selected days for display, e.g. "Mon Mar 3, Wed Mar 5", or "Select dates" if none. */
    public String getSelectDatesLabel() {
        if (selectedDates.isEmpty())
            return "Select dates";
        StringBuilder label = new StringBuilder();
        for (Date day : selectedDates) {
            if (label.length() > 0)
                label.append(", ");
            label.append(labelFormat.format(day));
        }
        return label.toString();
    }

    /** Redraws the shown month with today's date and the selected days marked. */
    public void updateGrid() {
        monthLabel.setText(monthFormat.format(shownMonth.getTime()));
        // Today at midnight, so before() below marks only earlier days as past and today stays
        // tappable.
        Calendar today = Calendar.getInstance();
        toStartOfDay(today);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.colorKango);

        Calendar day = (Calendar) shownMonth.clone();
        // Days from the week start to the 1st; e.g. the 1st on a Wednesday (4) with Sunday first
        // (1) gives (4 - 1 + 7) % 7 = 3 blank leading cells.
        int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        day.add(Calendar.DAY_OF_MONTH, -lead);
        for (TextView cell : dayCells) {
            // Cells from the months around the shown one stay blank and untagged.
            if (day.get(Calendar.MONTH) != shownMonth.get(Calendar.MONTH)) {
                cell.setText("");
                cell.setTag(null);
                cell.setBackgroundColor(Color.TRANSPARENT);
            } else {
                Date date = day.getTime();
                boolean past = day.before(today);
                boolean selected = selectedDates.contains(date);
                cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                cell.setTag(past ? null : date);
                cell.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
                cell.setTextColor(selected ? Color.WHITE : (past ? Color.LTGRAY : Color.BLACK));
                // Today is shown in bold; both calendars are at midnight, so equal millis means
                // the same day.
                cell.setTypeface(null, day.getTimeInMillis() == today.getTimeInMillis() ? Typeface.BOLD : Typeface.NORMAL);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
