/*
 * Runs the second sign-up step, where the user picks a gender, chooses a birthdate and enters a
 * first name, and passes the values to the hosting SignUpActivity's model. onViewCreated attaches
 * this fragment as click, touch and date-set listener, then refills the fields from any saved
 * signUpUser. Clicks and date selections update the widgets and the shared model straight away.
 * The sign-up button checks all three fields at once and moves the activity to page 2 only when
 * all pass. Birthdates are shown as dd/MM/yyyy and stored in the model as yyyy-MM-dd.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import common.utils.os.delay.DelayHandler
import com.crashlytics.android.Crashlytics
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat
import app.common.ViewIds
import app.analytics.AnalyticsTracker
import java.util.regex.Pattern
import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NowEditText
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.utils.DatePickerFragment
import uk.co.calnorel.nowmusicplusandroid.views.activities.SignUpActivity

class SignUpSecondScreenFragment : Fragment(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
    View.OnTouchListener {
    /**
     * Host activity whose model receives the entered values; assigned in onViewCreated, and in
     * onActivityCreated only if still unset.
     */
    lateinit var signUpActivity: SignUpActivity
    /**
     * Null until a gender is picked, then "M", "F" or "U"; the sign-up button treats null as a
     * missing gender.
     */
    var selectedGender: String? = null
    /**
     * Expects a dd/MM/yyyy label and counts the whole days from that date to now in UTC, then
     * divides by 365 with integer division, ignoring leap days; for example 4,750 days gives 13
     * and 4,744 days gives 12.
     */
    private fun calculateAge(birthdate: String): Int {
        return Integer.parseInt(
            java.lang.String.valueOf(
                Days.daysBetween(
                    DateTime.parse(birthdate, DateTimeFormat.forPattern("dd/MM/yyyy")),
                    DateTime(System.currentTimeMillis(), DateTimeZone.UTC)
                ).days
            )
        ) / 365
    }

    /**
     * Converts the displayed dd/MM/yyyy form to the stored yyyy-MM-dd form, e.g. "05/03/2001"
     * becomes "2001-03-05"; on a parse failure it reports to Crashlytics and analytics and returns
     * null, which the sign-up button treats as an invalid birthdate.
     */
    private fun changeBirthdateFormatBack(birthdate: String): String? {
        try {
          val formatter = DateTimeFormat.forPattern("dd/MM/yyyy")
          return DateTimeFormat.forPattern("yyyy-MM-dd").print(formatter.parseLocalDate(birthdate))
        } catch (e: Exception) {
          Crashlytics.logException(e)
          AnalyticsTracker.getInstance()
            .noOpTrackFour(0, e.message, "Thrown when the string being parsed is not in the correct form.", e.toString())
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reverse of changeBirthdateFormatBack: turns a stored yyyy-MM-dd date into the dd/MM/yyyy
     * text shown on screen, returning null after logging if the input does not parse.
     */
    private fun changeBirthdateFormat(birthdate: String): String? {
        try {
          val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
          return DateTimeFormat.forPattern("dd/MM/yyyy").print(formatter.parseLocalDate(birthdate))
        } catch (e: Exception) {
          Crashlytics.logException(e)
          AnalyticsTracker.getInstance()
            .noOpTrackFour(0, e.message, "Thrown when the string being parsed is not in the correct form.", e.toString())
            e.printStackTrace()
        }
        return null
    }

    /**
     * Accepts one or more letters, digits, whitespace characters or hyphens and nothing else, so
     * "Anne-Marie 2" matches while "O'Neil" and the empty string do not.
     */
    private fun isName(name: String): Boolean {
        return Pattern.compile(
            "^[0-9A-Za-z\\s-]+$", Pattern.CASE_INSENSITIVE
        ).matcher(name).matches()
    }


    /**
     * Only acts while the fragment is attached and a message is given; the error text and red
     * background stay until onDateSet clears them.
     */
    private fun showBirthdateInvalidation(message: String?) {
        if (isAdded && message != null) {
            view?.findViewById<NowTextView>(ViewIds.invalidation_birthday_text)?.visibility = View.VISIBLE
            view?.findViewById<NowTextView>(ViewIds.invalidation_birthday_text)?.text = message
            view?.findViewById<RelativeLayout>(ViewIds.signUpBirthdateLayout)?.background =
                this.resources.getDrawable(R.drawable.invalidation_background)
        }

    }
    /**
     * Same as showBirthdateInvalidation for the name field; touching the name field in onTouch
     * hides it again.
     */
    private fun showNameInvalidation(message: String?) {
        if (isAdded && message != null) {
            view?.findViewById<NowTextView>(ViewIds.invalidation_name_text)?.visibility = View.VISIBLE
            view?.findViewById<NowTextView>(ViewIds.invalidation_name_text)?.text = message
            view?.findViewById<RelativeLayout>(ViewIds.signUpNameLayout)?.background =
                this.resources.getDrawable(R.drawable.invalidation_background)
        }

    }

    /**
     * Only hides the soft keyboard when the name field holds focus, so taps elsewhere don't
     * disturb other input.
     */
    private fun hideKeyboard() {
        if (requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.hasFocus()) signUpActivity.hideSoftKeyboard(
            requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)
        )
    }

    /**
     * Refills the screen from a previously saved, unfinished registration; does nothing when
     * signUpActivity has no signUpUser.
     */
    private fun resetDataIncompleteRegistration() {
        if(signUpActivity.signUpUser != null) {
            val user = signUpActivity.signUpUser

            user!!.gender?.let {
                if(it.isNotEmpty()) {
                    // Uses performClick so the normal onClick branch sets the highlight,
                    // selectedGender and the model; any code other than M, F or U leaves gender
                    // unselected.
                    when (it) {
                        "M" -> {
                            requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_male)!!.performClick()
                        }
                        "F" -> {
                            requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_female)!!.performClick()
                        }
                        "U" -> {
                            requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_nonbinary)!!.performClick()
                        }
                    }
                }
            }

            user!!.name?.let {
                if(it.isNotEmpty()) {
                    requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.setText(it)
                }
            }

            // The saved birthdate is in yyyy-MM-dd form, so it is converted for display but copied
            // to model.label unchanged, matching the form onDateSet stores.
            user!!.birthDate?.let{
                    if(it.isNotEmpty()) {
                        requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)!!.setText(changeBirthdateFormat(it))
                        requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)!!.setTextColor(this.resources.getColor(R.color.login_fields_dark_blue));
                        signUpActivity.model.label = it
                    }
                }

        }

    }

    /**
     * Fallback assignment of the host activity; onViewCreated runs earlier in the fragment
     * lifecycle and normally sets it already.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context: Activity? = activity

        if(!this::signUpActivity.isInitialized) {
            if (context is SignUpActivity) {
                signUpActivity = context
            }

        }
    }

    override fun onClick(v: View?) {
        // Runs before every branch so the keyboard from the name field does not cover the picker
        // or the next page.
        hideKeyboard()
        when (v?.id) {
            R.id.signUpBirthdateLayout -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_birthdate", "Sign Up 2", "Tap")
                val birthDateLabel = requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)!!.text.toString()
                var pickerFragment = DatePickerFragment()
                // Only a label of 10 or more characters that differs from the placeholder string
                // is parsed to seed the picker; otherwise a default DatePickerFragment opens.
                if (birthDateLabel.isNotEmpty() && birthDateLabel.length > 9) {
                  if (birthDateLabel != getString(R.string.dd_mm_yyyy)) {
                    try {
                      // Reads the label as dd/MM/yyyy, taking the year from the last four
                      // characters; e.g. "05/03/2001" gives day 5, month 3, year 2001, while
                      // non-numeric parts fall back to a default picker.
                      val year = birthDateLabel.substring(requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)?.length()!! - 4).toInt()
                      val month = birthDateLabel.substring(3, 5).toInt()
                      val day = birthDateLabel.substring(0, 2).toInt()
                      pickerFragment = DatePickerFragment.newInstance(year, month, day)
                    } catch (e: NumberFormatException) {
                      pickerFragment = DatePickerFragment()
                    }
                  }
                }
                // This fragment receives the chosen date through onDateSet.
                pickerFragment.setDateSetListener(this)
                pickerFragment.show(signUpActivity.supportFragmentManager, "timePicker")
            }
            // Each gender branch highlights its own button and resets the other two, which also
            // clears the red outline left by a failed sign-up attempt.
            R.id.signup_gender_male -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_gender_select_mane", "Sign Up 2", "Tap")
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_male)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.selected_gender_button
                    )
                )
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_female)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.rounded_rectangle_transparent
                    )
                )
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_nonbinary)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.rounded_rectangle_transparent
                    )
                )
                selectedGender = "M"
                // The chosen gender code is written into model.imageUrl.
                signUpActivity.model.imageUrl = selectedGender
                requireView().findViewById<NowTextView>(ViewIds.invalidation_gender_text)!!.visibility = View.GONE
            }
            R.id.signup_gender_female -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_gender_select_female", "Sign Up 2", "Tap")
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_male)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.rounded_rectangle_transparent
                    )
                )
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_female)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.selected_gender_button
                    )
                )
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_nonbinary)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.rounded_rectangle_transparent
                    )
                )
                selectedGender = "F"
                signUpActivity.model.imageUrl = selectedGender
                requireView().findViewById<NowTextView>(ViewIds.invalidation_gender_text)!!.visibility = View.GONE
            }
            R.id.signup_gender_nonbinary -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_gender_select_nonbinary", "Sign Up 2", "Tap")
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_male)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.rounded_rectangle_transparent
                    )
                )
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_female)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.rounded_rectangle_transparent
                    )
                )
                requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_nonbinary)!!.setBackground(
                    this.resources.getDrawable(
                        R.drawable.selected_gender_button
                    )
                )
                selectedGender =  "U"
                signUpActivity.model.imageUrl = selectedGender
                requireView().findViewById<NowTextView>(ViewIds.invalidation_gender_text)!!.visibility = View.GONE
            }
            // Checks gender, birthdate and name independently so every error shows at once, then
            // moves on only if all three pass.
            R.id.signUpBtn -> {
                val dateLabel = requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)!!.text.toString()
                var formattedDateLabel: String? = null
                AnalyticsTracker.getInstance().trackUiInteraction("cta_sign_up_next", "Sign Up 2", "Tap")
                // No gender chosen: outlines all three buttons and shows the gender error, which a
                // later gender click removes.
                if (selectedGender == null) {
                    requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_male)!!.setBackground(
                        this.resources.getDrawable(
                            R.drawable.invalidation_gender
                        )
                    )
                    requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_female)!!.setBackground(
                        this.resources.getDrawable(
                            R.drawable.invalidation_gender
                        )
                    )
                    requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_nonbinary)!!.setBackground(
                        this.resources.getDrawable(
                            R.drawable.invalidation_gender
                        )
                    )
                    requireView().findViewById<NowTextView>(ViewIds.invalidation_gender_text)!!.visibility = View.VISIBLE
                }
                // The label is compared with the literal "DD/MM/YYYY" placeholder; any other label
                // must give an age of at least 13, otherwise formattedDateLabel stays null and the
                // age message is shown.
                if (dateLabel != "DD/MM/YYYY") {
                    if (dateLabel == "DD/MM/YYYY" || calculateAge(dateLabel) >= 13) {
                        // A label that calculateAge accepts is converted to yyyy-MM-dd; a null
                        // result here also blocks the final step.
                        formattedDateLabel = changeBirthdateFormatBack(dateLabel)
                    } else {
                        val message = "You need to be at least 13 years old to sign up"
                        showBirthdateInvalidation(message)
                    }
                } else {
                    showBirthdateInvalidation(resources.getString(R.string.enter_birthdate))
                }
                // The name is trimmed first, so a name of only spaces counts as empty.
                if (requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim().length == 0) {
                    val message = "Please enter a first name"
                    showNameInvalidation(message)
                } else {
                    if (!isName(requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim())) {
                        val message = "The name may only contain letters, numbers, dashes and spaces."
                        showNameInvalidation(message)
                    }
                }
                // All checks repeat here because the blocks above only show errors and do not stop
                // the flow.
                if (selectedGender != null && formattedDateLabel != null && requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim().length > 0 && isName(requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim())) {
                  // The trimmed name is stored in model.errorMessage, the same field the text
                  // watcher in onViewCreated keeps updated.
                  signUpActivity.model.errorMessage = requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim()
                  // Advances the host activity to page index 2.
                  signUpActivity.setCurrentItem2(2)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_signup_second_screen, container, false)
    }

    /**
     * DatePickerDialog reports months from 0, so one is added; day and month are zero-padded, so
     * year 2001, selectedMonth 2 and day 5 give "05/03/2001".
     */
    override fun onDateSet(view: DatePicker?, year: Int, selectedMonth: Int, dayOfMonth: Int) {
        var monthString = (selectedMonth + 1).toString()
        var dayString = dayOfMonth.toString()
        val yearString = year.toString()
        if (dayOfMonth < 10) {
            dayString = "0$dayOfMonth"
        }
        if (selectedMonth + 1 < 10) {
            monthString = "0" + (selectedMonth + 1)
        }
        val fullDate = "$dayString/$monthString/$yearString"
        requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)!!.text = fullDate
        // A new date clears any birthdate error and restores the normal field styling.
        requireView().findViewById<NowTextView>(ViewIds.invalidation_birthday_text)!!.visibility = View.GONE
        requireView().findViewById<NowTextView>(ViewIds.signUpBirthdateText)!!.setTextColor(this.resources.getColor(R.color.login_fields_dark_blue))
        requireView().findViewById<RelativeLayout>(ViewIds.signUpBirthdateLayout)!!.background =
            this.resources.getDrawable(R.drawable.white_fields_rounded)
        // Stores the yyyy-MM-dd form, e.g. "2001-03-05", which is what
        // resetDataIncompleteRegistration reads back.
        signUpActivity.model.label = changeBirthdateFormatBack(fullDate)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Touching the name field clears its error state; touching the sign-up button gives press
     * feedback by changing the text colour.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (v?.id) {
            R.id.signUpNameEditText -> {
                requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.requestFocus()
                AnalyticsTracker.getInstance().trackUiInteraction("field_name", "Sign Up 2", "Tap")
                requireView().findViewById<NowTextView>(ViewIds.invalidation_name_text)!!.visibility = View.GONE
                requireView().findViewById<RelativeLayout>(ViewIds.signUpNameLayout)!!.background =
                    this.resources.getDrawable(R.drawable.white_fields_rounded)
            }
            R.id.signUpBtn -> {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    requireView().findViewById<NowTextView>(ViewIds.signUpText)!!.setTextColor(resources.getColor(R.color.paywall_button_pressed_pink))
                }
                if (event?.action == MotionEvent.ACTION_UP) {
                    // Restores the normal colour 100 ms after release, using view? because the
                    // view may be destroyed by then.
                    DelayHandler().postDelayed({
                        view?.findViewById<NowTextView>(ViewIds.signUpText)?.setTextColor(resources.getColor(R.color.paywall_button_pink))
                    },
                        100)
                }
            }
        }
        // Returns false so the touch is not consumed and the normal click handling still runs,
        // including onClick for the sign-up button.
        return false
    }

     /**
      * Assigns signUpActivity before any listener or the refill needs it.
      */
     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let{
            if(it is SignUpActivity) {
                signUpActivity = it
            }
        }

        requireView().findViewById<RelativeLayout>(ViewIds.signUpBirthdateLayout)!!.setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_male)!!.setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_female)!!.setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.signup_gender_nonbinary)!!.setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.signUpBtn)!!.setOnClickListener(this)
        requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.setOnTouchListener(this)
        // Copies the trimmed name into model.errorMessage on every change while it is non-blank;
        // clearing the field leaves the last non-blank value in the model.
        requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim().length > 0) {
                  signUpActivity.model.errorMessage =
                    requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.text.toString().trim()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        requireView().findViewById<NowEditText>(ViewIds.signUpNameEditText)!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The Next key only hides the keyboard and consumes the action, so focus does not
                // move on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard()
                    return true
                }
                return false
            }
        })
        requireView().findViewById<RelativeLayout>(ViewIds.signUpBtn)!!.setOnTouchListener(this)
        // Runs last because the performClick calls in it need the click listeners above to be
        // attached.
        resetDataIncompleteRegistration()
    }

    /**
     * Records the "Sign Up 2" screen view each time the fragment is marked visible, which also
     * happens when it is shown again.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            AnalyticsTracker.getInstance().trackScreenName("Sign Up 2")
        }
    }
}
