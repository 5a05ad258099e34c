package com.braberix.api;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The result of a financial request: the binary fields of the response and the tags of its XML
 * detail block. Amounts are in minor units; the timestamp is yyyyMMddHHmmss.
 */
public final class TransactionResult {
    private final Map<String, ?> map;

    TransactionResult(Map<String, ?> map) {
        this.map = map;
    }

    /**
     * Keys must be XmlTags or ParsingRule, as StatusInfo.text requires.
     */
    private String text(Object key) {
        return StatusInfo.text(map, key);
    }

    /**
     * Missing or blank gives null. Otherwise the value is trimmed and parsed, so non-digit text
     * throws NumberFormatException. Example: " 1250 " gives 1250 minor units.
     */
    private BigInteger amount(Object key) {
        String value = text(key);
        return Util.isNotBlank(value) ? new BigInteger(value.trim()) : null;
    }

    public FinancialStatus getFinStatus() {
        return FinancialStatus.get(text(ParsingRule.FINANCIAL_STATUS));
    }

    public String getStatusMessage() {
        return text(XmlTags.StatusMessage);
    }

    /** Sale, Refund, SaleReversal, RefundReversal or FinancialInitialisation, as the card reader reports it. */
    public String getType() {
        String type = text(XmlTags.TransactionType);
        // Never null: a missing tag gives "Unknown".
        return type != null ? type : "Unknown";
    }

    /** The currency reported, or the first known currency when the result names none. */
    public Currency getCurrency() {
        Currency currency = Currency.get(text(XmlTags.Currency));
        // The fallback depends on the declaration order of Currency, since its first constant is
        // used.
        return currency != null ? currency : Currency.values()[0];
    }

    public BigInteger getRequestedAmount() {
        return amount(XmlTags.RequestedAmount);
    }

    public BigInteger getGratuityAmount() {
        return amount(XmlTags.GratuityAmount);
    }

    public String getGratuityPercentage() {
        return text(XmlTags.GratuityPercentage);
    }

    /** The total of the XML block, else the authorised amount of the binary fields. */
    public BigInteger getTotalAmount() {
        // The XML total wins whenever present, even if the binary authorised amount differs.
        BigInteger total = amount(XmlTags.TotalAmount);
        return total != null ? total : amount(ParsingRule.AUTHORISED_AMOUNT);
    }

    public BigInteger getDueAmount() {
        return amount(XmlTags.DueAmount);
    }

    /** The id the point of sale gave the transaction, when it sent one. */
    public String getTransactionID() {
        return text(XmlTags.TransactionID);
    }

    /** The card reader's id of the transaction, which a reversal names as its original. */
    public String geteFTTransactionID() {
        return text(ParsingRule.TRANSACTION_ID);
    }

    public String getOriginalEFTTransactionID() {
        return text(XmlTags.OriginalEFTTransactionID);
    }

    /** When the card reader made the result; now, when it gave no time. */
    public Date geteFTTimestamp() {
        // The format is built per call and parses in the device's default time zone. It is
        // lenient, so an out-of-range day rolls into the next month instead of failing.
        String value = text(XmlTags.EFTTimestamp);
        try {
            if (Util.isNotBlank(value)) return new SimpleDateFormat("yyyyMMddHHmmss").parse(value);
        } catch (ParseException e) {
            Logger.Log(LogLevel.Debug, "Invalid EFTTimestamp " + value);
        }
        // Never null: a blank or unparseable timestamp gives the current time.
        return new Date();
    }

    public String getAuthorisationCode() {
        return text(XmlTags.AuthorisationCode);
    }

    public String getCardSchemeName() {
        return text(XmlTags.CardSchemeName);
    }

    public String getCardTypeId() {
        return text(XmlTags.CardTypeId);
    }

    public String getErrorMessage() {
        return text(XmlTags.ErrorMessage);
    }

    public String getCustomerReference() {
        return text(XmlTags.CustomerReference);
    }

    public String getBudgetNumber() {
        return text(XmlTags.BudgetNumber);
    }

    public String getChipTransactionReport() {
        return text(XmlTags.ChipTransactionReport);
    }

    public String getMerchantReceipt() {
        return text(ParsingRule.MERCHANT_RECEIPT_DATA);
    }

    public String getCustomerReceipt() {
        return text(ParsingRule.CUSTOMER_RECEIPT_DATA);
    }

    public boolean isRecoveredTransaction() {
        return StatusInfo.flag(map, XmlTags.RecoveredTransaction);
    }

    public boolean isBalanceSet() {
        return getBalance() != null;
    }

    public Balance getBalance() {
        // A balance exists only with BalanceAmount. A missing or unknown BalanceCurrency falls
        // back to getCurrency, which itself falls back to the first currency.
        BigInteger amount = amount(XmlTags.BalanceAmount);
        Currency currency = Currency.get(text(XmlTags.BalanceCurrency));
        return amount != null ? new Balance(amount, currency != null ? currency : getCurrency()) : null;
    }

    public DeviceStatus getDeviceStatus() {
        // A new object each call, reading the same map.
        return new DeviceStatus(map);
    }

    @Override
    public String toString() {
        return "TransactionResult{type='" + getType() + "', finStatus=" + getFinStatus() + ", statusMessage='" + getStatusMessage()
                + "', totalAmount=" + getTotalAmount() + ", currency=" + getCurrency() + ", eFTTransactionID='" + geteFTTransactionID()
                + "', recovered=" + isRecoveredTransaction() + '}';
    }
}
