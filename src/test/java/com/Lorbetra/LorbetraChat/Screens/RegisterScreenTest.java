/*
 * Drives RegisterScreen under Robolectric against a local ChatServer on port 5050, the port Rpc
 * falls back to when no server_address is set. Each test opens the screen, fills or edits the
 * form, and checks toasts, dialogs and views, and what the server stored in its users map under
 * the username. Replies come back on the RPC thread through the EventBus, so tests that submit
 * poll the main looper until the progress dialog closes. Each test starts with a cleared default
 * bus and a fresh server; afterwards Rpc is disconnected and the server closed.
 */
package com.Lorbetra.LorbetraChat.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.Lorbetra.LorbetraChat.DataTypes.SessionHandler;
import com.Lorbetra.LorbetraChat.Screens.TabScreens.MainMenuTabsPager;
import com.Lorbetra.baseapp.R;
import com.Lorbetra.baseapp.Utils;
import com.Single.Comms.Encryption.EncryptionHandler;
import com.Single.Connection.Rpc;

import chatserver.ChatServer;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest
{
    private ChatServer server;

    @Before
    public void startServer() throws Exception
    {
        // Robolectric drops the main looper's messages between tests, with any reply the EventBus
        // had queued for delivery, after which that bus never delivers again: each test takes a new one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // The field is private static; nulling it makes the next EventBus.getDefault build a new
        // bus.
        bus.setAccessible(true);
        bus.set(null, null);
        server = new ChatServer(5050);
        server.start();
    }

    @After
    public void stopServer() throws Exception
    {
        // Disconnect runs first. It nulls the service thread and the socket, so the next test's
        // startRPCService starts a new thread and connection instead of returning early.
        Rpc.disconnect();
        server.close();
    }

    private SharedPreferences.Editor settings()
    {
        // Callers must commit; these settings are read when the screen is opened.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private RegisterScreen open()
    {
        // setup takes the activity through create, start and resume, and idle then runs whatever
        // that posted.
        RegisterScreen activity = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        idle();
        return activity;
    }

    private static void idle()
    {
        // Runs the messages queued on the main looper now, such as dialog shows and EventBus
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fillValidForm(RegisterScreen activity, String username)
    {
        type(activity, R.id.name_box, username);
        type(activity, R.id.first_name_box, "Ann");
        type(activity, R.id.surname_box, "Smith");
        type(activity, R.id.email_box, "ann@example.com");
        // validatePhoneNumber keeps the 11 digits 27821234567: the text matches its pattern, and
        // 11 lies in 10 to 15.
        type(activity, R.id.phone_box, "+27 82 123 4567");
        // Five digits, the default pin_length that SessionHandler returns.
        type(activity, R.id.password_box_main, "12345");
        type(activity, R.id.password_box_second, "12345");
        ((Spinner) activity.findViewById(R.id.region_spinner)).setSelection(3);
        ((RadioButton) ((RadioGroup) activity.findViewById(R.id.security_radioGroup)).getChildAt(1)).setChecked(true);
        // The radio button at index 1 is expected to be sent as question 2.
        type(activity, R.id.security_answer, "Rex");
        ((CheckBox) activity.findViewById(R.id.checkBox_accept_terms)).setChecked(true);
    }

    /** Clicks submit and waits for the server's reply to be handled. */
    private static void submitAndWait(RegisterScreen activity) throws InterruptedException
    {
        activity.findViewById(R.id.submit_button).performClick();
        // Taken right after the click, so it is the dialog that submit just opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Up to 200 rounds of 50 ms, about ten seconds. Sleeping gives the RPC thread time to get
        // the reply, and idling delivers it; the assertion fails if the dialog is still open.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    /** Fills the form validly, submits it and returns what the server registered. */
    private JSONObject register(RegisterScreen activity, String username) throws InterruptedException
    {
        fillValidForm(activity, username);
        submitAndWait(activity);
        // Null when the server stored nothing, for example when it could not be reached.
        return server.users.get(username);
    }

    private static Dialog chooseIfaOrStaff(RegisterScreen activity, int position)
    {
        ((Spinner) activity.findViewById(R.id.ifaorstaff_spinner)).setSelection(position);
        // Selection posts its callback, so the dialog exists only after the looper runs.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void clickSubmit(Dialog dialog)
    {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String latestMessage()
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void localFormOpensWithRegionsAndDeviceNumber()
    {
        // With email registration off, the email box is expected to be gone.
        settings().putBoolean("email_registration", false).commit();
        // Without these permissions, getDeviceMSISDN takes its SecurityException branch and the
        // phone box stays empty.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("0821234567");
        RegisterScreen activity = open();

        // Position 3 pairs with regionID 3, which the valid form sends as "3".
        assertEquals("Gauteng", ((Spinner) activity.findViewById(R.id.region_spinner)).getItemAtPosition(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ifaorstafflayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email_box).getVisibility());
        assertEquals("0821234567", ((EditText) activity.findViewById(R.id.phone_box)).getText().toString());
        // The PIN field takes digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) activity.findViewById(R.id.password_box_main)).getInputType());
        TextView link = (TextView) activity.findViewById(R.id.terms_and_conditions_link);
        assertEquals(1, link.getUrls().length);
    }

    @Test
    public void countryFormPreselectsTheSessionsCountry()
    {
        settings().putBoolean("get_country", true).commit();
        // The spinner is expected to show the English name of the session's ISO code.
        SessionHandler.getInstance().setCountry("ZA");
        RegisterScreen activity = open();

        assertEquals("South Africa", ((Spinner) activity.findViewById(R.id.country_spinner)).getSelectedItem());
    }

    @Test
    public void submitWithMistakesListsThemAndFocusesTheFirst()
    {
        RegisterScreen activity = open();
        // The space makes the username invalid. Clearing the surname and changing the confirm PIN
        // add two more mistakes, listed in form order with focus on the first.
        fillValidForm(activity, "ann smith");
        type(activity, R.id.surname_box, "");
        type(activity, R.id.password_box_second, "54321");
        activity.findViewById(R.id.submit_button).performClick();

        assertEquals(activity.getString(R.string.please_enter_a_surname_)
                + activity.getString(R.string.please_enter_a_username_with_no_spaces_in_it_)
                + activity.getString(R.string.password_and_confirmed_pin_do_not_match_), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.surname_box).isFocused());
        // An empty map shows the submit stopped before any request.
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void dateOfBirthPickerShowsKeepsAndSendsTheChosenDate() throws Exception
    {
        RegisterScreen activity = open();
        Button dob = (Button) activity.findViewById(R.id.select_DOB);
        dob.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Before any choice, the picker opens on 1980.
        assertEquals(1980, picker.getDatePicker().getYear());

        // Months count from 0, so this is 5 January 1990, shown day first as 5/1/1990.
        picker.updateDate(1990, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5/1/1990", dob.getText().toString());

        dob.performClick();
        idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        assertEquals(5, picker.getDatePicker().getDayOfMonth());

        // Dismissed so that the latest dialog after submit is the progress dialog.
        picker.dismiss();
        Calendar sent = Calendar.getInstance();
        // dob comes back as epoch milliseconds and is read in the local time zone.
        sent.setTimeInMillis(register(activity, "ann").getLong("dob"));
        assertEquals(5, sent.get(Calendar.DAY_OF_MONTH));
        assertEquals(1990, sent.get(Calendar.YEAR));
    }

    @Test
    public void ifaDialogKeepsBadInputAndSendsTheChoice() throws Exception
    {
        RegisterScreen activity = open();
        Spinner choice = (Spinner) activity.findViewById(R.id.ifaorstaff_spinner);
        Dialog dialog = chooseIfaOrStaff(activity, 1);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling puts the choice back on position 0, none.
        assertEquals(0, choice.getSelectedItemPosition());

        dialog = chooseIfaOrStaff(activity, 1);
        ((EditText) dialog.findViewById(R.id.editText_ifanum)).setText(" 1234567 ");
        clickSubmit(dialog);
        // Seven digits padded with spaces are refused; the eight digits below pass.
        assertEquals("Please enter a valid IFA number", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText_ifanum)).setText("12345678");
        ((EditText) dialog.findViewById(R.id.editText_idnum)).setText("800101 5009 087");
        // The spaced ID is expected to be stored as its 13 digits.
        clickSubmit(dialog);
        assertFalse(dialog.isShowing());
        // Cancelling staff puts the spinner back on IFA without opening the IFA dialog again.
        dialog = chooseIfaOrStaff(activity, 2);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, choice.getSelectedItemPosition());
        // The latest dialog is still the staff one, so no new dialog was opened.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        JSONObject registered = register(activity, "ifauser");
        assertEquals(1, registered.getInt("type"));
        assertEquals("12345678", registered.getString("ifa_number"));
        assertEquals("8001015009087", registered.getString("id_number"));
    }

    @Test
    public void staffDialogKeepsBadInputAndSendsTheChoice() throws Exception
    {
        // Built by hand to keep the controller for recreate.
        ActivityController<RegisterScreen> controller = Robolectric.buildActivity(RegisterScreen.class).setup();
        chooseIfaOrStaff(controller.get(), 2);
        // The open dialog is brought back when the activity is recreated, as on a rotation.
        RegisterScreen activity = controller.recreate().get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_idnum)).setText("8001015009088");
        clickSubmit(dialog);
        // Only the last digit differs from the valid 8001015009087, so the digit sum is 41, not a
        // multiple of 10.
        assertEquals("ID number not valid", ShadowToast.getTextOfLatestToast());
        // Bad input keeps the dialog open for correction.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editText_idnum)).setText("");
        ((EditText) dialog.findViewById(R.id.editText_passportNumber)).setText("A1234567");
        clickSubmit(dialog);
        // An empty ID is accepted when a passport number is given.
        assertFalse(dialog.isShowing());
        // The choice outlives a second recreation, as the spinner showing it does.
        activity = controller.recreate().get();

        JSONObject registered = register(activity, "staffuser");
        assertEquals(2, registered.getInt("type"));
        assertEquals("A1234567", registered.getString("passport_number"));
    }

    @Test
    public void validFormRegistersAndOpensTheMainMenu() throws Exception
    {
        RegisterScreen activity = open();
        ((RadioButton) activity.findViewById(R.id.radio_male)).setChecked(true);
        JSONObject registered = register(activity, "ann");
        // The password is expected in the encrypted form EncryptionHandler gives the same PIN.
        assertEquals(EncryptionHandler.encryptAESRequest("12345"), registered.getString("password"));
        assertEquals("27821234567", registered.getString("mobile"));
        assertEquals("ann@example.com", registered.getString("email"));
        assertEquals("3", registered.getString("region"));
        assertEquals(2, registered.getInt("question"));
        // The male button checked above is expected as gender 1.
        assertEquals(1, registered.getInt("gender"));
        // With no IFA or staff choice, type 0 is still expected.
        assertEquals(0, registered.getInt("type"));
        assertEquals(MainMenuTabsPager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The username is expected under remember_name1 in the default preferences.
        assertEquals("ann", PreferenceManager.getDefaultSharedPreferences(activity).getString("remember_name1", null));
    }

    @Test
    public void refusedUsernameShowsTheServersMessage() throws Exception
    {
        // A user already under this name; the test expects the server's refusal text in a dialog.
        server.users.put("taken", new JSONObject());
        RegisterScreen activity = open();
        register(activity, "taken");

        assertEquals("The username taken is already registered", latestMessage());
        // A refusal leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerIsReportedAndTheNextSubmitConnectsAgain() throws Exception
    {
        // With nothing listening, Rpc's connect throws. Its catch returns a failed PushEvent whose
        // message starts with the address.
        server.close();
        RegisterScreen activity = open();
        register(activity, "ann");
        assertTrue(latestMessage().startsWith("Cannot reach the server at localhost:5050"));

        // After that failure Rpc's socket is still null, so the next request opens a new
        // connection on this port.
        server = new ChatServer(5050);
        server.start();
        submitAndWait(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void childResultWithRequestCodeZero()
    {
        RegisterScreen activity = open();
        // Code 1 is expected to be ignored, and code 0 with RESULT_CANCELED to leave the screen
        // open.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // Result code 2 on request code 0 is expected to finish the screen with RESULT_CANCELED;
        // RESULT_OK then replaces that result.
        activity.onActivityResult(0, 2, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void southAfricanIdNumbers()
    {
        // Reversed, the digits 7,8,0,9,0,0,5,1,0,1,0,0,8 put 8,9,1,1 in the doubled places, giving
        // 7,9,2,2. Those and the others sum to 20+20=40, a multiple of 10.
        assertTrue(Utils.checkValidID("8001015009087"));
        assertFalse(Utils.checkValidID("8001015009088"));
        // There is no 30 February, so the non-lenient parse rejects it before the checksum.
        assertFalse(Utils.checkValidID("8002305009084"));
        // Twelve digits fail the 13-digit pattern.
        assertFalse(Utils.checkValidID("800101500908"));
    }

    @Test
    public void phoneNumbers()
    {
        assertEquals("0821234567", Utils.validatePhoneNumber("082 123-4567"));
        assertEquals("27821234567", Utils.validatePhoneNumber("+27 (82) 123 4567"));
        // Nine digits, one short of the minimum ten.
        assertEquals("", Utils.validatePhoneNumber("082123456"));
        // removeNonDigits stops at 16 digits, and 16 is over the limit of 15.
        assertEquals("", Utils.validatePhoneNumber("0821234567890123"));
        // The x fails the allowed-character pattern.
        assertEquals("", Utils.validatePhoneNumber("082 123 4567 x"));
        // A + is allowed only at the start.
        assertEquals("", Utils.validatePhoneNumber("082+1234567"));
    }
}
