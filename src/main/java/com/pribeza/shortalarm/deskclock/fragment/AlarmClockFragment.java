/*
 * Shows the stored alarms through a CursorAdapter whose cursor comes from Alarms, swapping in a
 * fresh cursor on each resume and whenever the tab becomes visible, and closing it when the view
 * is destroyed. A row click and the add button both go through editAlarm, which passes an alarm id
 * to SetAlarm. A row's checkbox writes its new state back through Alarms.setAlarm and then
 * re-reads the list.
 */
package com.pribeza.shortalarm.deskclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeza.shortalarm.R;
import com.pribeza.shortalarm.deskclock.Alarm;
import com.pribeza.shortalarm.deskclock.Alarms;
import com.pribeza.shortalarm.deskclock.SetAlarm;
import com.pribeza.shortalarm.deskclock.Utils;

/**
 * The "clock" tab: every stored alarm with its time, label and an on/off box. Tapping one opens it
 * in SetAlarm; the add button stores a new alarm at the current time and opens it.
 */
public class AlarmClockFragment extends Fragment {

    /**
     * Created in onCreateView; refresh and onDestroyView both use it, so they may run only after
     * the view has been created.
     */
    private AlarmAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_clock, container, false);
        ListView list = view.findViewById(R.id.alarms_list);
        mAdapter = new AlarmAdapter(getContext());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // CursorAdapter supplies the cursor's _id column as the row id, which is narrowed
                // here to the int id put into the intent.
                editAlarm((int) id);
            }
        });
        view.findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alarm.id is read only after addAlarm has stored the alarm, so the editor opens
                // the new row; the alarm starts enabled, with every other field at its Alarm
                // default.
                Alarm alarm = new Alarm();
                alarm.enabled = true;
                Alarms.addAlarm(getContext(), alarm);
                editAlarm(alarm.id);
            }
        });
        return view;
    }

    private void editAlarm(int id) {
        startActivity(new Intent(getContext(), SetAlarm.class).putExtra(Alarms.ALARM_ID, id));
    }

    private void refresh() {
        // changeCursor closes the cursor it replaces, so repeated refreshes do not leave old
        // cursors open.
        mAdapter.changeCursor(Alarms.getAlarmsCursor(getContext().getContentResolver()));
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** The other tab can change the alarms, so the list is read again whenever this tab shows. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check matters because setUserVisibleHint can be called before
        // onCreateView, while mAdapter is still null.
        if (isVisibleToUser && isResumed()) {
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null closes the current cursor once the list view is gone.
        mAdapter.changeCursor(null);
    }

    /**
     * This is an inner class so that a checkbox click can call the fragment's refresh.
     */
    private class AlarmAdapter extends CursorAdapter {

        AlarmAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.alarm_row, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // The Alarm is read from the cursor's current row, and the click listener below keeps
            // this instance. As a display example, hour 23 with minutes 75 gives (23 + 1) % 24 = 0
            // and 75 % 60 = 15, shown as "00 : 15".
            final Alarm alarm = new Alarm(cursor);
            // An hour past 23 or minutes past 59 show as the clock time they carry to.
            int hour = (alarm.hour + alarm.minutes / 60) % 24;
            ((TextView) view.findViewById(R.id.alarm_time)).setText(
                    Utils.transferTime(hour) + " : " + Utils.transferTime(alarm.minutes % 60));
            ((TextView) view.findViewById(R.id.alarm_label)).setText(alarm.getLabelOrDefault(context)
                    + "  " + alarm.daysOfWeek.toString(context));
            final CheckBox enabled = view.findViewById(R.id.alarm_enabled);
            enabled.setChecked(alarm.enabled);
            // A click listener is used rather than a checked-change listener, so the setChecked
            // call made when a recycled row is rebound does not write to the database.
            enabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled by the time onClick runs, so isChecked gives the
                    // new state.
                    alarm.enabled = enabled.isChecked();
                    Alarms.setAlarm(context, alarm);
                    // Re-reading the list swaps in a fresh cursor, so the row shows what was
                    // actually stored.
                    refresh();
                }
            });
        }
    }
}
