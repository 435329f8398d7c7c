package com.alsator.book.content;

/** Severity of a status word. */
public enum Mark {

    /** Making FE. */
    RUNNING,

    /** Working, but not producing right now. */
    IDLE,

    /** Running below what it could. */
    CAUTION,

    /** It refuses to run. */
    FAULT
}
