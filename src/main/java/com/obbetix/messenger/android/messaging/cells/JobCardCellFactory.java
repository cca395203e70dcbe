package com.obbetix.messenger.android.messaging.cells;

/**
 * This is the companion factory class for creating chat cells to display properties of a triage job.
 */

public class JobCardCellFactory {

    /**
     * JobContextCardCellFactory declares its own MIME_TYPE, which hides this one rather than
     * overriding it. The value used depends on the class named at the reference.
     */
    public static final String MIME_TYPE = "text/triage_job";

    /**
     * Cell state for job cards
     */
    public static class JobInfo {

        /**
         * Holds the state of one job card. Every field starts out null.
         */
        public JobInfo() {

        }

        private String jobId;
        private String jobNumber;
        private String vehicleRego;
        private String vin;

    }

}
