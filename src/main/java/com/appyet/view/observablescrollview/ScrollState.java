package com.appyet.view.observablescrollview;

/** Which way a finished touch moved the content: UP when the finger moved up. */
public enum ScrollState {
    STOP, UP, DOWN
}
