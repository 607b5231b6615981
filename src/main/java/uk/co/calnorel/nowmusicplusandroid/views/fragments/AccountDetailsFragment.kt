/*
 * Lets the signed-in user view and edit their name, email, phone, birthday and gender, and change
 * their password, all on one screen. setTexts fills the fields from NetworkManager's current user,
 * and onClick validates them locally. Requests go through a NetworkManager instance that reports
 * back to this fragment's onSuccess and onFailed, which switch to the UI thread before touching
 * views. The chosen gender index is kept in the "MyPref" shared preferences, and the new password
 * is held in changedPassword until the server answers. init must run from onViewCreated before any
 * listener or dialog uses pref or the synthetic views.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import com.crashlytics.android.Crashlytics
import kotlinx.android.synthetic.main.fragment_account_details.*
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat
import app.analytics.AnalyticsTracker
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager
import app.analytics.transport.ApiResponse
import app.analytics.transport.ErrorCode
import uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback
import uk.co.calnorel.nowmusicplusandroid.network.ResponseType
import app.prefs.UserPreferences
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.ToastDialog
import uk.co.calnorel.nowmusicplusandroid.utils.DatePickerFragment
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment
import uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation.OnBackPressListener

/**
 * Serves as its own click, focus, date-set, network and back-press listener, so each callback
 * decides what to do from the view id or the request type it receives.
 */
