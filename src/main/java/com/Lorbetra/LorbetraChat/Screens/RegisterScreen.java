/*
 * Runs the account registration screen: it collects the user's details, checks them locally, sends
 * one register request and reacts to the server's reply. onCreate picks one of two layouts from
 * the session. One has a country spinner. The other has a region spinner and, when the session
 * allows it, an IFA/staff spinner whose dialogs fill currentifachoice. submitButtonHandler
 * validates the form, stores a User in the session and queues event 66. onEventMainThread receives
 * the PushEvent with that same id through EventBus, which is registered only between onResume and
 * onPause. Static fields carry the birth date and the current activity between the screen and its
 * nested dialog fragments.
 */
package com.Lorbetra.LorbetraChat.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Lorbetra.LorbetraChat.DataServices.PassiveDataCollector;
import com.Lorbetra.LorbetraChat.DataTypes.IfaOrStaffRegistionDetails;
import com.Lorbetra.LorbetraChat.DataTypes.Message;
import com.Lorbetra.LorbetraChat.DataTypes.SessionHandler;
import com.Lorbetra.LorbetraChat.DataTypes.User;
import com.Lorbetra.LorbetraChat.EventFramework.Event;
import com.Lorbetra.LorbetraChat.EventFramework.EventQueue;
import com.Lorbetra.LorbetraChat.Screens.TabScreens.MainMenuTabsPager;
import com.Lorbetra.baseapp.ChatApplication;
import com.Lorbetra.baseapp.CountryList;
import com.Lorbetra.baseapp.GlobalVariables;
import com.Lorbetra.baseapp.R;
import com.Lorbetra.baseapp.Utils;
import com.Single.Comms.Encryption.EncryptionHandler;
import com.Single.Comms.Request.RequestBody.RegisterBody;
import com.Single.Comms.Response.Response;
import com.Single.Connection.Rpc;
import com.Single.Event.PushEvent;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

/**
 * Activity that owns the registration form; its nested fragments reach back into it through the
 * static fields and through casts of their host activity to RegisterScreen.
 */
public class RegisterScreen extends SherlockFragmentActivity
{
    /**
     * Birth date as year, zero-based month and day, static so DatePickerFragment can write it
     * back; each onCreate resets it, and submit turns it into a Date.
     */
    private static int year;
    private static int month;
    private static int day;
    /**
     * Set in onCreate and used as the context for the progress dialog, the main menu intent and
     * error dialogs.
     */
    private static Activity currentActivity;
    private Spinner countrySpinner;
    private Spinner ifaorstaffspinner;
    private Spinner regionSpinner;
    /**
     * Registration type and its details sent with the request. It stays null when the session has
     * no IFA registration, and that null is passed to RegisterBody and saved in
     * onSaveInstanceState.
     */
    private IfaOrStaffRegistionDetails currentifachoice;

    /**
     * True until the first onItemSelected call, which Android fires when the spinner is laid out
     * rather than on a user choice.
     */
    private boolean ifaorstaffspinner_creationfix=true;
    
    /**
     * Indeterminate "registering" dialog shown while the request is pending; dismissed when the
     * reply arrives or when the main menu opens.
     */
    private ProgressDialog statusDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout choice below decides which views exist, so the later findViewById calls and
        // the submit checks depend on the same isGetCountry flag.
        super.onCreate(savedInstanceState);       
    
