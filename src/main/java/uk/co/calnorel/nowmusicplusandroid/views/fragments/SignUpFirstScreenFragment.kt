/*
 * Runs the first sign-up step: the user enters an email, the fragment checks its format locally,
 * then asks the host SignUpActivity to verify it and moves the pager to page 1 when it is valid;
 * it can also start a Facebook login instead. onViewCreated calls initViews, which attaches all
 * listeners and pre-fills any saved email. The activity's model is shared state: its isVisible
 * flag is cleared on every edit, set by onEmailValid and read in onClick to skip a second check.
 * Results of the check come back through the public callbacks, which switch the progress bar,
 * status text and field background.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton

import java.util.regex.Matcher
import java.util.regex.Pattern

import app.analytics.AnalyticsTracker
import app.analytics.NowMusicApi
import common.ui.os.delay.DelayHandler

import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NOWSpacedTextView
import uk.co.calnorel.nowmusicplusandroid.customviews.NowEditText
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.views.activities.SignUpActivity

/**
 * Acts as its own click and touch listener for both buttons and the email field, so onClick and
 * onTouch branch on the view id.
 */
class SignUpFirstScreenFragment : Fragment(), View.OnClickListener, View.OnTouchListener {

    /**
     * Set only when the host is a SignUpActivity; every later use throws if it was never assigned.
     */
    private lateinit var signUpActivity: SignUpActivity

    /**
     * Keeps the exact listener instance so onDestroyView can remove the same object from the tree
     * observer.
     */
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Validate the user email
     *
     * @param email the entered email
     * @return 0 if the email is valid, 1 if it is empty, 2 if it is not an email
     */
    private fun isEmail(email: String): Int {

        val pattern: Pattern

        val matcher: Matcher

        //the email regex validation
        val emailPattern = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$"

        // CASE_INSENSITIVE lets the [A-Z]{2,} ending also match lowercase endings such as "com".
        pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE)

        matcher = pattern.matcher(email)

