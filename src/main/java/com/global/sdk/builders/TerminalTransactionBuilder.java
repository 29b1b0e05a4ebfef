/*
 * Collects the settings of one terminal command through chained setters and exposes them through
 * getters to subclasses and to validation. The self type T lets every with and set method return
 * the concrete subclass, so a chain such as withTotalAmount(...).withClerkId(...) keeps access to
 * subclass methods. The command type is fixed at construction. Every other field starts null and
 * stays null until its setter runs, so null means "not supplied". A few setters convert their
 * input before storing it: display options become their integer value, booleans become 1 or 0, and
 * transaction numbers are zero padded.
 */
package com.global.sdk.builders;

import com.global.sdk.abstractions.ITerminalResponse;
import com.global.sdk.entities.enums.CommandType;
import com.global.sdk.entities.enums.DisplayOption;
import com.global.sdk.entities.enums.FileType;

import java.math.BigDecimal;

/**
 * Responses are typed as ITerminalResponse through the base builder's type parameter. The
 * unchecked (T) this casts below hold only when a subclass names itself as T.
 */
public abstract class TerminalTransactionBuilder<T extends TerminalTransactionBuilder<T>> extends TerminalBaseBuilder<ITerminalResponse> {
    /**
     * Only the constructor sets this. Validations reads it through getCommandType when a builder
     * has no non-null field of a rule's flag type.
     */
    protected CommandType _type;
    /**
     * Validation rules look these fields up by their exact names, underscore included, and drop
     * the first character to build error messages. Renaming a field therefore makes any rule that
     * names it fail its check.
     */
    protected Long _requestId;
    protected String _ecrId;
    protected Integer _clerkId;
    protected String _terminalDate;
    protected String _merchantNumber;
    protected String _deviceSerialNum;
    protected String _batch;
    protected String _invoiceNbr;
    protected String _referenceNumber;
    protected String _tranNo;
    protected String _reportType;
    protected String _reportOutput;
    protected String _password;
    protected String _paramList;
    protected String _tokenValue;
    protected String _cardOnFileIndicator;
    protected String _cardBrandTransId;
    /**
     * This field and _cardIsHSAFSA hold 1 for true, 0 for false and null when unset, as their
     * Boolean setters write them.
     */
    protected Integer _tokenRequest;
    /**
     * Holds DisplayOption.getValue() rather than the enum, so the getter returns the raw integer.
     */
    protected Integer _displayOption;
    protected FileType _fileType;
    protected String _content;
    protected Integer _slotNum;
    protected String _data;
    /**
     * Amounts are kept exactly as passed in; this class applies no scale, rounding or sign check.
     */
    protected BigDecimal _totalAmount;
    protected BigDecimal _cashBackAmount;
    protected Integer _cardIsHSAFSA;
    protected BigDecimal _prescriptionAmount;
    protected BigDecimal _clinicAmount;
    protected BigDecimal _dentalAmount;
    protected BigDecimal _visionOpticalAmount;
    /**
     * These two timeouts have public getters, unlike most fields here, whose getters are
     * protected.
     */
    protected Integer _statusTimeout;
    protected Integer _dataTimeout;

    public Integer getStatusTimeout() {
        return _statusTimeout;
    }

    public Integer getDataTimeout() {
        return _dataTimeout;
    }

    /**
     * This getter is public so Validations can read the command type of any
     * TerminalTransactionBuilder without reflection.
     */
    public CommandType getCommandType() {
        return _type;
    }

    /**
     * A null command type is stored as is. Validations then skips any rule it would only have
     * matched through the command type.
     */
    public TerminalTransactionBuilder(CommandType commandType) {
        _type = commandType;
    }

    protected String getReferenceNumber() {
        return _referenceNumber;
    }

    protected String getEcrId() {
        return _ecrId;
    }

    protected Long getRequestId() {
        return this._requestId;
    }

    protected String getBatchNumber() {
        return this._batch;
    }

    protected Integer getDisplayOption() {
        return _displayOption;
    }

    protected FileType getFileType() {
        return _fileType;
    }

    protected Integer getSlotNumber() {
        return _slotNum;
    }

    protected BigDecimal getTotalAmount() {
        return _totalAmount;
    }

    protected BigDecimal getCashBackAmount() {
        return _cashBackAmount;
    }

    protected Integer getClerkId() {
        return _clerkId;
    }

    protected Integer getTokenRequest() {
        return _tokenRequest;
    }

