package com.Alnonor.Williams.Songs;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The screen keeps the running one in a single field, whatever it
 * reads, so that cancelling the progress dialog or leaving the screen can stop it; a cancelled
 * task never calls its callback.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
