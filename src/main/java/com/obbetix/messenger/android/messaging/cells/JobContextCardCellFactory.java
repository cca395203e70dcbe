package com.obbetix.messenger.android.messaging.cells;

/**
 * This is the companion factory class for creating chat cells to display properties of the current triage job.
 */

public class JobContextCardCellFactory extends JobCardCellFactory {

    /**
     * Hides JobCardCellFactory.MIME_TYPE, so context cards get their own MIME type.
     */
    public static final String MIME_TYPE = "text/triage_job_context";

}
