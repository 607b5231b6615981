/*
 * Holds one private colour field and no methods, so it carries no behaviour.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

public class ScaledContrast {
    private int destinationColor;
}
