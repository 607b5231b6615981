/*
 * IndexedClickableSpan calls exactly one of these per tap, chosen by the tapped text.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

/** The legal links of the sign-up agreement text (IndexedClickableSpan). */
public interface IndexOnClickInterface {

    void onTermsAndConditionsClick();

    void onPrivacyPolicyClick();
}