    protected String getTokenValue() {
        return _tokenValue;
    }

    protected String getInvoiceNumber() {
        return _invoiceNbr;
    }

    protected String getTransactionNumber() {
        return _tranNo;
    }

    protected String getReportOutput() {
        return _reportOutput;
    }

    protected String getReportType() {
        return _reportType;
    }

    protected Integer getCardIsHSAFSA() {
        return _cardIsHSAFSA;
    }

    protected BigDecimal getPrescriptionAmount() {
        return _prescriptionAmount;
    }

    protected BigDecimal getClinicAmount() {
        return _clinicAmount;
    }

    protected BigDecimal getDentalAmount() {
        return _dentalAmount;
    }

    protected BigDecimal getVisionOpticalAmount() {
        return _visionOpticalAmount;
    }

    protected String getCardOnFileIndicator() {
        return _cardOnFileIndicator;
    }

    protected String getCardBrandTransId() {
        return _cardBrandTransId;
    }

    protected String getMerchantNumber() {
        return _merchantNumber;
    }

    protected String getTerminalDate() {
        return _terminalDate;
    }

    protected String getDeviceSerialNum() {
        return _deviceSerialNum;
    }

    protected String getData() {
        return _data;
    }

    protected String getPassword() {
        return _password;
    }



    /**
     * Returning (T) this instead of this keeps chained calls typed as the subclass. Every setter
     * below follows the same pattern and overwrites any earlier value.
     */
    @SuppressWarnings({ "unchecked" })
    public T setTerminalStatusTimeout(Integer val) {
        _statusTimeout = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T setDataTimeout(Integer val) {
        _dataTimeout = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withReferenceNumber(String val) {
        _referenceNumber = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withEcrId(String val) {
        _ecrId = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withRequestId(Long val)  {
        this._requestId = val;
        return  (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withBatchNumber(String val)  {
        this._batch = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withDisplayOption(DisplayOption val) {
        // A null option clears the field instead of failing.
        _displayOption = val == null ? null : val.getValue();
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withFileType(FileType val) {
        _fileType = val;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withContent(String val) {
        _content = val;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withSlotNumber(Integer val) {
        _slotNum = val;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withTotalAmount(BigDecimal amount) {
        _totalAmount = amount;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withCashBackAmount(BigDecimal amount) {
        _cashBackAmount = amount;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withClerkId(Integer val) {
        _clerkId = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withTokenRequest(Boolean val) {
        _tokenRequest = val == null ? null : val ? 1 : 0;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withTokenValue(String val) {
        _tokenValue = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withInvoiceNumber(String val) {
        _invoiceNbr = val;
        return (T) this;
    }

    /**
     * Trace: "12" parses to 12 and formats as "0012". "00012" also becomes "0012", because parsing
     * drops the leading zeros. "12345" stays "12345", since %04d only pads. "-5" becomes "-005".
     * Text that is not a whole number, such as "12a", makes Integer.parseInt throw
     * NumberFormatException before the field is assigned.
     */
    @SuppressWarnings({ "unchecked" })
    public T withTransactionNumber(String val) {
        // create 4 digits string with leading zeroes
        // using %04d
        // 0001, 0002, 0003, 0012, etc
        _tranNo = val != null
                ? String.format("%04d",Integer.parseInt(val))
                : null;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withReportOutput(String val) {
        _reportOutput = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withReportType(String val) {
        _reportType = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withCardIsHSAFSA(Boolean val) {
        _cardIsHSAFSA = val == null ? null : val ? 1 : 0;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withPrescriptionAmount(BigDecimal amount) {
        _prescriptionAmount = amount;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withClinicAmount(BigDecimal amount) {
        _clinicAmount = amount;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withDentalAmount(BigDecimal amount) {
        _dentalAmount = amount;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withVisionOpticalAmount(BigDecimal amount) {
        _visionOpticalAmount = amount;
        return (T)this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withCardOnFileIndicator(String val) {
        _cardOnFileIndicator = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withCardBrandTransId(String val) {
        _cardBrandTransId = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withMerchantNumber(String val) {
        _merchantNumber = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withTerminalDate(String val) {
        _terminalDate = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withDeviceSerialNum(String val) {
        _deviceSerialNum = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withParamList(String val) {
        _paramList = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withPassword(String val) {
        _password = val;
        return (T) this;
    }

    @SuppressWarnings({ "unchecked" })
    public T withData(String val) {
        _data = val;
        return (T) this;
    }




}
