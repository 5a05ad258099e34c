/*
 * Declares the four callback groups the app registers through Hapi; EventHandler delivers each
 * call on its single event thread.
 */
package com.braberix.api;

import java.util.List;

/** The callbacks through which the API reports to the app. */
public interface Events {

    /**
     * Required is the one group HapiFactory.getAsyncInterface takes when building the API; the
     * other groups are added through Hapi.
     */
    interface Required {
        void signatureRequired(SignatureRequest signatureRequest, Device device);

        void endOfTransaction(TransactionResult transactionResult, Device device);

        void deviceDiscoveryFinished(List<Device> devices);
    }

    interface Status {
        void connectionStatusChanged(ConnectionStatus status, Device device);

        void currentTransactionStatus(StatusInfo statusInfo, Device device);
    }

    interface PendingResults {
        void pendingTransactionResult(Device device);

        void transactionResultReady(TransactionResult transactionResult, Device device);
    }

    interface Log {
        void deviceLogsReady(String logs, Device device);

        void onMessageLogged(LogLevel logLevel, String message);
    }
}
