package com.norratec.xtreamtv.ui

/**
 * Top-level and public, so another top-level TAG in this package would not compile.
 */
const val TAG = "MAIN_ACTIVITY"
