/*
 * Holds only the list of observers. emit calls each one with the payload in registration order,
 * and observe only registers, calling nothing.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One-shot events that carry a payload (which may be null): each emit reaches the observers
 * present at that moment, once; nothing is kept for later observers.
 */
public class PEEventInfoObservable<T> {

    public interface Observer<T> {
        void onEvent(@Nullable T info);
    }

    private final List<Observer<T>> observers = new ArrayList<>();

    public void emit(@Nullable T info) {
        // Loops over a copy so observers may register others while handling an event.
        for (Observer<T> observer : new ArrayList<>(observers)) {
            observer.onEvent(info);
        }
    }

    public void observe(Observer<T> observer) {
        observers.add(observer);
    }
}
