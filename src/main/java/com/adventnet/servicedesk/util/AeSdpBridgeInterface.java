package com.adventnet.servicedesk.util;

/**
 * What the settings pages may ask of the mail fetching side; the implementation is loaded by name.
 */
public interface AeSdpBridgeInterface {
    /** Lets mail fetching resume after it stopped on a full mailbox quota. */
    void clearOutOfQuotaFlag() throws Exception;
}