        // Country mode: the spinner lists every name from CountryList and preselects the session's
        // current country by its index in that list.
        if (SessionHandler.getInstance().isGetCountry()) {
        	setContentView(R.layout.register_screen);
        	countrySpinner= (Spinner) findViewById(R.id.country_spinner);
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(adapter);
            String[] countries = CountryList.getCountryNames();
            for(int i=0;i<countries.length;i++){
            	adapter.add(countries[i]);
            }
            // Selection uses the index of the stored country code, so the spinner opens on the
            // country the session already holds.
            countrySpinner.setSelection(CountryList.getCountryIndex(SessionHandler.getInstance().getCountry()));
        }
        else
        {
        	// Local mode uses a layout with a region spinner, and the IFA/staff row is shown only
        	// when the session has IFA registration enabled.
        	setContentView(R.layout.register_screen_local);
            if (SessionHandler.getInstance().hasIFARegistration()) {
            	// Starts as NONE, so a fresh screen sends the NONE type unless a dialog is
            	// submitted.
            	currentifachoice=new IfaOrStaffRegistionDetails(IfaOrStaffRegistionDetails.TypeReg.NONE);
            	// A recreated screen keeps the choice that its restored spinner shows.
            	if (savedInstanceState != null)
            		currentifachoice=(IfaOrStaffRegistionDetails) savedInstanceState.getSerializable("ifachoice");
            	// The row is made visible here only, so in other cases ifaorstaffspinner stays
            	// null and the listener is never set.
            	findViewById(R.id.ifaorstafflayout).setVisibility(View.VISIBLE);
                ifaorstaffspinner= (Spinner) findViewById(R.id.ifaorstaff_spinner);
                 // Reset on every creation, because the initial layout pass fires one selection
                 // event again after a rotation.
                 ifaorstaffspinner_creationfix=true;
                ifaorstaffspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					// Position 0 resets the choice to NONE, while positions 1 and 2 only open a
					// dialog; currentifachoice changes only when that dialog's Submit passes
					// validation.
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
							// ignore the selection event fired when the spinner is first laid out
							if(ifaorstaffspinner_creationfix){ifaorstaffspinner_creationfix=!ifaorstaffspinner_creationfix;return;}
							// a dialog's Cancel moves the spinner back to the type already chosen
							if(position==currentifachoice.getCurrentype().getCode())return;
							// Spinner positions are compared with getCode() of the current type,
							// so the codes must follow the spinner's item order.
							switch(position)
							{
							case 0: {//nothing
								currentifachoice=new IfaOrStaffRegistionDetails(IfaOrStaffRegistionDetails.TypeReg.NONE);
								break;
							}
							case 1: {// ifa info box
							    // Create and show the dialog.
							    DialogFragment newIFragment = new IFARegDialog();
							    newIFragment.show(getSupportFragmentManager(), "ifareg");
								break;
							}
							case 2: {// staff info box
							    // Create and show the dialog.
							    DialogFragment newSFragment = new StaffRegDialog();
							    newSFragment.show(getSupportFragmentManager(), "staffreg");
								break;
							}
							default:{}
							}
					}
                	
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        }
    	// Used in submit only in local mode, where the region is checked and sent.
    	regionSpinner = (Spinner) findViewById(R.id.region_spinner);
 	    // Hide the E mail box, if E mail isn't required for this server or client code.
        
    	if( !(SessionHandler.getInstance().targetRequiresEmailRegistration()))
    		findViewById(R.id.email_box).setVisibility(View.GONE);
    	
        // Only the year is overwritten, so the default date is 1980 with today's month and day;
        // run on 15 July, this gives year 1980, month 6, day 15.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 1980);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH); // Note month should be 0-based.
        day = c.get(Calendar.DAY_OF_MONTH); 
        
        // Kept in a static so the static nested dialogs and callbacks can use this instance as
        // their context.
        currentActivity = this;
         
        ((EditText) findViewById(R.id.password_box_main)).setInputType(InputType.TYPE_CLASS_NUMBER);

        ((EditText) findViewById(R.id.password_box_main)).setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        
        ((EditText) findViewById(R.id.password_box_second)).setInputType(InputType.TYPE_CLASS_NUMBER);

