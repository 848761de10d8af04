/*
 * Keeps Runnables in registration order; emit runs each one once per call, and observe only adds,
 * running nothing.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * One-shot events without a payload: each emit reaches the observers present at that moment, once.
 */
public class PEEventObservable {

    private final List<Runnable> observers = new ArrayList<>();

    public void emit() {
        // A copy lets a Runnable register another during the loop.
        for (Runnable observer : new ArrayList<>(observers)) {
            observer.run();
        }
    }

    public void observe(Runnable observer) {
        observers.add(observer);
    }
}