class AccountDetailsFragment: BaseFragment(), View.OnClickListener, OnNetworkCallback,
    DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener, OnBackPressListener  {

    /**
     * Companion object to create the AccountDetailsFragment
     */
    companion object {

        /**
         * Method for creating new instance of the AccountDetailsFragment
         * Interacts with create private method
         */
        @JvmStatic
        fun newInstance(): AccountDetailsFragment = create()

        /**
         * private method for creating the AccountDetailsFragment class
         */
        private fun create(): AccountDetailsFragment {

            return AccountDetailsFragment()

        }
    }

    /**
     * Method to calculate the Age of the user
     * @param birthDate calculates the age the user via his birthday
     * @return age
     */

    /**
     * @param pref preferences holding the selected gender
     * @param editor editor for saving the preferences
     * @param selectedIndex index of the selected gender option
     */
    private lateinit var pref: SharedPreferences
    /**
     * The editor is fetched again from pref on every gender change rather than kept open.
     */
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Index into R.array.choose_gender; it is loaded from the "Gender" preference in init and also
     * pre-checks the entry in the gender dialog.
     */
    private var selectedIndex = 0
    /**
     * Parses a dd/MM/yyyy string with Joda-Time and divides the whole days from then until now
     * (UTC) by 365, dropping the remainder; 4745 days gives 13 and 4744 gives 12. Returns -1 for
     * null or empty input, and onClick's 13-or-older checks treat that as too young.
     */
    private fun calculateAge(birthDate: String?): Int {

        var age = -1
        if (birthDate != null && !birthDate.isEmpty()) {
            try {
                // Text that does not fit the pattern makes parse throw IllegalArgumentException,
                // which is logged to Crashlytics and leaves age at -1.
                val birthDateObj = DateTime.parse(birthDate, DateTimeFormat.forPattern("dd/MM/yyyy"))
                val today = DateTime(System.currentTimeMillis(), DateTimeZone.UTC)
                age = Days.daysBetween(birthDateObj, today).days.toString().toInt() / 365

            } catch (e: IllegalArgumentException) {
                Crashlytics.logException(e)
            }

        }
        return age
    }

    /**
     * Birthday as returned by Utils.convertDateFormat for display; null makes the birthday text
     * show "-".
     */
    private var getBirthdate: String? = null
    // the new password, stored with the email once the server has changed it
    private var changedPassword = ""

    /**
     * Hides the error message of the focused field and swaps its icon while it has focus
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {

        // Every branch hides that field's error message whenever focus is gained or lost. Each
        // shows the discard icon while the field is focused and the edit icon otherwise; the icon
        // click listeners in setListeners follow the same focus state to choose between clearing
        // and dismissing. Analytics "Tap" events fire on both gain and loss for the fields that
        // track them.
        when (view.id) {

            R.id.accountDetailsUserNameEditText -> {
                AnalyticsTracker.getInstance().trackUiInteraction("field_name", "My Details", "Tap")
                accountDetailsUserNameErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        ic_edit_name.setImageResource(R.drawable.ic_discard)
                    } else {
                        ic_edit_name.setImageResource(R.drawable.ic_edit)
                    }

            }

            R.id.accountDetailsEmailEditText -> {
                AnalyticsTracker.getInstance().trackUiInteraction("field_email", "My Details", "Tap")
                accountDetailsEmailErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsEmailIconLayout.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsEmailIconLayout.setImageResource(R.drawable.ic_edit)
                    }
            }

            R.id.accountDetailsPhoneEditText -> {
                AnalyticsTracker.getInstance().trackUiInteraction("field_phone_number", "My Details", "Tap")
                accountDetailsPhoneErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsPhoneIconLayout.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsPhoneIconLayout.setImageResource(R.drawable.ic_edit)
                    }
            }

            // The birthday and gender containers are not text fields; no analytics event is sent
            // for them here.
            R.id.accountDetailsBirthdayContainer -> {
                accountDetailsBirthdayErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsBirthdayIconLayout.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsBirthdayIconLayout.setImageResource(R.drawable.ic_edit)
                    }
            }

            R.id.accountDetailsGenderContainer -> {
                accountDetailsGenderErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsGenderIconLayout.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsGenderIconLayout.setImageResource(R.drawable.ic_edit)
                    }
            }

            R.id.accountDetailsOldPasswordEditText -> {
                accountDetailsOldPasswordErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsOldPasswordIconLayout.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsOldPasswordIconLayout.setImageResource(R.drawable.ic_edit)
                    }
            }

            R.id.accountDetailsChangePasswordEditText -> {
                AnalyticsTracker.getInstance().trackUiInteraction("field_new_password", "My Details", "Tap")
                accountDetailsNewPasswordErrorMessage.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsChangePasswordIconLayout.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsChangePasswordIconLayout.setImageResource(R.drawable.ic_edit)
                    }
            }

            R.id.accountDetailsConfirmPasswordEditText -> {
                AnalyticsTracker.getInstance().trackUiInteraction("field_confirm_new_password", "My Details", "Tap")
                accountDetailsConfirmPasswordErrorText.visibility = View.INVISIBLE
                    if (hasFocus) {
                        accountDetailsConfirmPasswordIcon.setImageResource(R.drawable.ic_discard)
                    } else {
                        accountDetailsConfirmPasswordIcon.setImageResource(R.drawable.ic_edit)
                    }
            }

            else -> {
            }
        }
    }

    /**
     * Method to hide keyboard
     */
    private fun hideSoftKeyboard(activity: Activity) {
        // Nothing is hidden when no view holds focus, because the window token comes from the
        // focused view.
        val inputMethodManager = activity
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (getActivity()!!.currentFocus != null)
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

    /**
     * Sets up touch listeners that hide the keyboard when a non-text view is touched
     * @param view the root of the views the listeners are attached to.
     */
    private fun setupUI(view: View) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Each non-EditText view gets a listener that hides the keyboard. Returning false
            // leaves the touch unconsumed, so clicks and scrolling still work. Setting it replaces
            // any touch listener already on that view.
            view.setOnTouchListener(object : View.OnTouchListener {

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    hideSoftKeyboard(activity)
                    return false
                }
            })
        }

        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {

            // Recurses into every child, so nested layouts anywhere under the container are
            // covered too.
            for (i in 0 until view.childCount) {

                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    /**
     * Formats birthday to correct format
     * @param birthday the birthday of the user
     */
    private fun formatBirthday(birthday: String): String {
        // Reorders a dd/MM/yyyy string into yyyy-MM-dd by taking the last four characters,
        // characters 3 to 4 and the first two, so onClick can compare it with the server birthday.
        // Input too short for these slices, such as "" or "-", yields "", which onClick treats as
        // an unchanged birthday. Only the length is checked, so any string of five or more
        // characters is sliced this way.
        var birthday = birthday
        try {
            birthday = birthday.substring(birthday.length - 4) + "-" + birthday.substring(3, 5) + "-" + birthday.substring(0, 2)
        } catch (e: StringIndexOutOfBoundsException) {
            birthday = ""
        }

        return birthday
    }

    /**
     * Method to format gender of the user
     * @param gender the gender of the user
     */
    private fun formatGender(gender: String): String {
            return when (gender) {
                "M", "Male" -> "Male"
                "F", "Female" -> "Female"
                else -> "I'd rather not say"
            }
    }

    /**
     * Method to set gender for the user
     * @param i of the gender
     */
    private fun redrawMaintenance(i: Int) {
        // Records the chosen index and saves it under "Gender" with commit, which writes
        // synchronously, then shows the matching entry of R.array.choose_gender. pref must already
        // be set by init, and i must be a valid index into that array.
        selectedIndex = i
        editor = pref.edit()
        editor.putInt("Gender", selectedIndex)
        editor.commit()

        // This is the same array the dialog lists, so an index picked in the dialog shows the text
        // the user chose.
        val gender_options = context!!.resources.getStringArray(R.array.choose_gender)
        accountDetailsGenderText.text = gender_options[selectedIndex]
    }

    /**
     * Method to validate password
     * @param password the password does it match the criteria (8 or more characters)
     */
    private fun isPassword(password: String?): Int {
        // Returns 0 for eight or more characters, 1 for an empty string and 2 for one to seven
        // characters; onClick maps these codes to error messages. Callers here pass EditText text.
        var valid = 2
        if (password != null && password.length >= 8) {
            valid = 0
        } else if (password!!.isEmpty()) {
            valid = 1
        }
        return valid
    }

    /**
     * Method to validate phone number
     * @param phone the phonenumber is it valid
     */
    private fun isPhoneNumber(phone: String): Int {
        // Uses the same 0/1/2 codes as isPassword. The pattern accepts a leading 0, 44 or +44
        // followed by nine or ten digits, each optionally followed by one whitespace character.
        // For example, a 0 followed by ten digits matches, while a 0 followed by eight digits does
        // not. An empty string fails the pattern and returns 1.
        var valid = 2
        val pattern = Pattern.compile("^(?:0|\\+?44)(?:\\d\\s?){9,10}$")
        val matcher = pattern.matcher(phone)
        if (matcher.matches()) {
            valid = 0
        } else if (phone.isEmpty()) {
            valid = 1
        }
        return valid
    }

    /**
     * Method to validate email
     * @param email the email is it a valid
     */
    private fun isEmail(email: String?): Int {
        // Uses the same 0/1/2 codes. A result of 0 needs at least five characters and a match of
        // the case-insensitive pattern: word characters, dots, plus or hyphen before the @, then
        // one or more dot-ended labels and a final label of two or more letters. Empty input fails
        // the match and returns 1.
        var valid = 2
        // The final label needs at least 2 letters, and a plus sign may come before the @.
        val pattern = Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        if (email != null && email.length >= 5 && matcher.matches()) {
            valid = 0
        } else if (email!!.isEmpty()) {
            valid = 1
        }
        return valid
    }

    /**
     * Narrows the details layout with side margins on tablets
     */
    private fun centerLayout(){
        // Called only on tablets when the password section is hidden, and the cast expects the
        // layout's parent to be a LinearLayout. Weight 2 plus margins from Utils.pxToDp(100f) on
        // both sides narrows the block, and requestLayout applies the changed params.
        val layout: LinearLayout? = tabletAccountDetailsLayout
        val params: LinearLayout.LayoutParams = layout?.layoutParams as LinearLayout.LayoutParams
        params.weight = 2f
        params.marginStart = Utils.pxToDp(100f, activity).toInt()
        params.marginEnd = Utils.pxToDp(100f, activity).toInt()
        tabletAccountDetailsLayout?.requestLayout()
    }

    /**
     * Method dialogue for showing gender
     */
    private fun dialogSelectOption() {
        // Stops the dialog from being built once the fragment is detached and activity is no
        // longer available.
        if (!isAdded) {
            return
        }
        // Wraps the activity in the date picker style so this dialog matches the picker's look.
        val builder = AlertDialog.Builder(ContextThemeWrapper(getActivity(), R.style.MyDatePickerStyle))
        builder.setTitle(null)

        val gender_options = activity.resources.getStringArray(R.array.choose_gender)

        // The list opens with the stored selectedIndex checked. Picking an entry saves and shows
        // it at once and closes the dialog, so there is no confirm step.
        builder.setSingleChoiceItems(gender_options, selectedIndex) { dialogInterface, i ->
            redrawMaintenance(i)
             dialogInterface.dismiss()
        }
        builder.show()
    }

    /**
     * Method to set up initial values for the fragment
     * to include title bar and populating the fields with existing information
     */
    private fun init() {
        // pref must be assigned before selectedIndex is read and before any gender change reaches
        // redrawMaintenance. setupUI needs the inflated view, which is why init runs from
        // onViewCreated. setTexts runs here and again in onResume.
        pref = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        selectedIndex = pref.getInt("Gender", 0)
        setupUI(view!!.findViewById(R.id.accountDetailsFragmentContainer))

        setTitleBar()
        setListeners()
        setTexts()

        AnalyticsTracker.getInstance().trackScreenName("My Details")
    }

    /**
     * Sends container and button clicks to onClick and every field's focus changes to
     * onFocusChange. Each edit icon acts in three ways. When its field is focused and has text, a
     * tap clears the text. When the field is focused and empty, a tap restores the edit icon and
     * drops focus. When the field is not focused, a tap performs a click on it.
     */
    private fun setListeners() {
        backBtn.setOnClickListener(this)
        accountDetailsBirthdayContainer.setOnClickListener(this)
        accountDetailsGenderContainer.setOnClickListener(this)
        accountDetailsUpdatePasswordBtn.setOnClickListener(this)
        accountDetailsUpdateDetailsBtn.setOnClickListener(this)
        accountDetailsUserNameEditText.onFocusChangeListener = this
        accountDetailsEmailEditText.onFocusChangeListener = this
        accountDetailsBirthdayContainer.onFocusChangeListener = this
        accountDetailsGenderContainer.onFocusChangeListener = this
        accountDetailsPhoneEditText.onFocusChangeListener = this
        accountDetailsOldPasswordEditText.onFocusChangeListener = this
        accountDetailsChangePasswordEditText.onFocusChangeListener = this
        accountDetailsConfirmPasswordEditText.onFocusChangeListener = this
        ic_edit_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (accountDetailsUserNameEditText.hasFocus()) {
                    if (accountDetailsUserNameEditText.text!!.length > 0) {
                        accountDetailsUserNameEditText.text!!.clear()
                    } else {
                        ic_edit_name.setImageResource(R.drawable.ic_edit)
                        accountDetailsUserNameEditText.clearFocus()
                    }
                } else {
                    accountDetailsUserNameEditText.performClick()
                }
            }
        })
        accountDetailsEmailIconLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (accountDetailsEmailEditText.hasFocus()) {
                    if (accountDetailsEmailEditText.text!!.length > 0) {
                        accountDetailsEmailEditText.text!!.clear()
                    } else {
                        accountDetailsEmailIconLayout.setImageResource(R.drawable.ic_edit)
                        accountDetailsEmailEditText.clearFocus()
                    }
                } else {
                    accountDetailsEmailEditText.performClick()
                }
            }
        })
        accountDetailsPhoneIconLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (accountDetailsPhoneEditText.hasFocus()) {
                    if (accountDetailsPhoneEditText.text!!.length > 0) {
                        accountDetailsPhoneEditText.text!!.clear()
                    } else {
                        accountDetailsPhoneEditText.clearFocus()
                        accountDetailsPhoneIconLayout.setImageResource(R.drawable.ic_edit)
                    }
                } else {
                    accountDetailsPhoneEditText.performClick()
                }
            }
        })
        accountDetailsOldPasswordIconLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (accountDetailsOldPasswordEditText.hasFocus()) {
                    if (accountDetailsOldPasswordEditText.text!!.length > 0) {
                        accountDetailsOldPasswordEditText.text!!.clear()
                    } else {
                        accountDetailsOldPasswordEditText.clearFocus()
                        accountDetailsOldPasswordIconLayout.setImageResource(R.drawable.ic_edit)
                    }
                } else {
                    accountDetailsOldPasswordEditText.performClick()
                }
            }
        })
        accountDetailsChangePasswordIconLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (accountDetailsChangePasswordEditText.hasFocus()) {
                    if (accountDetailsChangePasswordEditText.text!!.length > 0) {
                        accountDetailsChangePasswordEditText.text!!.clear()
                    } else {
                        accountDetailsChangePasswordEditText.clearFocus()
                        accountDetailsChangePasswordIconLayout.setImageResource(R.drawable.ic_edit)
                    }
                } else {
                    accountDetailsChangePasswordEditText.performClick()
                }
            }
        })
        accountDetailsConfirmPasswordIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (accountDetailsConfirmPasswordEditText.hasFocus()) {
                    if (accountDetailsConfirmPasswordEditText.text!!.length > 0) {
                        accountDetailsConfirmPasswordEditText.text!!.clear()
                    } else {
                        accountDetailsConfirmPasswordEditText.clearFocus()
                        accountDetailsConfirmPasswordIcon.setImageResource(R.drawable.ic_edit)
                    }
                } else {
                    accountDetailsConfirmPasswordEditText.performClick()
                }
            }
        })
    }

    /**
     * Method to populate details of the user
     */
    private fun setTexts() {
        // Reloads every field from NetworkManager.getUser() and empties the three password fields,
        // so returning to the screen discards unsaved edits.
        accountDetailsUserNameEditText.setText(NetworkManager.getUser().name)
        accountDetailsEmailEditText.setText(NetworkManager.getUser().email)
        accountDetailsOldPasswordEditText.text?.clear()
        accountDetailsChangePasswordEditText.text?.clear()
        accountDetailsConfirmPasswordEditText.text?.clear()

        // A null result from Utils.convertDateFormat shows "-", which is short enough that the
        // birthday picker in onClick opens without a preset date.
        getBirthdate = Utils.convertDateFormat(NetworkManager.getUser().birthDate)
        accountDetailsBirthdayText.text = if (getBirthdate != null) getBirthdate else "-"

        accountDetailsGenderText.text =
            if (NetworkManager.getUser()!=null) {
                if (NetworkManager.getUser().gender != null) {
                    when (NetworkManager.getUser().gender) {
                        "M" -> NetworkManager.getUser().gender = "Male"
                        "F" -> NetworkManager.getUser().gender = "Female"
                        "U" -> NetworkManager.getUser().gender = "I'd rather not say"
                    }
                    NetworkManager.getUser().gender
                } else
                    "I'd rather not say"
            } else
                "I'd rather not say"

        accountDetailsPhoneEditText.setText(NetworkManager.getUser().mobileNumber)

        /**
         * show hide old password fields according to user information
         */
        if (NetworkManager.isPasswordSet()) {
            // When isPasswordSet() is true, the password section and its button are hidden. On
            // tablets the section header is hidden too, and the remaining block is narrowed by
            // centerLayout.
            if (Utils.isTablet(activity)) {
                change_password_tv?.visibility = View.GONE
                centerLayout()
            }
            accountDetailsPasswordLayout.visibility = View.GONE
            accountDetailsUpdatePasswordBtn.visibility = View.GONE
        }

    }

    /**
     * Method to setup title bar of the fragment
     */
    private fun setTitleBar() {
        // Tablets show an empty title. The drop shadow is brought in front of the scroll content,
        // and its visibility then follows the scroll position.
        titleText.text = if (Utils.isTablet(activity)) "" else "MY DETAILS"
        dropShadowView.bringToFront()
        accountDetailsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // The listener stays registered on the view tree observer, so the null check covers
            // callbacks that arrive after the synthetic view is gone.
            if (accountDetailsScrollView != null) {
                if (accountDetailsScrollView.scrollY > 0) {
                    // View.GONE - View.GONE is 0, which is the value of View.VISIBLE, so the
                    // shadow shows while the content is scrolled and hides at the top.
                    dropShadowView.visibility = View.GONE - View.GONE
                } else {
                    dropShadowView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Parses the response on the calling thread, returns if the fragment is no longer attached,
     * and does all view work on the UI thread. GET_CURRENT_USER replaces the shared current user.
     * POST_UPDATE_USER shows the returned user and starts a refresh. POST_UPDATE_USER_PASSWORD
     * stores the new credentials.
     */
    override fun onSuccess(requestType: ResponseType?, response: String?, tag: Any?) {
        val parsedResponse = ApiResponse(requestType, response)
        if (activity == null || activity.isFinishing || !isAdded) {
            return
        }
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                player.hideLoading()
                if (requestType == ResponseType.GET_CURRENT_USER) {
                    NetworkManager.currentUser = parsedResponse.user

                } else if (requestType == ResponseType.POST_UPDATE_USER) {
                    AnalyticsTracker.getInstance().trackUpdateDetails()
                    // The old email is captured first, so the success message shows only when the
                    // update left the email unchanged.
                    val previous = NetworkManager.getUser()
                    val email = previous.email
                    val user = parsedResponse.user
                    // A new NetworkManager fetches the current user with this fragment as
                    // listener. Its success comes back here as GET_CURRENT_USER and replaces
                    // NetworkManager.currentUser. The fields below are filled from this update
                    // response, not from that later fetch.
                    val networkManager = NetworkManager()
                    networkManager.setResponseListener(this@AccountDetailsFragment)
                    networkManager.fetchCurrentUser()
                    accountDetailsUserNameEditText.setText(user!!.name)
                    accountDetailsEmailEditText.setText(user.email)
                    accountDetailsPhoneEditText.setText(user.mobileNumber)
                    // Only the one-letter codes are mapped; any other value leaves the gender text
                    // as it was.
                    when (user.gender) {
                        "M" -> accountDetailsGenderText.setText(R.string.male)
                        "F" -> accountDetailsGenderText.setText(R.string.female)
                        "U" -> accountDetailsGenderText.setText(R.string.id_rather_not_say)
                    }
                    if (email == user.email && isAdded) {
                        ToastDialog(activity, "Blue").showMessage(getString(R.string.account_details_updated), false)
                    }
                } else if (requestType == ResponseType.POST_UPDATE_USER_PASSWORD) {
                    // onClick set changedPassword just before sending the request, so it holds the
                    // password the server has just accepted.
                    UserPreferences(activity).saveCredentials(NetworkManager.getUser().email, changedPassword)
                    ToastDialog(activity, "Blue").showMessage("Password changed!", false)
                }
            }
        })
    }

    /**
     * Sends the same analytics events as the back button in onClick, then hands over to the
     * activity's back handling.
     */
    override fun doBack() {
        AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "My Details", "Tap")
        AnalyticsTracker.getInstance().trackScreenName("Settings")
        activity.onBackPressed()
    }

    /**
     * Parses the error body, returns if the fragment is detached, then works on the UI thread. A
     * "TIMEOUT_EXCEPTION" body only shows the no-connection dialog. Otherwise the request-specific
     * message comes first, then the error code is checked, and finally a message about the current
     * password gets its own toast.
     */
    override fun onFailed(requestType: ResponseType?, errorResponse: String?, tag: Any?) {
        val parsedResponse = ApiResponse(requestType, errorResponse)
        if (!isAdded)
            return
        activity.runOnUiThread(object : Runnable {

            override fun run() {

                player.hideLoading()
                if (errorResponse == "TIMEOUT_EXCEPTION") {
                    NetworkManager.showNoConnectionDialog(activity)
                    return
                } else if (requestType == ResponseType.POST_UPDATE_USER) {
                    val toast = ToastDialog(activity, "Blue")
                    // Server field errors appear under the email or phone field. Only when neither
                    // is present does a toast show the general message, or "Failed!" if there is
                    // none.
                    if (parsedResponse.emailFromData != null) {
                        accountDetailsEmailErrorMessage.visibility = View.VISIBLE
                        accountDetailsEmailErrorMessage.text = parsedResponse.emailFromData
                    } else if (parsedResponse.mobileNumber != null) {
                        accountDetailsPhoneErrorMessage.visibility = View.VISIBLE
                        accountDetailsPhoneErrorMessage.text = parsedResponse.mobileNumberFromData
                    } else {
                        toast.showMessage(if (parsedResponse.message != null)
                            parsedResponse.message!!
                        else
                            "Failed!", false)
                    }
                } else if (requestType == ResponseType.POST_UPDATE_USER_PASSWORD) {
                        val toast = ToastDialog(activity, "Blue")
                        if (parsedResponse.password != null) {
                        toast.showMessage(parsedResponse.password.toString(), false)
                    }
                }
                // ERROR_TOO_MANY_DEVICES stops playback, clears the session and shows login.
                // CANNOT_CONNECT_TO_HOST calls resetState. Both return before the current-password
                // check below, and other codes fall through.
                if (parsedResponse.error != null) {
                    when (parsedResponse.error!!) {
                        ErrorCode.ERROR_TOO_MANY_DEVICES -> {
                            activity.stopPlayback()
                            activity.clearSession()
                            activity.showLoginScreen()
                            return
                        }
                        else -> {}
                    }
                    when (parsedResponse.error!!) {
                        ErrorCode.CANNOT_CONNECT_TO_HOST -> {
                            resetState()
                            return
                        }
                        else -> {}
                    }
                }
                // Kotlin's equals on a null String? receiver returns false for a non-null
                // argument, so a response without a message skips this toast.
                if (parsedResponse.message.equals("You must enter your current password to update your password or email address")){
                    val toast = ToastDialog(activity, "Blue")
                    toast.showMessage("You must enter your current password to update your password or email address",true)

                }
            }

        })
    }

    /**
     * Every click first reads the current field values and the stored password from
     * UserPreferences, then branches on the view id. Only the two offline cases reach the toast at
     * the end; the other branches return early or finish their own work.
     */
    override fun onClick(view: View) {
        val updated_user_name = accountDetailsUserNameEditText.text.toString()
        val updated_email = accountDetailsEmailEditText.text.toString()
        val updated_gender = accountDetailsGenderText.text.toString()
        var updated_birthday = accountDetailsBirthdayText.text.toString()
        val password = UserPreferences(context!!).password
        val update_phone = accountDetailsPhoneEditText.text.toString()
        var toast: ToastDialog? = null
        var toast_text: String? = null
        when (view.id) {
            R.id.accountDetailsUpdateDetailsBtn -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_update_details", "My Details", "Tap")
                var old_birthday = ""
                if (!NetworkManager.hasInternet(activity)) {
                    toast = ToastDialog(activity, "Blue")
                    toast_text = "The Internet connection appears to be offline."

                } else {

                    // Maps the displayed gender label back to the code strings held in resources;
                    // text outside the three labels is sent as is.
                    val rslt_gender = when (updated_gender) {
                        "I'd rather not say" -> getString(R.string.unknown_gender)
                        "Male" -> getString(R.string.male_gender)
                        "Female" -> getString(R.string.female_gender)
                        else -> updated_gender
                    }

                    // The name, phone, email and age checks below only show or hide their errors.
                    // None of them stops execution, and the branches further down test the same
                    // conditions again before sending.
                    if (updated_user_name.isEmpty()) {
                        accountDetailsUserNameErrorMessage.visibility = View.VISIBLE
                        name_error_line.visibility = View.VISIBLE
                        accountDetailsUserNameErrorMessage.setText(R.string.enter_first_name)
                    } else {
                        accountDetailsUserNameErrorMessage.visibility = View.INVISIBLE
                        name_error_line.visibility = View.INVISIBLE
                    }
                    val phone_valid = isPhoneNumber(update_phone)
                    when (phone_valid) {
                        2 -> {
                            accountDetailsPhoneErrorMessage.visibility = View.VISIBLE
                            phone_error_line.visibility = View.VISIBLE
                            accountDetailsPhoneErrorMessage.text = "Please enter a valid phone number"
                        }
                        1 -> {
                            accountDetailsPhoneErrorMessage.visibility = View.VISIBLE
                            phone_error_line.visibility = View.VISIBLE
                            accountDetailsPhoneErrorMessage.text = "Please enter your phone number"
                        }
                        0 -> {
                            accountDetailsPhoneErrorMessage.visibility = View.INVISIBLE
                            phone_error_line.visibility = View.INVISIBLE
                        }
                    }
                    val valid = isEmail(updated_email)
                    when (valid) {
                        2 -> {
                            accountDetailsEmailErrorMessage.visibility = View.VISIBLE
                            email_error_line.visibility = View.VISIBLE
                            accountDetailsEmailErrorMessage.setText(R.string.enter_valid_email)
                        }
                        1 -> {
                            accountDetailsEmailErrorMessage.visibility = View.VISIBLE
                            email_error_line.visibility = View.VISIBLE
                            accountDetailsEmailErrorMessage.setText(R.string.please_enter_email)
                        }
                        0 -> {
                            accountDetailsEmailErrorMessage.visibility = View.INVISIBLE
                            email_error_line.visibility = View.INVISIBLE
                        }
                    }

                    // calculateAge returns -1 for an empty or unparseable birthday, so those cases
                    // also show the age error.
                    val age = calculateAge(updated_birthday)
                    if (age < 13) {
                        accountDetailsBirthdayErrorMessage.visibility = View.VISIBLE
                        birthday_error_line.visibility = View.VISIBLE
                        accountDetailsBirthdayErrorMessage.setText(R.string.update_details_age_limit)
                    } else {
                        accountDetailsBirthdayErrorMessage.visibility = View.INVISIBLE
                        birthday_error_line.visibility = View.INVISIBLE
                    }

                    if (NetworkManager.hasInternet(activity)) {
                        val user = NetworkManager.currentUser
                        if (user != null) {
                            // Without a stored birthday, the comparison value is the date 40 years
                            // before today in yyyy-MM-dd. Otherwise the server's "yyyy-MM-dd
                            // HH:mm:ss" value is cut to its date part, and a parse failure leaves
                            // old_birthday empty.
                            if (user.birthDate.isNullOrEmpty()) {
                                val d = Calendar.getInstance()
                                d.add(Calendar.YEAR, -40)
                                val date = d.time
                                val df = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                                old_birthday = df.format(date)
                            } else {
                                try {
                                    val sourceFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                                    val sourceDate = sourceFormat.parse(NetworkManager.currentUser.birthDate)
                                    var format1 = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                                    old_birthday = format1.format(sourceDate)
                                } catch (e: ParseException) {
                                    Crashlytics.logException(e)
                                }
                            }
                            // No request is sent when name, email, phone and gender match the user
                            // and the birthday either matches or is blank. formatBirthday puts the
                            // displayed dd/MM/yyyy into the same yyyy-MM-dd form as old_birthday,
                            // and formatGender lets "M" match "Male".
                            if (updated_user_name == user.name && updated_email == user.email && formatGender(rslt_gender) == formatGender(user.gender) && update_phone == user.mobileNumber && (formatBirthday(updated_birthday) == old_birthday || formatBirthday(updated_birthday) == "")) {
                                toast = ToastDialog(activity, "Blue")
                                toast_text = "No changes were made."
                            } else if (!updated_user_name.isNullOrEmpty() && updated_email == NetworkManager.getUser().email && calculateAge(updated_birthday) >= 13 && isPhoneNumber(update_phone) == 0) {
                                updated_birthday = Utils.convertDateFormat(updated_birthday)
                                if (NetworkManager.hasInternet(activity)) {
                                    if (isAdded) {
                                        player.showLoading()
                                    }
                                    val networkManager = NetworkManager()
                                    networkManager.setResponseListener(this)
                                    networkManager.updateUser(updated_user_name, rslt_gender, null, password, updated_birthday, update_phone)
                                }
                            }

                            else if (!updated_user_name.isNullOrEmpty() && calculateAge(updated_birthday) >= 13 && isPhoneNumber(update_phone) == 0 && isEmail(updated_email) == 0 && !NetworkManager.isPasswordSet()) {
                                if (updated_email != NetworkManager.getUser().email) {
                                    val fragment = CurrentPasswordFragment.newInstance()
                                    val args = Bundle()
                                    args.putString("email", updated_email)
                                    args.putString("gender", rslt_gender)
                                    args.putString("changedPassword", password)
                                    args.putString("birthday", Utils.convertDateFormat(updated_birthday))
                                    args.putString("mobileNumber", update_phone)
                                    args.putString("userName", updated_user_name)
                                    args.putBoolean("update_user", true)
                                    fragment.arguments = args
                                    val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
                                    fragmentTransaction.add(R.id.fragment_container, fragment)
                                    fragmentTransaction.commit()
                                    accountDetailsUserNameErrorMessage.visibility = View.INVISIBLE
                                    name_error_line.visibility = View.INVISIBLE
                                }
                            } else if (!updated_user_name.isNullOrEmpty() && calculateAge(updated_birthday) >= 13 && isPhoneNumber(update_phone) == 0 && NetworkManager.isPasswordSet()) {
                                updated_birthday = Utils.convertDateFormat(updated_birthday)
                                if (isAdded) {
                                    player.showLoading()
                                }
                                val networkManager = NetworkManager()
                                networkManager.setResponseListener(this)
                                networkManager.updateUser(updated_user_name, rslt_gender, null, password, updated_birthday, update_phone)
                            }
                        }
                    }

                }
            }
            // Same analytics and back handling as doBack; returning skips the final toast.
            R.id.backBtn -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "My Details", "Tap")
                AnalyticsTracker.getInstance().trackScreenName("Settings")
                activity.onBackPressed()
                return
            }
            R.id.accountDetailsGenderContainer -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_select_gender", "My Details", "Tap")
                dialogSelectOption()
                return
            }
            R.id.accountDetailsBirthdayContainer -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_birthdate", "My Details", "Tap")
                val newFragment: DatePickerFragment
                // Expects the birthday text as dd/MM/yyyy. Text of nine characters or fewer, such
                // as "-", opens the picker with no preset date. Otherwise the year, month and day
                // are cut from fixed positions.
                if (updated_birthday.isNullOrEmpty() || updated_birthday.length <= 9) {
                    newFragment = DatePickerFragment()
                } else {
                    try {
                        newFragment = DatePickerFragment.newInstance(Integer.parseInt(updated_birthday.substring(updated_birthday.length - 4)),
                            Integer.parseInt(updated_birthday.substring(3, 5)),
                            Integer.parseInt(updated_birthday.substring(0, 2)))
                    } catch (e: NumberFormatException) {
                        // A non-numeric slice still opens a picker, just without a preset date.
                        val newDatePicker = DatePickerFragment()
                        newDatePicker.setOnDateSetListener(this)
                        val fm = fragmentManager
                        newDatePicker.show(fm!!, "timePicker")
                        return
                    }
                }
                // The chosen date comes back through this fragment's onDateSet.
                newFragment.setOnDateSetListener(this)
                val fm = fragmentManager
                newFragment.show(fm!!, "timePicker")
                return
            }
            R.id.accountDetailsUpdatePasswordBtn -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_update_password", "My Details", "Tap")
                if (!NetworkManager.hasInternet(activity)) {
                    toast = ToastDialog(activity, "Blue")
                    toast_text = "The Internet connection appears to be offline."
                } else {
                    // Loading is shown first, and each failed check below hides it again; the
                    // successful path also hides it before sending.
                    player.showLoading()
                    val oldPassword = accountDetailsOldPasswordEditText.text.toString()
                    val newPassword = accountDetailsChangePasswordEditText.text.toString()
                    val confirmedPassword = accountDetailsConfirmPasswordEditText.text.toString()
                    // The old, new and confirmed passwords are each checked for emptiness and
                    // minimum length, and each result only sets that field's error.
                    when (isPassword(oldPassword)) {
                        0 -> {
                            accountDetailsOldPasswordErrorMessage.visibility = View.INVISIBLE
                            old_pass_error_line.visibility = View.INVISIBLE
                        }
                        1 -> {
                            player.hideLoading()
                            accountDetailsOldPasswordErrorMessage.visibility = View.VISIBLE
                            old_pass_error_line.visibility = View.VISIBLE
                            accountDetailsOldPasswordErrorMessage.setText(R.string.please_enter_old_password)
                        }
                        2 -> {
                            player.hideLoading()
                            accountDetailsOldPasswordErrorMessage.visibility = View.VISIBLE
                            old_pass_error_line.visibility = View.VISIBLE
                            accountDetailsOldPasswordErrorMessage.setText(R.string.password_must_have_n_characters)
                        }
                    }
                    when (isPassword(newPassword)) {
                        0 -> {
                            accountDetailsNewPasswordErrorMessage.visibility = View.INVISIBLE
                            newPasswordErrorLine.visibility = View.INVISIBLE
                        }
                        1 -> {
                            player.hideLoading()
                            accountDetailsNewPasswordErrorMessage.visibility = View.VISIBLE
                            newPasswordErrorLine.visibility = View.VISIBLE
                            accountDetailsNewPasswordErrorMessage.setText(R.string.please_enter_password)
                        }
                        2 -> {
                            player.hideLoading()
                            accountDetailsNewPasswordErrorMessage.visibility = View.VISIBLE
                            newPasswordErrorLine.visibility = View.VISIBLE
                            accountDetailsNewPasswordErrorMessage.setText(R.string.password_must_have_n_characters)
                        }
                    }
                    when (isPassword(confirmedPassword)) {
                        0 -> {
                            accountDetailsConfirmPasswordErrorText.visibility = View.INVISIBLE
                            confirmPasswordErrorLine.visibility = View.INVISIBLE
                        }
                        1 -> {
                            player.hideLoading()
                            accountDetailsConfirmPasswordErrorText.visibility = View.VISIBLE
                            confirmPasswordErrorLine.visibility = View.VISIBLE
                            accountDetailsConfirmPasswordErrorText.setText(R.string.password_confirmation)
                        }
                        2 -> {
                            player.hideLoading()
                            accountDetailsConfirmPasswordErrorText.visibility = View.VISIBLE
                            confirmPasswordErrorLine.visibility = View.VISIBLE
                            accountDetailsConfirmPasswordErrorText.setText(R.string.password_must_have_n_characters)
                        }
                    }
                    // A mismatch is reported only when the confirmation has text, so an empty
                    // confirmation keeps its own error from the check above.
                    if (newPassword != confirmedPassword && !confirmedPassword.isEmpty()) {
                        player.hideLoading()
                        accountDetailsConfirmPasswordErrorText.visibility = View.VISIBLE
                        confirmPasswordErrorLine.visibility = View.VISIBLE
                        accountDetailsConfirmPasswordErrorText.setText(R.string.password_dont_match)
                    }
                    // The request goes out once the new password is valid and equals the
                    // confirmation and the device is online. The fields are emptied first, and
                    // changedPassword keeps the new value for onSuccess to store with the email.
                    if (isPassword(newPassword) == 0 && newPassword == confirmedPassword) {
                        player.hideLoading()
                        CurrentPasswordFragment.newInstance()
                        accountDetailsOldPasswordEditText.setText("")
                        accountDetailsChangePasswordEditText.setText("")
                        accountDetailsConfirmPasswordEditText.setText("")
                        accountDetailsNewPasswordErrorMessage.visibility = View.INVISIBLE
                        accountDetailsConfirmPasswordErrorText.visibility = View.INVISIBLE
                        if (NetworkManager.hasInternet(activity)) {
                            val networkManager = NetworkManager(activity)
                            networkManager.setResponseListener(this)
                            changedPassword = newPassword
                            networkManager.updatePassword(oldPassword, newPassword, confirmedPassword)
                        }

                    }
                    // Returning here skips the final toast, which only the offline case uses.
                    return
                }
            }
        }

        // toast and toast_text are set together only in the two offline branches, so the !! holds
        // whenever toast is non-null.
        toast?.showMessage(toast_text!!, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_details, container, false)
    }

    /**
     * DatePicker months start at 0, hence the +1. Day and month are padded to two digits to give
     * the dd/MM/yyyy text that calculateAge, formatBirthday and onClick's picker branch parse; day
     * 5 with month index 2 gives "05/03/" followed by the year. Only the displayed text changes
     * until Update Details is pressed.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val month = month + 1
        var old_birthday = ("" + if (day < 10) "0" + day else day.toString()) + "/"
        old_birthday += (if (month < 10) "0" + month else month.toString()) + "/"
        old_birthday += year.toString()
        accountDetailsBirthdayText.text = old_birthday
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Refilling here replaces any edits made before the fragment paused with the stored user's
     * values.
     */
    override fun onResume() {
        super.onResume()
        setTexts()
    }

    /**
     * init needs the created view, so it runs here. The pan input mode keeps the focused field
     * visible above the keyboard without resizing the layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        if (activity != null && isAdded) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }
}