        //if the email matches the regex and is long enough return valid
        return if (email.isNotEmpty() && email.length >= 5 && matcher.matches()) {
            0
        } else if (email.isEmpty()) {
            1
        } else {
            2
        }
    }

    /**
     * Hides the soft keyboard
     */
    private fun hideKeyboard() {
        // Only acts when the email field holds focus; requireView throws if the fragment has no
        // view at this point.
        if (requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!.hasFocus()) {
            signUpActivity.hideSoftKeyboard(requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!)
        }
    }

    /**
     * Hides the general validation error layout
     */
    private fun hideValidationError() {

        // The isAdded check and the null-safe view lookup make this a no-op once the fragment is
        // detached or its view is gone.
        if (isAdded) {
            view?.findViewById<RelativeLayout>(R.id.errorLayout)?.visibility = (View.GONE)
        }
    }

    /**
     * Init some layout elements
     */
    private fun initViews() {

        val interactedActivity = activity

        // If the host is not a SignUpActivity, the field keeps any earlier value, and the calls
        // below throw if it was never set.
        if (interactedActivity != null && interactedActivity is SignUpActivity) {

            signUpActivity = interactedActivity
        }

        // The visible layout takes the tap through onClick, while the hidden LoginButton is handed
        // to the activity's initFacebookButton.
        requireView().findViewById<RelativeLayout>(R.id.signUpFacebookBtn)!!.setOnClickListener(this)
        signUpActivity.initFacebookButton(requireView().findViewById<LoginButton>(R.id.signUpFacebookInvisibleBtn)!!)

        // The drop shadow follows the scroll offset, so it stays in step with the list. The
        // listener is added to the tree observer on every initViews call and removed in onDestroyView.
        requireView().findViewById<ScrollView>(R.id.signUpScrollView)!!.viewTreeObserver
                .addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                    override fun onScrollChanged() {

                        // Returns early when the view has already been destroyed, so no stale
                        // offset reaches updateDropShadow.
                        val scrollY = (view?.findViewById<ScrollView>(R.id.signUpScrollView) ?: return).scrollY

                        signUpActivity.updateDropShadow(scrollY)
                    }
                }.also { scrollChangedListener = it })

        //disable the button if we have no internet
        if (!NowMusicApi.hasInternet(signUpActivity)) {
            // Leaves the button at half opacity and disabled; setFacebookBtnEnabled is the
            // matching reverse call.
            setFacebookBtnDisabled()
        }

        requireView().findViewById<RelativeLayout>(R.id.signUpBtn)!!.setOnClickListener(this)

        requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!.setOnTouchListener(this)

        requireView()
                .findViewById<NowEditText>(R.id.signUpEmailEditText)!!
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        // Any edit clears the model's flag, so the next tap on signUpBtn runs
                        // checkEmail again instead of skipping ahead.
                        signUpActivity.getModel().isVisible = (false)
                    }

                    override fun afterTextChanged(s: Editable?) {

                        val text = requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!.text.toString()

                        // Blank or whitespace-only text is not passed on, so the model keeps the
                        // last non-blank trimmed email.
                        if (text.trim().isNotEmpty()) {

                            signUpActivity.getModel().setTitle(requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!.text.toString().trim())
                        }
                    }
                })

        requireView()
                .findViewById<NowEditText>(R.id.signUpEmailEditText)!!
                .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // The keyboard's Next action acts as a tap on signUpBtn; performClick runs
                        // onClick, and returning true consumes the action, while any other action
                        // returns false and keeps its default handling.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {

                            val layout = view?.findViewById<RelativeLayout>(R.id.signUpBtn)

                            layout?.performClick()

                            return true
                        }
                        return false
                    }
                })

        // These touch listeners only change pressed colours; onTouch returns false, so the click
        // listeners above still fire.
        requireView().findViewById<RelativeLayout>(R.id.signUpBtn)!!.setOnTouchListener(this)

        requireView().findViewById<RelativeLayout>(R.id.signUpFacebookBtn)!!.setOnTouchListener(this)

        // Runs after the TextWatcher is attached, so the prefilled text also clears the model flag
        // and sets the model title.
        resetDataIncompleteRegistration()
    }

    /**
     * Show a loading message and progress bar
     */
    private fun onStartEmailVerification() {

        // This progress state is undone by onEmailValid, by onNetworkError, or replaced with a
        // message by showEmailInvalidation.
        view?.findViewById<ProgressBar>(R.id.emailProgressBar)?.visibility = (View.VISIBLE)
        view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.visibility = (View.VISIBLE)

        view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.text = ("Checking if email is valid ...")
    }

    /**
     * Prefill the email from an incomplete registration
     */
    private fun resetDataIncompleteRegistration() {

        // Checks the user, the email and its emptiness in turn, so setText only runs with a
        // non-empty saved email.
        if (signUpActivity.getSignUpUser() != null && signUpActivity.getSignUpUser()!!.email != null && signUpActivity.getSignUpUser()!!.email!!.isNotEmpty()) {

            requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!.setText(signUpActivity.getSignUpUser()!!.email)
        }
    }

    /**
     * Display the email invalidation view
     *
     * @param message invalidation text
     */
    fun showEmailInvalidation(message: String?) {

        // A null message or a detached fragment leaves the view unchanged.
        if (!isAdded || message == null) {  //fragment is not added to the activity anymore or data sent was null
            return
        }

        view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.visibility = (View.VISIBLE)
        view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.text = (message)

        // The invalidation background marks the field as wrong until a touch or a valid result
        // restores the white one.
        view?.findViewById<RelativeLayout>(R.id.emailContainer)?.background = (resources.getDrawable(R.drawable.invalidation_background))
    }

    /**
     * The email was valid
     *
     * @param activity activity to use
     */
    fun onEmailValid(activity: SignUpActivity) {
        // Lets the caller supply the activity when the field was never set; an existing value is
        // kept.
        if (!this::signUpActivity.isInitialized) {
            signUpActivity = activity
        }

        // With the flag true, a later tap on signUpBtn goes straight to page 1 without calling
        // checkEmail, unless the email is edited first.
        signUpActivity.getModel().isVisible = (true)

        view?.findViewById<ProgressBar>(R.id.emailProgressBar)?.visibility = (View.GONE)
        view?.findViewById<RelativeLayout>(R.id.emailContainer)?.background = (resources.getDrawable(R.drawable.white_fields_rounded))

        //modify text to show that the email entered is valid
        view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.text = ("Email is valid!")

        // The no-argument Handler binds to the calling thread's Looper, so the delayed step runs
        // on that same thread.
        val handler = Handler()

        //add a delay and show next step
        handler.postDelayed(object : Runnable {
            override fun run() {

                view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.text = ("") //remove the "Email is valid!"
                view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.visibility = (View.GONE) //hide the text

                // After 500 ms the status text is cleared and hidden, then the pager moves to page
                // 1; the lookups are null-safe, so a destroyed view skips only the text changes
                // and the page change still happens.
                signUpActivity.setCurrentItem2(1)
            }
        }, 500L)
    }

    /**
     * Show the general validation error layout
     *
     * @param message error to be displayed
     */
    fun showValidationError(message: String?) {

        // Same guard as showEmailInvalidation: nothing changes for a null message or a detached
        // fragment.
        if (message == null || !isAdded) {
            return
        }

        view?.findViewById<NowTextView>(R.id.errorText)?.text = (message)

        view?.findViewById<RelativeLayout>(R.id.errorLayout)?.visibility = (View.VISIBLE)
    }

    /**
     * The email entered was invalid (already used)
     */
    fun onEmailInvalid() {

        //hide the progress bar
        view?.findViewById<ProgressBar>(R.id.emailProgressBar)?.visibility = (View.GONE)

        // The progress bar is hidden first, so it disappears even when showEmailInvalidation
        // returns early.
        showEmailInvalidation("The email has already been taken")
    }

    /**
     * Something went wrong with the network - network error / server error
     */
    fun onNetworkError() {

        // Unlike onEmailInvalid, no message is shown: the status text is hidden and only the red
        // field background signals the failure.
        view?.findViewById<ProgressBar>(R.id.emailProgressBar)?.visibility = (View.GONE)
        view?.findViewById<NowTextView>(R.id.invalidation_email_text)?.visibility = (View.GONE)

        view?.findViewById<RelativeLayout>(R.id.emailContainer)?.background = (resources.getDrawable(R.drawable.invalidation_background))
    }

    /**
     * Disable the facebook button (OPACITY SET TO 50)
     */
    fun setFacebookBtnDisabled() {

        view?.findViewById<RelativeLayout>(R.id.signUpFacebookBtn)?.alpha = (0.5f)

        // A disabled view does not deliver taps to its click listener, so the Facebook branch of
        // onClick cannot run until setFacebookBtnEnabled.
        view?.findViewById<RelativeLayout>(R.id.signUpFacebookBtn)?.isEnabled = (false)
    }

    /**
     * Enable the facebook button (opacity set to 100)
     */
    fun setFacebookBtnEnabled() {

        view?.findViewById<RelativeLayout>(R.id.signUpFacebookBtn)?.alpha = (1f)

        view?.findViewById<RelativeLayout>(R.id.signUpFacebookBtn)?.isEnabled = (true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val interactedActivity = activity

        // Fills the field only if onCreate did not already set it.
        if (!this::signUpActivity.isInitialized && interactedActivity != null && interactedActivity is SignUpActivity) {
            signUpActivity = interactedActivity
        }
    }

    override fun onClick(v: View?) {

        // Runs for every click, before the branch on the view id; a null view matches no branch.
        hideKeyboard()

        when (v?.id) {

            R.id.signUpBtn -> {

                hideValidationError()
                // The trimmed email is the value that is validated, stored in the model and sent
                // to checkEmail.
                val email = requireView().findViewById<NowEditText>(R.id.signUpEmailEditText)!!.text.toString().trim()

                //track action
                AnalyticsTracker.getInstance().trackUiInteraction("cta_sign_up_start",
                        "Sign Up 1",
                        "Tap")

                // The branches cover all three codes isEmail can return.
                when (isEmail(email)) {

                    1 -> {

                        showEmailInvalidation(resources.getString(R.string.please_enter_email))
                    }

                    2 -> {

                        showEmailInvalidation("The email must be a valid email address")
                    }

                    0 -> {

                        // Restores the normal field background before either skipping ahead or
                        // starting verification.
                        requireView().findViewById<RelativeLayout>(R.id.emailContainer)!!.background = (resources.getDrawable(R.drawable.white_fields_rounded))

                        signUpActivity.getModel().setTitle(email)

                        //if email step was validated skip
                        if (signUpActivity.getModel().isVisible) {

                            //move to the next step
                            signUpActivity.setCurrentItem2(1)

                        } else {

                            // Shows the progress state before the request, so the user sees it
                            // while checkEmail runs.
                            onStartEmailVerification()

                            //check if email is valid
                            signUpActivity.checkEmail(email)
                        }
                    }
                }
            }

            R.id.signUpFacebookBtn -> {

                hideValidationError()

                AnalyticsTracker.getInstance().trackUiInteraction("cta_sign_up_with_facebook",
                        "Sign Up 1",
                        "Tap")

                val loginManager = LoginManager.getInstance()

                // Asks the Facebook SDK for email, gender and birthday read permissions, using the
                // activity to launch the login; the login result is not handled in this fragment.
                loginManager.logInWithReadPermissions(signUpActivity,
                                                      listOf("email", "user_gender", "user_birthday"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val interactedActivity = activity

        // Earliest point where the host activity is cached; onActivityCreated, initViews and
        // onEmailValid also assign it.
        if (interactedActivity != null && interactedActivity is SignUpActivity) {
            signUpActivity = interactedActivity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.layout_signup_first_screen, container, false)
    }

    override fun onDestroyView() {
        scrollChangedListener?.let {
            // Removal happens before super.onDestroyView, while the view and its ScrollView can
            // still be looked up.
            view?.findViewById<ScrollView>(R.id.signUpScrollView)?.viewTreeObserver?.removeOnScrollChangedListener(it)
        }
        // Cleared so a later initViews stores a fresh listener.
        scrollChangedListener = null
        super.onDestroyView()
    }

    /**
     * Every branch returns false, so the touch is never consumed and the views still handle clicks
     * and focus as usual.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        when (v?.id) {

            R.id.signUpBtn -> {
                // ACTION_DOWN shows the pressed colour, and ACTION_UP restores the normal colour
                // after 100 ms.
                if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                    requireView().findViewById<NowTextView>(R.id.signUpText)!!.setTextColor(resources.getColor(R.color.paywall_button_pressed_pink))
                }

                if (event != null && event.action == MotionEvent.ACTION_UP) {
                    val handler = DelayHandler()
                    handler.postDelayed(object : Runnable {

                        override fun run() {

                            // Looked up with view?. because the view may be gone by the time the
                            // delayed run happens.
                            view?.findViewById<NowTextView>(R.id.signUpText)?.setTextColor(resources.getColor(R.color.paywall_button_pink))

                        }
                    }, 100)
                }
            }

            R.id.signUpFacebookBtn -> {
                if (event != null && event.action == MotionEvent.ACTION_DOWN) {

                    // Text colour, background and icon tint change together, and the ACTION_UP
                    // runnable restores all three.
                    requireView().findViewById<NOWSpacedTextView>(R.id.signUpWithFacebookText)!!.setTextColor(resources.getColor(R.color.paywall_button_pressed_blue))

                    requireView().findViewById<RelativeLayout>(R.id.signUpFacebookBtn)!!.background = (resources.getDrawable(R.drawable.white_border_filled))

                    requireView().findViewById<ImageView>(R.id.signup_facebook_image)!!.backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.paywall_button_pressed_blue))
                }

                if (event != null && event.action == MotionEvent.ACTION_UP) {
                    val handler = DelayHandler()
                    handler.postDelayed(object : Runnable {

                        override fun run() {

                            view?.findViewById<NOWSpacedTextView>(R.id.signUpWithFacebookText)?.setTextColor(resources.getColor(R.color.white))

                            view?.findViewById<RelativeLayout>(R.id.signUpFacebookBtn)?.background =
                                    resources.getDrawable(R.drawable.white_border)

                            view?.findViewById<ImageView>(R.id.signup_facebook_image)?.backgroundTintList =
                                    ColorStateList.valueOf(resources.getColor(R.color.white) )


                        }
                    }, 100)
                }
            }

            R.id.signUpEmailEditText -> {

                // Runs on every touch event the field receives, since this branch does not check
                // the event action.
                AnalyticsTracker.getInstance().trackUiInteraction("field_email",
                        "Sign Up 1",
                        "Tap")

                // Touching the field clears any invalidation message and the red background before
                // the user edits.
                requireView().findViewById<NowTextView>(R.id.invalidation_email_text)!!.visibility = (View.GONE)
                requireView().findViewById<RelativeLayout>(R.id.emailContainer)!!.background =
                        (resources.getDrawable(R.drawable.white_fields_rounded))

            }

            else -> return false
        }
        // Returning false lets the EditText also handle the touch, so it can take focus and move
        // the cursor.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initViews uses requireView, so it can only run once the view exists.
        initViews()
    }

    //used to track screen change
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // Only the change to visible is tracked; becoming hidden sends no event.
        if (menuVisible) {
            AnalyticsTracker.getInstance().trackScreenName("Sign Up 1")
        }
    }
}
