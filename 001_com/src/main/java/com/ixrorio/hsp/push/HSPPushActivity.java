package com.ixrorio.hsp.push;

/** placeholder until the push branch lands */
public class HSPPushActivity extends android.app.Activity {}
