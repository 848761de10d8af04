/*
 * Holds one value and calls every registered observer with it: once right at registration, then on
 * each setValue that brings a value that differs by equals.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A value that observers watch: each observer hears the current value when it starts observing,
 * and again each time the value changes.
 */
public class PEChangeObservable<T> {

    public interface Observer<T> {
        void onChanged(@Nullable T value);
    }

    private final List<Observer<T>> observers = new ArrayList<>();
    @Nullable
    private T value;

    public PEChangeObservable(@Nullable T initial) {
        value = initial;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    /** Stores the value and tells the observers, unless it equals the value already held. */
    public void setValue(@Nullable T value) {
        // For example, while holding 3, setValue(3) notifies nobody and setValue(4) notifies all
        // observers with 4; null equals null.
        if (Objects.equals(this.value, value)) {
            return;
        }
        this.value = value;
        // Iterates a copy so an observer that registers another observer during notification does
        // not break the loop.
        for (Observer<T> observer : new ArrayList<>(observers)) {
            observer.onChanged(value);
        }
    }

    public void observe(Observer<T> observer) {
        observers.add(observer);
        observer.onChanged(value);
    }
}
