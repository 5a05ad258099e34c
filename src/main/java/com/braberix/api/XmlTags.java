package com.braberix.api;

/** Element names of the XML detail blocks that the card reader and this client exchange. */
enum XmlTags {
    StatusCode, StatusMessage, CancelAllowed, TransactionResultPending, Data,
    TransactionType, Currency, RequestedAmount, GratuityAmount, GratuityPercentage, TotalAmount, DueAmount,
    TransactionID, OriginalEFTTransactionID, EFTTimestamp, AuthorisationCode, CardSchemeName, CardTypeId,
    ErrorMessage, CustomerReference, BudgetNumber, ChipTransactionReport, RecoveredTransaction,
    BalanceAmount, BalanceCurrency, SignatureTimeout,
    SerialNumber, BatteryStatus, BatterymV, BatteryCharging, ExternalPower, ApplicationName, ApplicationVersion, BluetoothName;

    /**
     * The element name is the constant name, so renaming a constant changes the tag. Spelling and
     * case must match the card reader's.
     */
    String getTag() {
        return name();
    }
}
