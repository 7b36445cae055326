package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A last-in first-out stack backed by an unsynchronized list; index 0 is the bottom, so the stack
 * can also be read as a list from the bottom up (for example to show the path of open XML
 * elements).
 */
public class UnsynchronizedStack extends ArrayList {

    private static final long serialVersionUID = 1L;

    /**
     * Makes an empty stack.
     */
    public UnsynchronizedStack() {
        super();
    }

    /**
     * Puts an object on top of the stack.
     * @param object the object
     * @return the object
     */
    public Object push(Object object) {
        // The top is the end of the list, so push and pop shift no elements. Nothing is
        // synchronized, so callers on several threads must lock for themselves.
        add(object);
        return object;
    }

    /**
     * Takes the object on top of the stack off it.
     * @return the object that was on top
     * @throws EmptyStackException if the stack is empty
     */
    public Object pop() {
        // This explicit check makes an empty stack throw EmptyStackException, as java.util.Stack
        // does, instead of the IndexOutOfBoundsException that remove(-1) would give.
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        return remove(size() - 1);
    }

    /**
     * @return the object on top of the stack, left on it
     * @throws EmptyStackException if the stack is empty
     */
    public Object peek() {
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        return get(size() - 1);
    }

    /**
     * Drops the object on top of the stack.
     * @throws EmptyStackException if the stack is empty
     */
    public void removeTOS() {
        pop();
    }
}
