/*
 * Receives analytics events; AnalyticsUploader implements it by storing them for upload.
 */
package fi.selbenix.ads;

interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
