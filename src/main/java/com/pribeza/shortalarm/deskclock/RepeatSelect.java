/*
 * Lets the user choose an alarm repeat pattern as a seven-bit day mask and returns it to the
 * caller. The mask arrives in the REPEAT extra and is mapped to one of four states: never, daily,
 * weekdays or custom. The state picks the matching radio row. Clicking a row calls setRepeatState,
 * which reloads mNewDaysOfWeek and redraws the views. Day checkboxes edit the mask only while the
 * custom state has hidden mCB_Dimming. Select returns the mask under REPEAT with RESULT_OK, while
 * cancel just finishes.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.pribeza.shortalarm.R;

public class RepeatSelect extends Activity{
	
	// Never repeat
	private final int REPEAT_VALUE_NEVER = 0; //00000000
	// Repeat everyday (every)
	private final int REPEAT_VALUE_DAILY = 0x7f; //01111111	
	// Repeat on weekdays (mon-fri)
	private final int REPEAT_VALUE_WEEKLYDAYS = 0x1f; //00011111
	/**
	 * State codes are separate from the mask values above, and nRepeatState holds one of them.
	 */
	private final int REPEAT_STATE_NEVER = 0;
	private final int REPEAT_STATE_DAILY = 1;
	private final int REPEAT_STATE_WEEKLYDAYS = 2;
	private final int REPEAT_STATE_CUSTOM = 3;
	// Radio button
    CheckedTextView mRB_never;
    CheckedTextView mRB_daily; 
    CheckedTextView mRB_weekdays; 
    CheckedTextView mRB_custom;
    // Repeat Dimming layout
    View mCB_Dimming;
    // Week day layout
	CheckBox mCB_mon;
	CheckBox mCB_tue;
	CheckBox mCB_wed;
	CheckBox mCB_thu;
	CheckBox mCB_fri;
	CheckBox mCB_sat;
	CheckBox mCB_sun;
    // Button
    Button mB_select;
    Button mB_cancle;
    private int nRepeatState;
    /**
     * Holds the mask that Select returns; setRepeatState and the day listener update it in place.
     */
    private Alarm.DaysOfWeek mNewDaysOfWeek = new Alarm.DaysOfWeek(0);
    /**
     * Remembers the last custom mask, so switching to a preset and back to Custom restores the
     * ticked days; it starts at 0, giving an empty custom mask.
     */
    private int nCustomRepeatDay = 0;
    ScrollView mScrollView;
    
    /**
     * The same key is used for the incoming extra and the returned result.
     */
    public static String REPEAT = "REPEAT";
    
    // Custom Day check
    CompoundButton.OnCheckedChangeListener mDayChangeListener =
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton daysButton, boolean checked) {
            	// The indices run from Monday 0 to Sunday 6, the same order as the bits read in
            	// setDayofWeekUI.
            	int nDayOfWeek = 0;
            	if(daysButton == mCB_mon) {
            		nDayOfWeek = 0;
            	}
            	if(daysButton == mCB_tue) {
            		nDayOfWeek = 1;
            	}
            	if(daysButton == mCB_wed) {
            		nDayOfWeek = 2;
            	}
            	if(daysButton == mCB_thu) {
            		nDayOfWeek = 3;
            	}
            	if(daysButton == mCB_fri) {
            		nDayOfWeek = 4;
            	}
            	if(daysButton == mCB_sat) {
            		nDayOfWeek = 5;
            	}
            	if(daysButton == mCB_sun) {
            		nDayOfWeek = 6;
            	}
            	
            	// A GONE dimming view means custom is selected, so programmatic checkbox changes
            	// made while a preset is shown do not alter the mask.
            	if(mCB_Dimming.getVisibility() == View.GONE) {
            		setDaysOfWeek(nDayOfWeek, checked);
            		// Keeps the edited days so a later return to Custom restores them.
            		nCustomRepeatDay = mNewDaysOfWeek.getCoded();
            	}           	
            }
        };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String background = prefs.getString("background_theme", "0");
    	// A value of "0" selects the light theme and any other number the dark one; a non-numeric
    	// preference makes parseInt throw.
    	if(Integer.parseInt(background) == 0) {
    		this.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
    	} else {
    		this.setTheme(android.R.style.Theme_Holo);
    	}
        // The theme is set before the layout is inflated so the views use it.
        setContentView(R.layout.repeat_select);
        
        mScrollView = (ScrollView) findViewById(R.id.ScrollView);
        mRB_never = (CheckedTextView) findViewById(R.id.RadioButtonNever);
        mRB_daily = (CheckedTextView) findViewById(R.id.RadioButtonDaily);
        mRB_weekdays = (CheckedTextView) findViewById(R.id.RadioButtonWeekdays);
        mRB_custom = (CheckedTextView) findViewById(R.id.RadioButtonCustom);
        mCB_Dimming = findViewById(R.id.DimmingCheckBox);
        mCB_mon = (CheckBox) findViewById(R.id.CheckBoxMon);
        mCB_tue = (CheckBox) findViewById(R.id.CheckBoxTue);
        mCB_wed = (CheckBox) findViewById(R.id.CheckBoxWed);
        mCB_thu = (CheckBox) findViewById(R.id.CheckBoxThu);
        mCB_fri = (CheckBox) findViewById(R.id.CheckBoxFri);
        mCB_sat = (CheckBox) findViewById(R.id.CheckBoxSat);
        mCB_sun = (CheckBox) findViewById(R.id.CheckBoxSun);
        mB_select = (Button) findViewById(R.id.select);
        mB_cancle = (Button) findViewById(R.id.cancle);
        
        Intent intent = getIntent();
        // A missing extra defaults to 0, which means never. The views must already be found,
        // because the custom branch ticks checkboxes.
        initRepeatState(intent.getIntExtra(REPEAT,0));
        
        setRepeatState(nRepeatState);
        setClickListener();
        
        // Brings the day checkboxes into view when opening with a custom mask.
        if(nRepeatState == REPEAT_STATE_CUSTOM) {
        	scrollToLast();
        }
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Runs only if the activity handles configuration changes itself, and then re-scrolls in
      // landscape while custom is selected.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && nRepeatState == REPEAT_STATE_CUSTOM) {
          scrollToLast();
      }
    }
    
    /**
     * Copies into the existing mNewDaysOfWeek instead of replacing the reference.
     */
    private void initDaysOfWeek(int _coded) {
    	Alarm.DaysOfWeek daysOfWeek = new Alarm.DaysOfWeek(_coded);
		mNewDaysOfWeek.set(daysOfWeek);
    }
    
    /**
     * Example: 0x15 (Mon, Wed, Fri) matches none of 0, 0x7f or 0x1f, so it becomes custom and its
     * days are ticked; any value other than those three, including one with higher bits, counts as
     * custom.
     */
    private void initRepeatState(int _coded) {
		if(_coded == REPEAT_VALUE_NEVER) {
			nRepeatState  = REPEAT_STATE_NEVER;
		}else if(_coded == REPEAT_VALUE_DAILY) {
			nRepeatState  = REPEAT_STATE_DAILY;
		}else if(_coded == REPEAT_VALUE_WEEKLYDAYS) {
			nRepeatState  = REPEAT_STATE_WEEKLYDAYS;
		}else{
			nRepeatState  = REPEAT_STATE_CUSTOM;
			nCustomRepeatDay = _coded;
			setDayofWeekUI(nCustomRepeatDay);
		}
    }
    
    /**
     * Presets overwrite the mask with their fixed value, while custom restores nCustomRepeatDay.
     */
    private void setRepeatState(int _State) {
    	if(_State == REPEAT_STATE_NEVER) {
    		initDaysOfWeek(REPEAT_VALUE_NEVER);
    	} else if(_State == REPEAT_STATE_DAILY) {
    		initDaysOfWeek(REPEAT_VALUE_DAILY);
    	} else if(_State == REPEAT_STATE_WEEKLYDAYS) {
    		initDaysOfWeek(REPEAT_VALUE_WEEKLYDAYS);
    	} else if(_State == REPEAT_STATE_CUSTOM) {
    		initDaysOfWeek(nCustomRepeatDay);
    		// Coming from a preset, mCB_Dimming is still visible here, so mDayChangeListener
    		// ignores these programmatic checks; setRadioButtonUI then hides it.
    		setDayofWeekUI(nCustomRepeatDay);
    	}
		
		nRepeatState = _State;
		setRadioButtonUI();
    }
    
    private void setDaysOfWeek(int _DayOfWeek, boolean _checked) {
    	mNewDaysOfWeek.set(_DayOfWeek, _checked);
    }
    
	/**
	 * Exactly one row is checked; hiding the dimming view for custom also serves as the flag that
	 * lets day checkboxes edit the mask.
	 */
	private void setRadioButtonUI() {
		if(nRepeatState == REPEAT_STATE_NEVER) {
			mRB_never.setChecked(true);
	    	mRB_daily.setChecked(false);
	    	mRB_weekdays.setChecked(false);
	    	mRB_custom.setChecked(false);
	    	mCB_Dimming.setVisibility(View.VISIBLE);
		}else if(nRepeatState == REPEAT_STATE_DAILY) {
	    	mRB_never.setChecked(false);
	    	mRB_daily.setChecked(true);
	    	mRB_weekdays.setChecked(false);
	    	mRB_custom.setChecked(false);
	    	mCB_Dimming.setVisibility(View.VISIBLE);
		}else if(nRepeatState == REPEAT_STATE_WEEKLYDAYS) {
			mRB_never.setChecked(false);
	    	mRB_daily.setChecked(false);
	    	mRB_weekdays.setChecked(true);
	    	mRB_custom.setChecked(false);
	    	mCB_Dimming.setVisibility(View.VISIBLE);
		}else{
			mRB_never.setChecked(false);
	    	mRB_daily.setChecked(false);
	    	mRB_weekdays.setChecked(false);
	    	mRB_custom.setChecked(true);
	    	mCB_Dimming.setVisibility(View.GONE);
		}
		
	}
    
    /**
     * Bit 0 is Monday through bit 6 Sunday; for example 0x1f ticks Monday to Friday.
     */
    private void setDayofWeekUI(int customRepeatDay) {
    	mCB_mon.setChecked((customRepeatDay&0x01)!=0);
    	mCB_tue.setChecked((customRepeatDay&0x02)!=0);
    	mCB_wed.setChecked((customRepeatDay&0x04)!=0);
    	mCB_thu.setChecked((customRepeatDay&0x08)!=0);
    	mCB_fri.setChecked((customRepeatDay&0x10)!=0);
    	mCB_sat.setChecked((customRepeatDay&0x20)!=0);
    	mCB_sun.setChecked((customRepeatDay&0x40)!=0);
    }
    
    /**
     * These are installed after the initial state is applied, so the setChecked calls in onCreate
     * never reach mDayChangeListener.
     */
    private void setClickListener() {
    	// Repeat option selection
    	mRB_never.setOnClickListener(new Button.OnClickListener(){
	           @Override
	           public void onClick(View v) {
		        	setRepeatState(REPEAT_STATE_NEVER);
	           }
    	});
    	
    	mRB_daily.setOnClickListener(new Button.OnClickListener(){
	           @Override
	           public void onClick(View v) {
		        	setRepeatState(REPEAT_STATE_DAILY);
	           }
    	});
    	
    	mRB_weekdays.setOnClickListener(new Button.OnClickListener(){
	           @Override
	           public void onClick(View v) {
		        	setRepeatState(REPEAT_STATE_WEEKLYDAYS);
	           }
    	});
    	
    	mRB_custom.setOnClickListener(new Button.OnClickListener(){
	           @Override
	           public void onClick(View v) {
				 	setRepeatState(REPEAT_STATE_CUSTOM);
	           }
    	});
    	
    	mCB_mon.setOnCheckedChangeListener(mDayChangeListener);
    	mCB_tue.setOnCheckedChangeListener(mDayChangeListener);
    	mCB_wed.setOnCheckedChangeListener(mDayChangeListener);
    	mCB_thu.setOnCheckedChangeListener(mDayChangeListener);
    	mCB_fri.setOnCheckedChangeListener(mDayChangeListener);
    	mCB_sat.setOnCheckedChangeListener(mDayChangeListener);
    	mCB_sun.setOnCheckedChangeListener(mDayChangeListener);
    	
    	// Button
	    mB_select.setOnClickListener(new Button.OnClickListener(){
	           @Override
	           public void onClick(View v){
	        	   Intent i = new Intent();	   
	       		   // Returns the preset mask or the edited custom days, whichever was loaded last.
	       		   i.putExtra(REPEAT, mNewDaysOfWeek.getCoded());
	       		   setResult(RESULT_OK, i);
	       		   finish();
	           }
    	});
    	
	    mB_cancle.setOnClickListener(new Button.OnClickListener(){
	           @Override
	           public void onClick(View v){   
	        	   // No result is set, so the caller gets RESULT_CANCELED with no extra.
	        	   finish();
	           }
    	});
    }
    
    /**
     * Posts the scroll to run 100 ms later on the UI thread, moving 800 pixels down;
     * smoothScrollBy stops at the end of the scroll view's content.
     */
    private void scrollToLast() {
    	mScrollView.postDelayed(new Runnable() {
    		@Override
		    public void run() {
    			mScrollView.smoothScrollBy(0, 800);
    	    }
    	}, 100L);
    }
}
