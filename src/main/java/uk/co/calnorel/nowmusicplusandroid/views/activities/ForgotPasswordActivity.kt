/*
 * Runs the password-reset screen. It shows either the reset form or an offline view depending on
 * connectivity, and swaps between them as connectivity broadcasts arrive. The Go button validates
 * the typed email locally and only then asks ApiClient for a reset, with this activity as the
 * response listener. onSuccess moves on to CheckInboxActivity, and onFailed shows an inline
 * message, a snackbar or a no-connection dialog. initViews must run after the form layout is set,
 * because the lateinit views are bound there.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_forgot_password.*
import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog
import uk.co.calnorel.nowmusicplusandroid.customviews.OfflineView
import app.analytics.AnalyticsTracker
import uk.co.calnorel.nowmusicplusandroid.helpers.ApiClient
import app.analytics.transport.ApiResponse
import uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback
import uk.co.calnorel.nowmusicplusandroid.network.ResponseType
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import java.util.regex.Pattern

class ForgotPasswordActivity : AppCompatActivity(), View.OnClickListener, OnNetworkCallback, View.OnFocusChangeListener {

    /**
     * Created in onCreate, and read null-safely because the connectivity receiver is registered
     * before it exists.
     */
    private var offlineLayout: OfflineView? = null

    private var circleAnimation: NowProgressDialog? = null

    /**
     * Bound only by initViews, which runs only after the form layout is set, so touching these
     * while only the offline view has ever been shown throws UninitializedPropertyAccessException.
     */
    private lateinit var backBtn:RelativeLayout
    private lateinit var goBtn:RelativeLayout
    private lateinit var invalidation:RelativeLayout
    private lateinit var invalidationText:TextView
    private lateinit var emailEditText:EditText


    // Returns 0 for a valid address, 1 for an empty one and 2 otherwise.
    private fun isEmail(email: String): Int {
        // Starts at the "invalid" code so that any non-empty text which fails the checks below
        // falls through to 2.
        var response = 2

        val expn = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$"

        val sequence = expn

        val pattern = Pattern.compile(sequence, Pattern.CASE_INSENSITIVE)

        val matcher = pattern.matcher(email)

        if (email.isNotEmpty() && email.length >= 5 && matcher.matches()) {
            response = 0
        } else if (email.isEmpty()) {
            response = 1
        }

        return response
    }


    private fun hasNetworkConnection(): Boolean {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, which counts as offline.
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Each connectivity broadcast replaces the whole content view, so an online broadcast
     * re-inflates the form and rebinds every view field, and any text typed before is not carried
     * over.
     */
    private var mConnReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ApiClient.hasInternet(this@ForgotPasswordActivity)) {
                onNetworkActive()
            } else {
                onNetworkInactive()
            }
        }
    }

    private fun initFirebase() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setCurrentScreen(this, "ForgotPassword", "ForgotPassword")
    }

    private fun initViews() {
        val res = resources

        Utils.limitFontScale(res.configuration, this)

        circleAnimation = NowProgressDialog(this)

        backBtn = findViewById(R.id.backBtn)
        goBtn = findViewById(R.id.forgotPasswordGoBtn)
        invalidation = findViewById(R.id.forgotPasswordInvalidation)
        emailEditText = findViewById(R.id.forgotPasswordEmailEditText)

        backBtn.setOnClickListener(this)
        goBtn.setOnClickListener(this)

        // The listener is attached to the invalidation container, and onFocusChange hides that
        // container.
        invalidation.onFocusChangeListener = this
        invalidationText = invalidation.findViewById<View>(R.id.invalidation_text) as TextView
    }

    private fun onNetworkActive() {
        // The layout is set before initViews because the findViewById calls there search the
        // current content view.
        setContentView(R.layout.activity_forgot_password)
        initViews()
    }

    private fun onNetworkInactive() {
        setContentView(offlineLayout?.getView())
    }

    private fun registerConnectionReceiver() {
        registerReceiver(mConnReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.setScreenOrientation(this)

        registerConnectionReceiver()
        initFirebase()

        offlineLayout = OfflineView(this)

        AnalyticsTracker.getInstance().trackScreenName("Forgot Password")

        // Picks the first screen from the connectivity state at creation, and later changes come
        // through mConnReceiver.
        if (!hasNetworkConnection()) {
            setContentView(offlineLayout?.getView())
        } else {
            setContentView(R.layout.activity_forgot_password)
            initViews()
        }
    }

    private fun showErrorSnackbar() {
        val parentLayout = findViewById<View>(R.id.activityForgotPasswordContainer)
        val snackbar = Snackbar.make(parentLayout,
                "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)

        val snackbarView = snackbar.view
        snackbar.setTextColor(Utils.resolveColor(this, R.color.white))
        snackbarView.setBackgroundColor(Utils.resolveColor(this, R.color.now_blue))
        snackbar.show()
    }


    override fun onSuccess(type: ResponseType?, response: String?, tag: Any?) {
        // ApiResponse is built on the calling thread, and only the UI work is posted with
        // runOnUiThread.
        val apiResponse = ApiResponse(type, response)

        runOnUiThread {
            when {
                // A response that is not ok takes no branch, so nothing changes on screen.
                apiResponse.isResponseOk -> {
                    circleAnimation?.showSafely()
                    startActivity(Intent(this, CheckInboxActivity::class.java))
                    finish()
                }
            }
        }
    }

    override fun onFailed(type: ResponseType?, response: String?, tag: Any?) {
        runOnUiThread {
            circleAnimation?.dismissSafely()

            // A timeout is reported through this response text rather than through the type, so it
            // is checked before the type.
            if (response == "TIMEOUT_EXCEPTION") {
                ApiClient.showNoConnectionDialog(this)
            } else {
                when (type) {
                    // A failed reset request is shown as an invalid email next to the field, and
                    // any other request type gets the generic snackbar.
                    ResponseType.POST_EMAIL_RESET -> {
                        invalidation.visibility = View.VISIBLE
                        invalidationText.setText(R.string.the_selected_email_is_invalid)
                    }
                    else -> {
                        showErrorSnackbar()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "Forgot Password", "Tap")
        // Returns to the login screen explicitly, then finishes so this screen is not left in the
        // back stack.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.backBtn -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "Forgot Password", "Tap")
                // The synthetic property resolves to the same forgotPasswordInvalidation view held
                // in invalidation.
                forgotPasswordInvalidation.visibility = View.GONE
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            R.id.forgotPasswordGoBtn -> {
                AnalyticsTracker.getInstance().trackUiInteraction(
                        "cta_reset_password", "Forgot Password", "Tap")

                val edit = emailEditText
                val email = edit.text.toString().replace(Regex(" "), "")
                val ans = isEmail(email)

                // The codes come from isEmail, and only code 0 makes a network request, with the
                // response arriving in onSuccess or onFailed.
                when (ans) {
                    0 -> {
                        val handler = ApiClient(this)
                        handler.setResponseListener(this)
                        handler.requestPasswordReset(email)
                    }
                    1 -> {
                        invalidation.visibility = View.VISIBLE
                        invalidationText.setText("Please enter your email.")
                    }
                    2 -> {
                        invalidation.visibility = View.VISIBLE
                        invalidationText.setText("The email must be a valid email address.")
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        if (mConnReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is swallowed here.
            try {
                unregisterReceiver(mConnReceiver)
            } catch (e: IllegalArgumentException) {
                // the receiver was not registered
            } finally {
                // Clearing the field makes any later onStop skip the unregister step entirely.
                mConnReceiver = null
            }
        }
    }

    override fun onFocusChange(view: View?, focused: Boolean) {
        // Runs on both gaining and losing focus, so each change logs a tap and hides the message.
        AnalyticsTracker.getInstance().trackUiInteraction("field_email", "Forgot Password", "Tap")
        forgotPasswordInvalidation.visibility = View.GONE
    }
}
