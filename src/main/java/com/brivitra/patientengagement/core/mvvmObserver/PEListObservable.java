/*
 * Owns a private copy of the items; every change method edits it and then hands all observers one
 * unmodifiable snapshot. Unlike the change observable, registering does not deliver the current
 * items, and iteration is read-only.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list that observers watch: each change (all items replaced, one item replaced, cleared)
 * hands them the items as they are after it.
 */
public class PEListObservable<T> implements Iterable<T> {

    public interface Observer<T> {
        void onListChanged(List<T> items);
    }

    private final List<T> items;
    private final List<Observer<T>> observers = new ArrayList<>();

    public PEListObservable(List<T> items) {
        // Copied so later edits to the caller's list do not reach this one.
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyObservers();
    }

    public void replaceItem(int index, T item) {
        // A bad index throws from set before any observer is told.
        items.set(index, item);
        notifyObservers();
    }

    public void clearItems() {
        items.clear();
        notifyObservers();
    }

    public void observe(Observer<T> observer) {
        observers.add(observer);
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    private void notifyObservers() {
        // One copy shared by all observers of this change, so later edits never alter what they
        // received.
        List<T> snapshot = Collections.unmodifiableList(new ArrayList<>(items));
        for (Observer<T> observer : new ArrayList<>(observers)) {
            observer.onListChanged(snapshot);
        }
    }
}
