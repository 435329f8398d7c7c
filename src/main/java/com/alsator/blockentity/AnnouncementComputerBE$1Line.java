package com.alsator.blockentity;

import com.alsator.pa.Verbalizer;

/** A sensor reading and whether it is tripped. */
record Line(Verbalizer.Reading reading, boolean tripped) {}
