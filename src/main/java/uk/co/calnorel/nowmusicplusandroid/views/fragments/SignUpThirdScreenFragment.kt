/*
 * Runs the last sign-up step: a password field with a show/hide toggle, a required agreement
 * checkbox, an optional newsletter checkbox and a sign-up button. The button checks the input
 * before it hands the password and newsletter choice to the hosting SignUpActivity. onViewCreated
 * caches the host activity and registers this fragment as the touch, click and checked-change
 * listener for those views. It also builds the agreement sentence, whose two clickable spans call
 * back into onPrivacyPolicyClick and onTermsAndConditionsClick, which open the legal pages as
 * child fragments in an overlay frame. Errors are shown inline by showing hint text and swapping
 * background drawables, and each interaction is logged to AnalyticsTracker under the screen name
 * "Sign Up 3".
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import common.util.os.handler.DelayHandler
import app.analytics.AnalyticsTracker
import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NowEditText
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.utils.IndexOnClickInterface
import uk.co.calnorel.nowmusicplusandroid.utils.IndexedClickableSpan
import uk.co.calnorel.nowmusicplusandroid.views.activities.SignUpActivity

class SignUpThirdScreenFragment : Fragment(), View.OnTouchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    IndexOnClickInterface {

    /**
     * Set in onViewCreated, and in onActivityCreated as a fallback, but only when the host is a
     * SignUpActivity. Button clicks, keyboard hiding and the font loading in onViewCreated all
     * read it, and lateinit throws UninitializedPropertyAccessException if it is read before
     * assignment.
     */
    lateinit var signUpActivity: SignUpActivity
    /**
     * Records whether the password is currently shown as plain text; while false, the next toggle
     * tap reveals it.
     */
    private var isShowPassPressed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_signup_third_screen, container, false)
    }

    /**
     * Validates the password String, returning the kind of validation error if any.
     * @param password a String, the password or null if not present.
     * @return
     *  0 if the password is valid, 1 if it is empty, 2 if it is too short or null.
     */
    private fun isPassword(password: String?): Int {
        // Examples: "abcdefgh" (length 8) returns 0; "" returns 1; "abc" returns 2; null also
        // returns 2 because the empty check needs a non-null value. Spaces count toward the
        // length. The only caller passes text.toString(), so null never reaches here in practice.
        return if (password != null && password.length >= 8) {
            0
        } else {
            if (password != null && password.isEmpty()) {
                1
            } else 2

        }

    }

    /**
     * Hides the soft keyboard if the password field has focus.
     */
    private fun hideKeyboard() {
        // Looks up the password field by id, whatever view actually has focus, so only that
        // field's keyboard is dismissed. requireView throws if the fragment's view has been
        // destroyed.
        val focusedView = requireView().findViewById<NowEditText>(R.id.signUpPasswordEditText)
        if (focusedView.hasFocus()) {
            signUpActivity.hideSoftKeyboard(focusedView)
        }
    }

    /**
     * Hides the error layout at the bottom of the page.
     */
    private fun hideValidationError() {
        // Uses the nullable view, so this does nothing once the view is gone, unlike hideKeyboard.
        val errorLayout = view?.findViewById<RelativeLayout>(R.id.errorLayout)
        errorLayout?.visibility = View.GONE
    }

    /**
     * Shows an error message at the bottom of the screen. If the message String is not null,
     * the textView is updated with the given message String.
     * @param message the text String the error should show or null if no message to set.
     */
    fun showValidationError(message: String?) {
        // A null message leaves both the banner text and its visibility unchanged, so an existing
        // error is neither replaced nor revealed.
        if (message != null) {
            val errorText = view?.findViewById<NowTextView>(R.id.errorText)
            errorText?.text = message
            val errorLayout = view?.findViewById<RelativeLayout>(R.id.errorLayout)
            errorLayout?.visibility = View.VISIBLE
        }
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val currentActivity = activity
        // onViewCreated runs earlier in the fragment lifecycle and normally sets the field
        // already, so this branch only fills it when that did not happen.
        if (!this::signUpActivity.isInitialized && currentActivity != null) {
            if (currentActivity is SignUpActivity) {
                this.signUpActivity = currentActivity
            }
        }
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Handles touch events for the password field and Sign up button.
     *
     * @param v the View that was touched, or null.
     * @param event the event that originated from the user interaction.
     * @return false
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // The password branch does not check event.action, so every touch event on the field
        // clears the error text, restores the normal background and logs a tap.
        when (v?.id) {
            R.id.signUpPasswordEditText -> {
                //hide validation error on any tap
                AnalyticsTracker.getInstance().trackUiInteraction("field_password", "Sign Up 3", "Tap")
                val invalidationPasswordText = requireView().findViewById<NowTextView>(R.id.invalidation_password_text)
                invalidationPasswordText.visibility = View.GONE
                val passwordTextBox = requireView().findViewById<RelativeLayout>(R.id.passwordEditTextContainer)
                passwordTextBox.background = resources.getDrawable(R.drawable.white_fields_rounded)
            }
            R.id.signUpBtn -> {
                // Gives pressed feedback. DOWN turns the label the pressed pink at once, and UP
                // restores the normal pink after 100 ms, so a quick tap still shows the change.
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    val signUpBtn = requireView().findViewById<NowTextView>(R.id.signUpText)
                    signUpBtn.setTextColor(resources.getColor(R.color.paywall_button_pressed_pink))
                }
                if (event?.action == MotionEvent.ACTION_UP) {
                    val handler = DelayHandler()
                    handler.postDelayed({
                        // The delayed block reads the view through the nullable accessor because
                        // the view may be gone by the time it runs.
                        val signUpBtn = view?.findViewById<TextView>(R.id.signUpText)
                        signUpBtn?.setTextColor(resources.getColor(R.color.paywall_button_pink))
                    }, 100)
                }
            }
        }
        // Returning false leaves the event unconsumed. The edit text can still take focus, and the
        // sign-up button's click listener still gets onClick.
        return false
    }

    /**
     * Handles the click events on the password view and Create Account button.
     * @param v the View clicked.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.signUpShowPasswordBtn -> {
                val passwordView = requireView().findViewById<NowEditText>(R.id.signUpPasswordEditText)
                // Starts as the hide tag and is overwritten only on the reveal branch, so the
                // logged tag always names the action just taken.
                var interactionTag = "cta_hide_password"
                if (isShowPassPressed) {
                    isShowPassPressed = false
                    // Text class plus the password variation masks the characters again; the
                    // typeface is reset only on the reveal branch.
                    passwordView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    isShowPassPressed = true
                    passwordView.inputType = InputType.TYPE_CLASS_TEXT
                    passwordView.typeface = Typeface.DEFAULT
                    interactionTag = "cta_show_password"
                }
                // Puts the cursor after the last character, so typing continues at the end after
                // the toggle.
                passwordView.setSelection(passwordView.length())
                AnalyticsTracker.getInstance().trackUiInteraction(interactionTag, "Sign Up 3", "Tap")
            }
            R.id.signUpBtn -> {
                // Clears the keyboard and any banner error from an earlier attempt before fresh
                // validation starts.
                hideKeyboard()
                hideValidationError()
                // Tracks only the password result; the agreement checkbox is checked separately in
                // the final condition.
                var validationSuccessful = true

                val privacyPolicyCheckBox = requireView().findViewById<CheckBox>(R.id.signUpAgreementCheckbox)
                val isPrivacyPolicyAccepted = privacyPolicyCheckBox.isChecked

                AnalyticsTracker.getInstance().trackUiInteraction("cta_sign_up_finish", "Sign Up 3",
                    "Tap")

                //Password validation
                val signUpPasswordEditText = requireView().findViewById<NowEditText>(R.id.signUpPasswordEditText)
                val validationResult = isPassword(signUpPasswordEditText.text.toString())
                // Example: "secret" has 6 characters, so isPassword returns 2 and the length
                // message is shown. An empty field returns 1 and shows the resource string
                // instead.
                when (validationResult) {
                    1 -> {
                        //activate error message for password (missing password)
                        val invalidationPasswordText = requireView().findViewById<NowTextView>(R.id.invalidation_password_text)
                        invalidationPasswordText.visibility = View.VISIBLE
                        invalidationPasswordText.setText(R.string.please_enter_password)
                        val passwordTextBox = requireView().findViewById<RelativeLayout>(R.id.passwordEditTextContainer)
                        passwordTextBox.background = resources.getDrawable(R.drawable.invalidation_background)
                        validationSuccessful = false
                    }
                    2 -> {
                        //password too short, activate error message for password
                        val invalidationPasswordText = requireView().findViewById<NowTextView>(R.id.invalidation_password_text)
                        invalidationPasswordText.visibility = View.VISIBLE
                        invalidationPasswordText.text = "The password must be at least 8 characters"
                        val passwordTextBox = requireView().findViewById<RelativeLayout>(R.id.passwordEditTextContainer)
                        passwordTextBox.background = resources.getDrawable(R.drawable.invalidation_background)
                        validationSuccessful = false
                    }
                    // A valid password also clears any error left from an earlier failed attempt.
                    0 -> {
                        //password validation OK - remove error message
                        val invalidationPasswordText = requireView().findViewById<NowTextView>(R.id.invalidation_password_text)
                        invalidationPasswordText.visibility = View.GONE
                        val passwordTextBox = requireView().findViewById<RelativeLayout>(R.id.passwordEditTextContainer)
                        passwordTextBox.background = resources.getDrawable(R.drawable.white_fields_rounded)
                    }
                }

                //show invalidation on the checkbox
                if (!isPrivacyPolicyAccepted) {
                    val invalidationCheckboxText = requireView().findViewById<NowTextView>(R.id.invalidation_privacy_policy_text)
                    invalidationCheckboxText.visibility = View.VISIBLE
                    val privacyPolicyCheckBox = requireView().findViewById<CheckBox>(R.id.signUpAgreementCheckbox)
                    privacyPolicyCheckBox.background = resources.getDrawable(R.drawable.invalidation_checkbox)
                }

                //if validation for all input is ok then hand it to the activity
                if (isPrivacyPolicyAccepted && validationSuccessful) {
                    // Reads the password from the field again rather than reusing the validated
                    // string; nothing changes it in between, so the values match.
                    val password = requireView().findViewById<NowEditText>(R.id.signUpPasswordEditText).text.toString()
                    val isNewsletterChecked = requireView().findViewById<CheckBox>(R.id.signUpNewsletterCheckbox).isChecked
                    signUpActivity.onSignUpBtnClicked(password, isNewsletterChecked)
                }
            }
        }
    }

     /**
     * Handles the click events on the check boxes.
     * @param buttonView the View clicked.
     * @param isChecked true or false to indicate if the checkbox is checked.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Runs for every checkbox change, including the newsletter box, before the per-box
        // analytics.
        hideKeyboard()
        when (buttonView?.id) {
            R.id.signUpNewsletterCheckbox -> {
                if (isChecked) {
                    AnalyticsTracker.getInstance().trackUiInteraction("checkbox_notifications_y", "Sign Up 3",
                        "Tap")
                } else {
                    AnalyticsTracker.getInstance().trackUiInteraction("checkbox_notifications_n", "Sign Up 3", "Tap")
                }
            }
            R.id.signUpAgreementCheckbox -> {
                if (isChecked) {
                    AnalyticsTracker.getInstance().trackUiInteraction("checkbox_terms_and_conditions_y",
                        "Sign Up 3", "Tap")
                    //remove invalidation on the checkbox
                    val invalidationCheckboxText = requireView().findViewById<NowTextView>(R.id.invalidation_privacy_policy_text)
                    invalidationCheckboxText.visibility = View.GONE
                    val privacyPolicyCheckBox = requireView().findViewById<CheckBox>(R.id.signUpAgreementCheckbox)
                    // Restores the normal checkbox background that the sign-up validation replaced
                    // with the error drawable.
                    privacyPolicyCheckBox.background = resources.getDrawable(R.drawable.circle)
                } else {
                    AnalyticsTracker.getInstance().trackUiInteraction("checkbox_terms_and_conditions_n",
                        "Sign Up 3", "Tap")
                }
            }
        }
    }

    /**
     * Handles the drawing of the Terms And Conditions.
     * Shows the frame associated with "signUpFrameLayout" with an instance of WebViewFragment and
     * adds it to the back stack under the name "terms".
     */
    override fun onTermsAndConditionsClick() {
        // Called through IndexOnClickInterface by the span placed over "Terms of Service" in
        // onViewCreated.
        hideKeyboard()
        AnalyticsTracker.getInstance().trackUiInteraction("cta_terms_of_service", "Sign Up 3",
            "Tap")
        val targetFrame = requireView().findViewById<FrameLayout>(R.id.signUpFrameLayout)
        // The overlay frame is made visible before the fragment is placed in it; this class never
        // sets it back to GONE.
        targetFrame.visibility = View.VISIBLE
        val termsAndConditionsFragment = WebViewFragment.newInstance("https://legal.example/terms", "LEGAL", false)
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // replace swaps out any legal page already in the frame. The child fragment manager ties
        // the page to this fragment's lifecycle, and the named back-stack entry lets Back pop it.
        fragmentTransaction.replace(R.id.signUpFrameLayout, termsAndConditionsFragment)
        fragmentTransaction.addToBackStack("terms")
        fragmentTransaction.commit()
    }

    /**
     * Handles the drawing of the Privacy Policy.
     * Shows the frame associated with "signUpFrameLayout" with an instance of WebViewFragment and
     * adds it to the back stack under the name "privacy".
     */
    override fun onPrivacyPolicyClick() {
        // Mirrors onTermsAndConditionsClick for the span over "Privacy Policy", using its own page
        // and the back-stack name "privacy".
        hideKeyboard()
        AnalyticsTracker.getInstance().trackUiInteraction("cta_privacy_policy", "Sign Up 3",
            "Tap")
        val targetFrame = requireView().findViewById<FrameLayout>(R.id.signUpFrameLayout)
        targetFrame.visibility = View.VISIBLE
        val privacyPolicyFragment = WebViewFragment.newInstance("https://legal.example/privacy-policy", "LEGAL",false)
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.signUpFrameLayout, privacyPolicyFragment)
        fragmentTransaction.addToBackStack("privacy")
        fragmentTransaction.commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentActivity = activity
        // Unlike onActivityCreated, this assigns the field even when it is already set, so a
        // recreated view always picks up the current host.
        if (currentActivity != null) {
            if (currentActivity is SignUpActivity) {
                this.signUpActivity = currentActivity
            }
        }
        val passwordEditText = requireView().findViewById<NowEditText>(R.id.signUpPasswordEditText)
        passwordEditText.setOnTouchListener(this)
        // The sign-up button is looked up twice and gets both a touch listener (press colour) and
        // a click listener (validation). Because onTouch returns false, both fire.
        val signUpBtn = requireView().findViewById<RelativeLayout>(R.id.signUpBtn)
        signUpBtn.setOnTouchListener(this)
        val showPasswordBtn = requireView().findViewById<ImageView>(R.id.signUpShowPasswordBtn)
        showPasswordBtn.setOnClickListener(this)
        val signUpBtnRel = requireView().findViewById<RelativeLayout>(R.id.signUpBtn)
        signUpBtnRel.setOnClickListener(this)
        val privacyPolicyCheckBox = requireView().findViewById<CheckBox>(R.id.signUpAgreementCheckbox)
        privacyPolicyCheckBox.setOnCheckedChangeListener(this)
        val newsletterCheckBox = requireView().findViewById<CheckBox>(R.id.signUpNewsletterCheckbox)
        newsletterCheckBox.setOnCheckedChangeListener(this)
        // The span offsets depend on this exact sentence. "Privacy Policy" covers indices 15 up to
        // 29 (end exclusive), and "Terms of Service" covers 34 up to 50, the sentence's full
        // length. Any wording change needs new offsets.
        val privacyPolicyString = SpannableString("I agree to the Privacy Policy and Terms of Service")
        // Loads the font from the host activity's assets, so signUpActivity must already be set
        // here.
        val typeface = Typeface.createFromAsset(signUpActivity.assets, "Gibson_Regular.ttf")
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span's range from growing to cover text inserted at
        // its edges.
        privacyPolicyString.setSpan(IndexedClickableSpan(typeface, 15, 29, this), 15, 29,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyPolicyString.setSpan(IndexedClickableSpan(typeface, 34, 50, this), 34, 50,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val nowTextView = requireView().findViewById<NowTextView>(R.id.signUpPrivacyPolicyText)
        nowTextView.text = privacyPolicyString
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans, and
        // neither legal page could be opened.
        nowTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Containers such as pager adapters call this with true when the fragment becomes the current
     * page. The screen name is logged each time that happens, not once per creation.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            AnalyticsTracker.getInstance().trackScreenName("Sign Up 3")
        }
    }
}
