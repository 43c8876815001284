/*
 * Robolectric shadow for AbsSpinner that overrides only setSelection(int), forwarding it through a
 * reflector to the real class's method. Every other call keeps ShadowAbsSpinner's behavior. It
 * applies only where a test configuration lists it among its shadows.
 */
package com.ralvizo.cloud_mining;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own AbsSpinner shadow tells the listener of every setSelection at once, even of the
 * position already selected, so two spinners that follow each other never stop. This one leaves
 * setSelection to Android's code, which tells the listener after layout, and only of a change.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAbsSpinner {

    @RealObject
    AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        // A @Direct reflector call runs AbsSpinner's real setSelection and bypasses this shadow,
        // so it does not recurse back into this method.
        reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {

        @Direct
        void setSelection(int position);
    }
}