        ((EditText) findViewById(R.id.password_box_second)).setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Linkify turns web addresses in the terms text into clickable links; the phone box is
        // prefilled from Utils.getDeviceMSISDN.
        TextView link = (TextView) findViewById(R.id.terms_and_conditions_link);        
        ((EditText) findViewById(R.id.phone_box)).setText(Utils.getDeviceMSISDN(this));
        Linkify.addLinks(link, Linkify.WEB_URLS);
    }
    
    /**
     * Handles the submit button and the date of birth button.
     * @param view the clicked view
     */
    public void submitButtonHandler(View view)
    {
    	// Both the submit button and the date of birth button use this handler, and the view id
    	// decides which branch runs.
    	if (view.getId() == R.id.submit_button)
    	{
    		// Every failing check appends its message here, and only the first failing check moves
    		// focus. The order of checks below is therefore the focus priority: phone, first name,
    		// surname, email, username, PIN, region, question, answer and terms.
    		String errors = "";
    		boolean setFocus = false;
    		
    		String username = ((EditText) findViewById(R.id.name_box)).getText().toString();
    		String firstname = ((EditText) findViewById(R.id.first_name_box)).getText().toString();
    		String surname = ((EditText) findViewById(R.id.surname_box)).getText().toString();
    		String email = ((EditText) findViewById(R.id.email_box)).getText().toString();
    		String mobileNumber = ((EditText) findViewById(R.id.phone_box)).getText().toString();
    		String password = ((EditText) findViewById(R.id.password_box_main)).getText().toString();
    		String confPassword = ((EditText) findViewById(R.id.password_box_second)).getText().toString();
    		RadioGroup group = ((RadioGroup) findViewById(R.id.security_radioGroup));
            // In country mode the spinner choice is written to the session before validation, so
            // it is saved even if the form is then rejected.
            if (SessionHandler.getInstance().isGetCountry()) {
            	String country=CountryList.getCountryCode(countrySpinner.getSelectedItemPosition());
                SessionHandler.getInstance().setCountry(country);
            }
            Log.v("Country code is:", SessionHandler.getInstance().getCountry());
    		// With no radio button checked, getCheckedRadioButtonId gives -1, findViewById finds
    		// nothing and indexOfChild gives -1, which the question check below reports.
    		int index = group.indexOfChild(findViewById(group.getCheckedRadioButtonId()));
    		String securityanswer = ((EditText) findViewById(R.id.security_answer)).getText().toString().trim();
    		
            Calendar cal = Calendar.getInstance();
            // Only year, month and day are set, so the Date sent keeps the current time of day.
            cal.set(year, month, day);
            int gender;
            // Any state other than male checked, including neither button checked, sends gender 2.
            if (((RadioButton)findViewById(R.id.radio_male)).isChecked())
               	gender = 1;
           	else
           		gender = 2;
            
            //Verify the User Input
            mobileNumber = Utils.validatePhoneNumber(mobileNumber);
            // An empty result from validatePhoneNumber counts as invalid; a valid result replaces
            // the typed text for the request.
            if(mobileNumber.equals(""))
            {
            	errors += getString(R.string.please_enter_a_valid_phone_number_);
            	if (!setFocus) {
            		findViewById(R.id.phone_box).requestFocus();
            		setFocus = true;
            	}
            }
            // These checks compare the untrimmed text, so a name made of spaces passes.
            if(firstname.equals(""))
            {
            	errors += getString(R.string.please_enter_a_first_name_);
            	if (!setFocus) {
            		findViewById(R.id.first_name_box).requestFocus();
            		setFocus = true;
            	}
            }
            if(surname.equals(""))
            {
            	errors += getString(R.string.please_enter_a_surname_);
            	if (!setFocus) {
            		findViewById(R.id.surname_box).requestFocus();
            		setFocus = true;
            	}
            }
            
            // The email field is hidden in onCreate under the same condition, so it is only
            // checked when it is visible.
            if (SessionHandler.getInstance().targetRequiresEmailRegistration())
            {
            	if(email.equals("")) {
            		errors += getString(R.string.please_enter_an_email);
            		if (!setFocus) {
            			findViewById(R.id.email_box).requestFocus();
            			setFocus = true;
            		}
            	}
            }
            else {
            	// Cleared so that text in the hidden field is never sent.
            	email = "";
            }
            
            // An empty name gets only the "enter a username" message; otherwise its length must be
            // 3 to 16 characters.
            if (username.equals("")) {
            	errors += getString(R.string.please_enter_a_username_);
            	if (!setFocus) {
            		findViewById(R.id.name_box).requestFocus();
            		setFocus = true;
            	}
            }
            else
            	if (username.length() > 16 || username.length() < 3 )
            	{
            		errors += 	getString(R.string.please_enter_a_username_between_3_and_16_characters_);
            		if (!setFocus) {
            			findViewById(R.id.name_box).requestFocus();
            			setFocus = true;
            		}
            	}

           // Checked separately from the length, so "a b" gets only the spaces message, while a
           // 17-character name with a space gets both messages.
           if (username.indexOf(" ") != -1)
           {
           		errors  += getString(R.string.please_enter_a_username_with_no_spaces_in_it_);
           		if (!setFocus) {
           			findViewById(R.id.name_box).requestFocus();
           			setFocus = true;
           		}
           }
            
            //Verify that the password is a certain length/legal.
            if (password.length() != SessionHandler.getInstance().getRequiredPinLength())
            {
            	// The PIN length must equal the session's required length, and the confirmation is
            	// compared only when that holds, so a short PIN gives one message, not two.
            	errors += getString(R.string.please_enter_a_5_digit_pin_);
            	if (!setFocus) {
            		findViewById(R.id.password_box_main).requestFocus();
            		setFocus = true;
            	}
            }
            else {
            	if(!password.equals(confPassword)) {
            		errors += getString(R.string.password_and_confirmed_pin_do_not_match_);
            		if (!setFocus) {
            			findViewById(R.id.password_box_second).requestFocus();
            			setFocus = true;
            		}
            	}
            }
            // In local mode a regionID entry of 0 at the selected position means no region was
            // chosen.
            if(SessionHandler.getInstance().isGetCountry()==false && GlobalVariables.regionID[regionSpinner.getSelectedItemPosition()]==0)
            {
            	errors += getString(R.string.please_select_a_region_);
            	if (!setFocus) {
            		regionSpinner.requestFocus();
            		setFocus = true;
            	}
            }
            if(index == -1)
            {
            	errors += getString(R.string.please_select_a_question);
            	if (!setFocus) {
            		group.requestFocus();
            		setFocus = true;
            	}
            }
            if(securityanswer.equals(""))
            {
            	errors += getString(R.string.please_give_an_answer);
            	if (!setFocus) {
            		findViewById(R.id.security_answer).requestFocus();
            		setFocus = true;
            	}
            }
            // The terms check comes last, so it can take focus but does not need to mark it taken.
            if ( ! ((CheckBox) findViewById(R.id.checkBox_accept_terms)).isChecked() )
            {
            	errors += getString(R.string.please_check_the_box_once_you_have_read_and_accepted_the_terms_conditions);
            	if (!setFocus) {
            		findViewById(R.id.checkBox_accept_terms).requestFocus();
            	}
            }
            
            // All messages are shown together in one centred long toast.
            if (!errors.equals("")){
            	Toast msg = Toast.makeText(this, errors, Toast.LENGTH_LONG);
            	msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
            	msg.show();
            }
            //If everything works well then register the user else show errors
            else
            {
            	// When this returns false, no user is built and nothing is sent.
            	if(Utils.isNetworkWithToast(this, true, false))
            	{
            		User newuser = new User();
            		newuser.username = username;
            		newuser.password = password;
            		newuser.dob = cal.getTime();
            		newuser.firstname = firstname;
            		newuser.surname = surname;
            		newuser.gender = gender;
            		newuser.mobile = mobileNumber;

            		// If the session has no country, it falls back to "ZA" and stores that value
            		// for later use.
            		if (TextUtils.isEmpty(SessionHandler.getInstance().getCountry())) {
            			SessionHandler.getInstance().setCountry("ZA");
            		}
            		newuser.country = SessionHandler.getInstance().getCountry();
            		
        			// Stays null in country mode; in local mode it carries the region id as text
        			// for RegisterBody.
        			String region=null;
            		if(!SessionHandler.getInstance().isGetCountry())
            		{
            			newuser.networkId = 0;
            			newuser.region = GlobalVariables.regionID[regionSpinner.getSelectedItemPosition()];
            			region=String.valueOf(newuser.region);
            		}
            		else
            		{
            			newuser.networkId = 0;
            			newuser.region = 0;
            		}

                    newuser.allAsigned();
            		// Stored before sending, because updateStoredPreferences reads the username
            		// back from the session user after success.
            		SessionHandler.getInstance().setCurrentUser(newuser);
                    // The request carries this result; if it is null, the branch below sends the
                    // plain PIN instead.
                    String encryppass=EncryptionHandler.encryptAESRequest(password);

                    // Shown before the request is queued, so it is on screen before any reply can
                    // arrive.
                    statusDialog = ProgressDialog.show(currentActivity, getString(R.string.please_wait_), getString(R.string.registering_), true);

                    // The RPC service is started before the event is queued. Event id 66 is the id
                    // onEventMainThread matches for the reply. The question number is sent
                    // one-based, so the first radio button goes as 1.
                    Rpc.startRPCService(ChatApplication.AppContext());
                    if(encryppass!=null)
            			EventQueue.send(new Event(66,new RegisterBody(username, encryppass,
            			mobileNumber, gender, cal.getTime(), firstname, surname, email,
            					index+1, securityanswer, this,region,currentifachoice)));
                    else
            			EventQueue.send(new Event(66,new RegisterBody(username, password,
            			mobileNumber, gender, cal.getTime(), firstname, surname, email, 
            					index+1, securityanswer, this,region,currentifachoice)));

              	}
            	
              }
           }
    	else if (view.getId() == R.id.select_DOB)
    	{
    		// The current static date is passed in arguments, so the picker opens on the last
    		// chosen date, or on the 1980 default.
    		DialogFragment newFragment = new DatePickerFragment();
    		Bundle args = new Bundle();
    		args.putIntArray("date", new int[]{year,month,day});
    		newFragment.setArguments(args);
    		newFragment.show(getSupportFragmentManager(), "datePicker");
    	}
    }
    
    
    /**
     * Called only after a successful registration; the progress dialog may already be dismissed by
     * the reply handler, so it is checked first.
     */
    private void showMainMenu()
    {
        if (statusDialog != null && statusDialog.isShowing())
            statusDialog.dismiss(); 

        // The receiver and the listeners are set before the main menu starts.
        ChatApplication.registBroadcastReceiver();
        SessionHandler.getInstance().resetListeners();
        Intent i = new Intent(currentActivity, MainMenuTabsPager.class);
        startActivity(i);

        // RESULT_OK tells the activity that opened this screen that registration finished, and
        // finish removes it from the back stack.
        setResult(RESULT_OK);

        finish();
    }
         
     @Override
 	protected void onActivityResult(int requestCode, int resultCode,
 			Intent data) {
 		// Only request code 0 is handled: RESULT_OK is passed on and the screen closes, result 2
 		// closes it as cancelled, and a plain cancel keeps the form open.
 		if (requestCode == 0) {
 			if (resultCode == RESULT_OK) {
 				setResult(RESULT_OK);
 				finish();
                Log.i("[RegisterScreen]", "finish()");
 			} else if (resultCode == RESULT_CANCELED) {// cancel button
            } else if( resultCode == 2 )
            {
                setResult(RESULT_CANCELED);
                finish();
            }
 		}
 	}

      /**
       * Picks the birth date; its month is zero-based as in Calendar and DatePickerDialog.
       */
      public static class DatePickerFragment extends SherlockDialogFragment implements DatePickerDialog.OnDateSetListener 
     {
    	
    	 @Override
    	 public Dialog onCreateDialog(Bundle savedInstanceState) {
    		 // start from the date passed in the arguments
    		 int[] dob = getArguments().getIntArray("date");
        	 // Expects the "date" argument set by submitButtonHandler as {year, month, day}.
        	 return new DatePickerDialog(getSherlockActivity(), this, dob[0], dob[1], dob[2]);
    	 }
        
        
    	 public void onDateSet(DatePicker view, int selectedYear, int monthOfYear,int dayOfMonth) {
        
    		 // The button shows a one-based month, while the stored month stays zero-based;
    		 // picking 5 March 1990 shows "5/3/1990" and stores month 2.
    		 String date_selected = String.valueOf(dayOfMonth)+"/"+String.valueOf(monthOfYear+1)+"/"+String.valueOf(selectedYear);
        	 ((Button)getSherlockActivity().findViewById(R.id.select_DOB)).setText(date_selected);
        	 RegisterScreen.year=selectedYear;
        	 RegisterScreen.month=monthOfYear;
        	 RegisterScreen.day=dayOfMonth;
         }
     }   

     /**
      * Collects the IFA number plus one ID number or one passport number. Only a Submit that
      * passes validation replaces the screen's currentifachoice.
      */
     public static class IFARegDialog extends SherlockDialogFragment {
    	    @Override
    	    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	        // The host activity is cast so the button handlers can reach the private spinner
    	        // and choice fields.
    	        final RegisterScreen screen = (RegisterScreen) getSherlockActivity();
    	        // Use the Builder class for convenient dialog construction
    	        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
    	        // Not cancelable, here and on the dialog itself below, so only Submit or Cancel
    	        // can close it and the spinner never drifts from the stored choice.
    	        builder.setCancelable(false);
    	        builder.setTitle(R.string.special_ifa_reg);
    	        // Get the layout inflater
    	        LayoutInflater inflater = getSherlockActivity().getLayoutInflater();

    	        // Inflate and set the layout for the dialog
    	        // Pass null as the parent view because its going in the dialog layout
    	        builder.setView(inflater.inflate(R.layout.dialogs_special_group_registrations_ifa, null));
    	         // Add action buttons
    	        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
    	                   // Left empty because the real handler is attached in onShow; a builder
    	                   // button listener would always close the dialog, even on invalid input.
    	                   public void onClick(DialogInterface dialog, int id) {
    	                       // override the click handler later on
    	                   }
    	               })
    	               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    	                   public void onClick(DialogInterface dialog, int id) {
    	                	   // Cancel puts the spinner back on the type already chosen, so the
    	                	   // spinner keeps matching currentifachoice. The selection listener
    	                	   // ignores this move, so no dialog opens again.
    	                	   screen.ifaorstaffspinner.setSelection(screen.currentifachoice.getCurrentype().getCode());
    	                	   dialog.cancel();
    	                   }
    	               });    	    
    	        // Kept final so the click handler can read fields from it and dismiss it.
    	        final AlertDialog dialog = builder.create();
                                
    	        dialog.setCancelable(false);
    	        dialog.setCanceledOnTouchOutside(false);
    	        // The positive button exists only once the dialog is shown, so its click listener
    	        // is replaced here; the dialog then stays open until dismiss is called.
    	        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    	            @Override
    	            public void onShow(DialogInterface dialogInterface) {
    	                Button b = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
    	                b.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	        	        	EditText ifanum=((EditText)dialog.findViewById(R.id.editText_ifanum));
    	        	        	EditText idnum=((EditText)dialog.findViewById(R.id.editText_idnum));
    	        	        	EditText passnum=((EditText)dialog.findViewById(R.id.editText_passportNumber));
    	        	        	String IFANUM=null;
    	        	        	String IDNUM=null;
    	        	        	String PASSNUM=null;
    	        	        	
    	        	        	boolean error=false;
    	        	        	
    	        	        	IFANUM=ifanum.getText().toString();
    	        	        	// One toast is created and its text set by whichever check fails,
    	        	        	// so a click shows one message at most.
    	        	        	Toast myToast = Toast.makeText(screen.getBaseContext(), "", Toast.LENGTH_LONG);
    	        	        	myToast.setGravity(Gravity.CENTER, myToast.getXOffset() / 2, myToast.getYOffset() / 2);
    	        	        	
    	        	        	// The IFA number must be exactly 8 characters after trimming; "
    	        	        	// 12345678 " passes and is stored as "12345678".
    	        	        	if(IFANUM!=null && IFANUM.trim().length()==8)
    	        	        	{
    	        		        	IFANUM=IFANUM.trim();
    	        	        		IDNUM=idnum.getText().toString();
    	        	        		PASSNUM=passnum.getText().toString();

    	        	        		
    	        	        		if(IDNUM==null)
    	        	        			IDNUM="";
    	        	        		else
    	        	        			IDNUM=IDNUM.trim();

    	        	        		if(PASSNUM==null)
    	        	        			PASSNUM="";
    	        	        		else
    	        	        			PASSNUM=PASSNUM.trim();

    	        	        		
    	        	    			// Exactly one of ID number and passport number must be given,
    	        	    			// so both filled or both empty give the same message.
    	        	    			if(IDNUM.length()>0 && PASSNUM.length()>0)
    	        	    			{
    	        	    				idnum.requestFocus();
    	        	    				
    	        	    				myToast.setText("Please enter either an ID number or Passport number");
    	        	    				myToast.show();
    	        	    				
    	        	    				error=true;
    	        	    			}
    	        	    			else 
    	        	    			{
    	        	    				if(IDNUM.length()==0 && PASSNUM.length()==0)
    	        	    				{
    	        	    					idnum.requestFocus();
    	        	    					
    	        	    					myToast.setText("Please enter either an ID number or Passport number");
    	        	    					myToast.show();
    	        	    					
    	        	    					error=true;
    	        	    				}
    	        	    			
    	        	    				else
    	        	        			if(IDNUM.length()>0)
    	        	        			{
    	        	        				// Non-digits are removed with Utils.removeNonDigits,
    	        	        				// and the result is written back into the field, so
    	        	        				// the user sees the value that Utils.checkValidID
    	        	        				// tests.
    	        	        				IDNUM=Utils.removeNonDigits(IDNUM, 13);
    	        	        				idnum.setText(IDNUM);
    	        	        				
    	        	        				if(!Utils.checkValidID(IDNUM))
    	        	        				{
    	        	        					idnum.requestFocus();

    	        	        					myToast.setText("ID Number not valid");
    	        	        					myToast.show();
    	        	        					
    	        	        					error=true;
    	        	        				}
    	        	        			}
    	        	        			else
    	        	        			{
    	        	        				// Any non-empty passport number is accepted without
    	        	        				// further checks; the empty case cannot be reached
    	        	        				// here because of the checks above.
    	        	        				if(PASSNUM.length()>0)
    	        	        				{
    	        	        				}
    	        	        				else
    	        	        				{
    	        	        					passnum.requestFocus();

    	        	        					myToast.setText("Passport Number not valid");
    	        	        					myToast.show();
    	        	        					
    	        	        					error=true;
    	        	        				}
    	        	        			}
    	        	        	}
    	        	        	}
    	        	        	else
    	        	        	{
    	        	        		// not valid
    	        				ifanum.requestFocus();
    	        				
    	        				myToast.setText("Please enter a valid IFA number");
    	        				myToast.show();
    	        				error=true;
    	        	        	}
    	        				
    	        				if(!error)
    	        				{
    	        					// The new details replace the screen's choice only here, so a
    	        					// failed Submit keeps the previous choice.
    	        					IfaOrStaffRegistionDetails updatedeets=new IfaOrStaffRegistionDetails(IfaOrStaffRegistionDetails.TypeReg.IFA);
    	        					updatedeets.setIFANumber(IFANUM);
    	        					// Only one identity field is set, the ID number when present
    	        					// and otherwise the passport number.
    	        					if(IDNUM==null || IDNUM.length()<=0)
    	        						updatedeets.setPassportNumber(PASSNUM);
    	        					else
    	        						updatedeets.setIdNumber(IDNUM);
    	        					screen.currentifachoice=updatedeets;
    	                    		dialog.dismiss();
    	        				}
    	                    }
    	                });
    	            }
    	        });    	        
    	        return dialog;
    	    }
    	}

     /**
      * Same flow as IFARegDialog without the IFA number: one ID number or one passport number is
      * checked, and a valid Submit stores a STAFF choice.
      */
     public static class StaffRegDialog extends SherlockDialogFragment {
 	    @Override
 	    public Dialog onCreateDialog(Bundle savedInstanceState) {
 	        final RegisterScreen screen = (RegisterScreen) getSherlockActivity();
 	        // Use the Builder class for convenient dialog construction
 	        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
 	        builder.setCancelable(false);
 	        builder.setTitle(R.string.special_staff_reg);
 	        // Get the layout inflater
 	        LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
 	        // Inflate and set the layout for the dialog
 	        // Pass null as the parent view because its going in the dialog layout
 	        builder.setView(inflater.inflate(R.layout.dialogs_special_group_registrations_staff, null));
 	         // Add action buttons
 	        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
 	                   public void onClick(DialogInterface dialog, int id) {
 	                       // override the click handler later on
 	                   }
 	               })
 	               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
 	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Moves the spinner back to the stored type, as in IFARegDialog, and
	                	   // the selection listener skips that position.
	                	   screen.ifaorstaffspinner.setSelection(screen.currentifachoice.getCurrentype().getCode());
 	                	   dialog.cancel();
 	                   }
 	               });    	    
 	        final AlertDialog dialog = builder.create();
                           
 	        dialog.setCancelable(false);
 	        dialog.setCanceledOnTouchOutside(false);
 	        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
 	            @Override
 	            public void onShow(DialogInterface dialogInterface) {
 	                Button b = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
 	                b.setOnClickListener(new View.OnClickListener() {
 	                    @Override
 	                    public void onClick(View v) {
 	        	        	EditText idnum=((EditText)dialog.findViewById(R.id.editText_idnum));
 	        	        	EditText passnum=((EditText)dialog.findViewById(R.id.editText_passportNumber));
 	        	        	String IDNUM=null;
 	        	        	String PASSNUM=null;
 	        	        	
 	        	        	boolean error=false;
 	        	        	
 	        	        	// One reusable centred toast, so one click shows at most one message.
 	        	        	Toast myToast = Toast.makeText(screen.getBaseContext(), "", Toast.LENGTH_LONG);
     	        	        	myToast.setGravity(Gravity.CENTER, myToast.getXOffset() / 2, myToast.getYOffset() / 2);
 	        				
     	        	        		IDNUM=idnum.getText().toString();
    	        	        		PASSNUM=passnum.getText().toString();

    	        	        		
    	        	        		if(IDNUM==null)
    	        	        			IDNUM="";//valid null
    	        	        		else
    	        	        			IDNUM=IDNUM.trim();

    	        	        		if(PASSNUM==null)
    	        	        			PASSNUM="";//valid null
    	        	        		else
    	        	        			PASSNUM=PASSNUM.trim();

    	        	        		
    	        	    			// Exactly one identity field must be filled; both filled or
    	        	    			// both empty fail with one message.
    	        	    			if(IDNUM.length()>0 && PASSNUM.length()>0)
    	        	    			{
    	        	    				idnum.requestFocus();
    	        	    				
    	        	    				myToast.setText("Please enter either an ID number or Passport number");
    	        	    				myToast.show();
    	        	    				
    	        	    				error=true;
    	        	    			}
    	        	    			else 
    	        	    			{
    	        	    				if(IDNUM.length()==0 && PASSNUM.length()==0)
    	        	    				{
    	        	    					idnum.requestFocus();
    	        	    					
    	        	    					myToast.setText("Please enter either an ID number or Passport number");
    	        	    					myToast.show();
    	        	    					
    	        	    					error=true;
    	        	    				}
    	        	    			
    	        	    				else
    	        	        			if(IDNUM.length()>0)	// field had data inside.
    	        	        			{
    	        	        				// The digits-only value is written back before
    	        	        				// Utils.checkValidID, so what the user sees is what
    	        	        				// was tested.
    	        	        				IDNUM=Utils.removeNonDigits(IDNUM, 13);
    	        	        				idnum.setText(IDNUM);
    	        	        				if(!Utils.checkValidID(IDNUM))
    	        	        				{
    	        	        					idnum.requestFocus();

    	        	        					myToast.setText("ID number not valid");
    	        	        					myToast.show();
    	        	        					
    	        	        					error=true;
    	        	        				}
    	        	        			}
    	        	        			else
    	        	        				if(PASSNUM.length()>0)
    	        	        				{
    	        	        				}
    	        	        				else
    	        	        				{
    	        	        					passnum.requestFocus();

    	        	        					myToast.setText("Passport number not valid");
    	        	        					myToast.show();
    	        	        					
    	        	        					error=true;
    	        	        				}
    	        	    			}
 	        				
 	        				// Only a clean pass stores the details and closes the dialog;
 	        				// otherwise it stays open with focus on the failing field.
 	        				if(!error)
 	        				{
 	        					IfaOrStaffRegistionDetails updatedeets=new IfaOrStaffRegistionDetails(IfaOrStaffRegistionDetails.TypeReg.STAFF);
 	        					if(IDNUM==null || IDNUM.length()<=0)
 	        						updatedeets.setPassportNumber(PASSNUM);
 	        					else
 	        						updatedeets.setIdNumber(IDNUM);
 	        					screen.currentifachoice=updatedeets;
 	                    		dialog.dismiss();
 	        				}
 	                    }
 	                });
 	            }
 	        });    	        
 	        return dialog;
 	    }
 	}     

  	/**
  	 * EventBus calls this on the main thread for every PushEvent while the screen is registered
  	 * between onResume and onPause.
  	 */
  	public void onEventMainThread(PushEvent response) 
	{
        // Only the reply to the register event, id 66, is handled; other pushes are ignored.
        if(response.getId() == 66)
        {
            // Dismissed first on both outcomes, so the error dialog is not hidden behind it.
            if (statusDialog != null)
                statusDialog.dismiss();

            if(response.isSuccess())
            {
                // On success, the location is updated and the data sent before messages are set up
                // and the main menu opens.
                PassiveDataCollector passiveCollector = new PassiveDataCollector(this);
                passiveCollector.updateLocation();
                passiveCollector.sendDataToServer();
                
            	// registration succeeded. Go to main menu.
            	Message.initMessages(false);
            	// Runs before showMainMenu finishes the activity, and reads the user that submit
            	// stored in the session.
            	updateStoredPreferences();
            	showMainMenu();
            }
            else
            {
                    // On failure the connection is dropped and the screen stays open, so the user
                    // can fix the form and submit again, which restarts the RPC service.
                    Rpc.disconnect();

				// The server's error text is shown when there is one, otherwise the string
				// failed_to_register_user_.
				String message = ((Response) response.getObj()).getErrorMessage();
				if (message == null) {
					message = getString(R.string.failed_to_register_user_);
				}

				showMessage("Error", message);
            }
        }
	}
     
     /**
      * Saves the new username for the next sign-in and turns off password remembering and
      * auto-login, with an empty stored password.
      */
     private void updateStoredPreferences() {
    	// Remember the user's username in the preferences; the password is not stored.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChatApplication.AppContext());
    	SharedPreferences.Editor savedPrefs = settings.edit();
    	savedPrefs.putBoolean("remember_username1", true);
    	savedPrefs.putBoolean("remember_password1", false);
        savedPrefs.putBoolean(ChatApplication.AppContext().getString(R.string.autologin_value), false);
    	savedPrefs.putString("remember_name1", SessionHandler.getInstance().getCurrentUser().username);
    	savedPrefs.putString("remember_current_password1", "");
    	// commit writes the values synchronously before the main menu is opened.
    	savedPrefs.commit();
     }
     
     /**
      * Shows a cancelable dialog with one OK button that closes it, using the static
      * currentActivity as context.
      */
     public void showMessage(String title, final String message) {
    	 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
    	 dialogBuilder.setTitle(title);
    	 dialogBuilder.setMessage(message);
    	 dialogBuilder.setCancelable(true);

    	 dialogBuilder.setPositiveButton(getString(android.R.string.ok),	new DialogInterface.OnClickListener() {
    		 @Override
    		 public void onClick(DialogInterface dialog, int which) {
    			 dialog.cancel();
    		 }
    	 });

    	 AlertDialog alertDialog = dialogBuilder.create();

    	 alertDialog.show();
     }

     /**
      * Saves the IFA/staff choice so onCreate can restore it to match the spinner the system
      * restores.
      */
     @Override
     protected void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         outState.putSerializable("ifachoice", currentifachoice);
     }

     /**
      * Unregistered on pause, so a reply that arrives while the screen is in the background does
      * not reach this handler.
      */
     @Override
     protected void onPause() {
         ChatApplication.activityPaused();

         EventBus.getDefault().unregister(this);
         super.onPause();
     }

     /**
      * Registered after super.onResume, so replies are received only while the screen is in the
      * foreground.
      */
     @Override
     protected void onResume() {
         super.onResume();
         ChatApplication.activityResumed(this, false, true);
         
         EventBus.getDefault().register(this);
     }


     //Register error-codes to provide user meaningful messages.
     public enum RegistrationStatus { 
    	 /**
    	  * Each constant can carry a message set at run time.
    	  */
    	 REGISTER_SUCCESS, REGISTER_FAILURE, REGISTER_ALTERNATIVE, RESULT_LOGIN_FROM_REGISTER;
    	 
    	 /**
    	  * Enum constants are single shared instances, so setMessage changes the text for every
    	  * user of that constant until it is set again.
    	  */
    	 private String message;
    	 
    	 public void setMessage(String statusMessage) {
    		 message = statusMessage;
    	 }
    	 public String message() {
    		 return message;
    	 }
     }     
}
