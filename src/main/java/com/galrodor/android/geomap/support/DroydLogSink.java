/*
 * Forwards each Log2 message with its throwable to android.util.Log under one fixed tag, picking
 * the Android method by the message's level.
 */
package com.galrodor.android.geomap.support;

import android.util.Log;

import com.galrodor.debug.Log2;
import com.galrodor.debug.Logger;

/**
 * Leitet die Meldungen von Log2 mit einem Tag an android.util.Log weiter.
 */
public class DroydLogSink implements Logger {
	protected String tag;

	public DroydLogSink(String tag) {
		this.tag = tag;
	}

	public void log(int level, String msg, Throwable thr) {
		switch (level) {
		case Log2.ERROR: Log.e(tag, msg, thr); break;
		case Log2.WARNING: Log.w(tag, msg, thr); break;
		case Log2.INFO: Log.i(tag, msg, thr); break;
		case Log2.DEBUG: Log.d(tag, msg, thr); break;
		// Any level other than the four named ones, including unknown values, is logged as
		// verbose.
		default: Log.v(tag, msg, thr);
		}
	}
}
