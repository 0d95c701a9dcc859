/*
 * Plants PscReleaseLogNew so that every later Timber call is also queued for psc_log.txt.
 */
package com.alverio.qicoDirect;

import timber.log.Timber;

final class TimberLogImplementation implements TimberLog {
    public static void init(PscApplication application) {
        Timber.plant(new PscReleaseLogNew(application));
    }
}
