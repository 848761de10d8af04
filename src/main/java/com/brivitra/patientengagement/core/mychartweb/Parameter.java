/*
 * A name/value pair that can travel in a Parcel or Bundle; both strings are fixed at construction
 * and may be null.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One name and value passed along with a MyChart web page request.
 */
public class Parameter implements Parcelable {

    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads name and then value, the same order writeToParcel writes them; changing one order
     * without the other swaps the two fields.
     */
    protected Parameter(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the pair holds no file descriptors.
        return 0;
    }

    /**
     * Android's Parcelable mechanism looks up this field by name to rebuild a Parameter from a
     * Parcel.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
