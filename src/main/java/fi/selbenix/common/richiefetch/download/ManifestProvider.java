package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

/**
 * Supplies the manifest of a download, from the network, the disk or memory.
 */
public interface ManifestProvider {
    interface Completion {
        /**
         * Check success before relying on manifest.
         */
        void onComplete(Manifest manifest, boolean success);
    }

    void start(Completion completion);

    void cancel();
}
