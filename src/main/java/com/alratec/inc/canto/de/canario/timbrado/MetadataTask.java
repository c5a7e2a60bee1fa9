package com.alratec.inc.canto.de.canario.timbrado;

import android.os.AsyncTask;

/**
 * Base of the track info lookups, so a screen can hold and cancel whichever one runs.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
