/*
 * Non-linear creative with resource URL, hint, companion and click-through; its constructor clears
 * linear.
 */
package com.obleno.sdk.csapi.adinfo.vo;

public class NonLinearCreative extends Creative {
    public String resourceUrl;
    public String hint;
    public CompanionFile companion;
    public String clickThrough;

    public NonLinearCreative() {
        linear = false;
    }

}
