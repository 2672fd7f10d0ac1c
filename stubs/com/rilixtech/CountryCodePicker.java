/*
 * Sorts the regions so that one index serves both the spinner's labels and the regions list.
 */
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Stand-in for the country code picker library (not served by any registry here): a spinner of
 * the regions that libphonenumber-android knows, each shown with its calling code ("ES +34").
 */
public class CountryCodePicker extends Spinner {

    private final PhoneNumberUtil phoneUtil;
    private final List<String> regions;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneUtil = PhoneNumberUtil.createInstance(context);
        regions = new ArrayList<>(new TreeSet<>(phoneUtil.getSupportedRegions()));
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            labels.add(region + " +" + phoneUtil.getCountryCodeForRegion(region));
        }
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels));
    }

    /** Selects an ISO region such as "ES"; an unknown region leaves the selection as it is. */
    public void setCountryForNameCode(String nameCode) {
        int index = regions.indexOf(nameCode.toUpperCase(Locale.ROOT));
        if (index >= 0) {
            setSelection(index);
        }
    }

    /** Selects the main region of a calling code, such as "US" for 1. */
    public void setCountryForPhoneCode(int phoneCode) {
        // An unknown calling code gives libphonenumber's "ZZ", which is not listed, so the
        // selection stays as it is.
        setCountryForNameCode(phoneUtil.getRegionCodeForCountryCode(phoneCode));
    }

    /** The selected calling code as digits without "+", such as "34". */
    public String getSelectedCountryCode() {
        return String.valueOf(phoneUtil.getCountryCodeForRegion(regions.get(getSelectedItemPosition())));
    }
}
