/*
 * Keeps process-wide settings for an external checkout integration in one singleton: string keys,
 * enums that turn wire strings into states, and in-memory fields for terminal, POS and software
 * ids and flags. The terminalId setter and addTerminalId keep the current id and the terminalIds
 * list in step. Every call that takes a callback completes it at once on the caller's thread.
 * reset reports success with null, while the transaction, refund, cancel, action and fiscalization
 * calls report an ICException saying the feature is unavailable for the kitchen display.
 */
package com.velmeren.Syncronization.Specific.Sumup

import android.content.Context
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBPayment
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.ICException

object SumUpManager {

    const val LOG_PREFIX = "SumUp"

    /**
     * Several keys below have string values that differ from their constant names
     * (SUMUP_DEVICE_STATE_KEY is "DEVICE_STATE_KEY", SUMUP_CHECKOUT_NOT_FOUND is "not_found"), so
     * code that matches stored or broadcast keys must compare against the values, not the names.
     */
    const val SUMUP_SHOUD_REQUEST_FISCALIZATION_INFO_KEY = "SUMUP_SHOUD_REQUEST_FISCALIZATION_INFO_KEY"
    const val SUMUP_SELECTED_DISCOUNT_DID_ARRIVE = "SUMUP_SELECTED_DISCOUNT_DID_ARRIVE"
    const val SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE = "SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE"
    const val SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL = "SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL"
    const val SUMUP_CHANGED_TRANSACTION_STATE = "SUMUP_CHANGED_TRANSACTION_STATE"
    const val SUMUP_CHANGED_SDK_STATE = "SUMUP_CHANGED_SDK_STATE"
    const val SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS = "SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS"
    const val SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME = "SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME"
    const val SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID = "SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID"
    const val SUMUP_DEVICE_STATE_KEY = "DEVICE_STATE_KEY"
    const val SUMUP_TERMINAL_ID_KEY = "SUMUP_TERMINAL_ID_KEY"
    const val SUMUP_POS_ID_KEY = "POS_ID_KEY"
    const val SUMUP_SOFTWARE_ID_KEY = "SUMUP_SOFTWARE_ID_KEY"
    const val SUMUP_SKIP_SIGNIN_KEY = "SUMUP_SKIP_SIGNIN_KEY"
    const val SUMUP_TRANSACTION_STATE_KEY = "TRANSACTION_STATE_KEY"
    const val SUMUP_SDK_STATE_KEY = "SUMUP_SDK_STATE_KEY"
    const val SUMUP_CUSTOMER_INFO_DID_ARRIVE = "SUMUP_CUSTOMER_INFO_DID_ARRIVE"
    const val SUMUP_GETTING_CHECKOUT_NOT_SUPPORTED = "SUMUP_GETTING_CHECKOUT_NOT_SUPPORTED"
    const val SUMUP_CHANGED_DEVICE_STATE = "SUMUP_CHANGED_DEVICE_STATE"
    const val SUMUP_TERMINAL_IDS_KEY = "SUMUP_TERMINAL_IDS_KEY"
    const val SUMUP_SKIP_REWARD_NOTIFICATION_KEY = "SUMUP_SKIP_REWARD_NOTIFICATION_KEY"
    const val SUMUP_CHECKOUT_NOT_FOUND = "not_found"
    const val SUMUP_CHANGED_TERMINAL_IDS = "SUMUP_CHANGED_TERMINAL_IDS"

    /**
     * Insertion-ordered, with no duplicates and no empty strings, because both ways of adding
     * check emptiness and contains first.
     */
    private var terminalIdsValue: MutableList<String> = ArrayList()
    private var terminalIdValue : String? = null
    private var posIdValue : String? = null
    private var softwareIdValue : String? = null
    private var skipSignInValue = false
    private var skipRewardNotificationValue = false
    private var shouldRequestFiscalizationInfoValue : Boolean = false
    private var transactionState : TransactionState = TransactionState.Unknown

    /**
     * Open HashMap with nullable keys and values; it is the payload type of startTransaction and
     * of the callback for the cents-based refund.
     */
    open class ObjectsMap : HashMap<String?, Any?>()

    /**
     * value is the wire string that fromValue matches; messageId defaults to null and no entry
     * sets it.
     */
    enum class DeviceState(val value: String, val messageId: Int? = null) {
        Idle("IDLE"),
        CheckingIn("CHECKING_IN"),
        SelectingDiscount("SELECTING_DISCOUNT"),
        AwaitingPayment("AWAITING_PAYMENT"),
        AwaitingCheckout("AWAITING_CHECKOUT"),
        Unknown("UNKNOWN");

        /**
         * Only CheckingIn and SelectingDiscount block checkout; Unknown does not.
         */
        fun preventsCheckout(): Boolean {
            return this == CheckingIn || this == SelectingDiscount
        }

        /**
         * SelectingDiscount is in both sets, so it blocks checkout yet still accepts updates,
         * while CheckingIn and AwaitingPayment accept no updates.
         */
        fun readyForUpdate(): Boolean {
            return this == AwaitingCheckout || this == SelectingDiscount || this == Idle
        }

        companion object {
            @JvmStatic
            fun fromValue(value: String?): DeviceState {
                // Exact, case-sensitive match on value. Null or an unknown string such as "idle"
                // yields Unknown instead of throwing as valueOf would.
                return values().firstOrNull { it.value == value } ?: Unknown
            }
        }
    }

    /**
     * Has no wire string, so fromValue matches the constant names themselves.
     */
    enum class SDKState {
        Online,
        Unavailable,
        Unknown;

        /**
         * Only Online counts as connected; Unavailable and Unknown both give false.
         */
        val isConnected: Boolean
            get() = (this == Online)

        companion object {
            @JvmStatic
            fun fromValue(sdkStateName: String?): SDKState {
                // "Online" maps to Online, but "ONLINE" or null falls back to Unknown.
                return values().firstOrNull { it.name == sdkStateName } ?: Unknown
            }
        }
    }

    enum class TransactionState(val value: String, val description: Int? = null) {
        CanceledByCustomer("CANCELED_BY_CUSTOMER"),
        CanceledByPos("CANCELED_BY_POS"),
        /**
         * The wire string "DUPLICATE_POS_CHECKOUT_ID" differs from the constant name, so it must
         * be matched by value.
         */
        DuplicateCheckoutId("DUPLICATE_POS_CHECKOUT_ID"),
        CustomerOrDiscountMismatch("CUSTOMER_OR_DISCOUNT_MISMATCH"),
        Started("TRANSACTION_STARTED"),
        Successful("SUCCESSFUL"),
        ScreenTips("SCREEN_TIPS"),
        Error("ERROR"),
        PendingOfflineSelection("PENDING_OFFLINE_SELECTION"),
        Deferred("DEFERRED"),
        Unknown("UNKNOWN");

        /**
         * A duplicate checkout id counts as started in the same way as Started.
         */
        val isStarted: Boolean
            get() = (this == Started || this == DuplicateCheckoutId)

        /**
         * Error and CustomerOrDiscountMismatch are neither started nor canceled, so callers that
         * check only these two flags need to handle them separately.
         */
        val isCanceled: Boolean
            get() = (this == CanceledByCustomer || this == CanceledByPos)

        companion object {
            @JvmStatic
            fun fromValue(value: String?): TransactionState {
                return values().firstOrNull { it.value == value } ?: Unknown
            }
        }
    }
    /**
     * Each action carries the lowercase string that identifies it; runAction takes one of these.
     */
    enum class ActionRequest(val action: String) {
        Skip("pay_skip_user_action"),
        GetState("get_state"),
        AcceptDeferredTransaction("accept_deferred_transaction"),
        DeclineDeferredTransaction("decline_deferred_transaction")
    }

    @JvmStatic
    fun start(context: Context?) {}
    @JvmStatic
    fun stop() {}
    @JvmStatic
    fun reconnect() {}

    var softwareId : String?
    @JvmStatic
    get() { return softwareIdValue }
    @JvmStatic
    set(value) {
        softwareIdValue = value
    }
    var terminalId : String?
    @JvmStatic
    get() { return terminalIdValue }
    @JvmStatic
    set(value) {
        terminalIdValue = value
        // Example: with list ["A"], setting "B" gives ["A","B"], and setting "A" again leaves the
        // list unchanged. Null or "" still replaces terminalId but adds nothing to the list.
        if (!value.isNullOrEmpty() && !terminalIdsValue.contains(value)) {
            terminalIdsValue.add(value)
        }
    }

    @JvmStatic
    val terminalIds: List<String>
        get() {
            // Returns a snapshot copy, so callers can't change the internal list, and later
            // additions don't show up in a list they already hold.
            return terminalIdsValue.toList()
        }

    @JvmStatic
    fun clearTerminalIds() {
        // terminalIdValue is left untouched, so terminalId may still name an id that is no longer
        // listed.
        terminalIdsValue.clear()
    }
    @JvmStatic
    fun addTerminalId(terminalId:String) {
        // Empty or already-listed ids are ignored completely, so they never change terminalId
        // either.
        if (terminalId.isNotEmpty() && !terminalIdsValue.contains(terminalId)) {
            terminalIdsValue.add(terminalId)
            // Only an id added while terminalId is null or empty becomes current. Example: from
            // empty state, adding "A" then "B" leaves terminalId "A" and the list ["A","B"].
            if (terminalIdValue.isNullOrEmpty()) {
                terminalIdValue = terminalId
            }
        }
    }

    @JvmStatic
    var posId: String?
        get() {
            return posIdValue
        }
        set(posId) {
            posIdValue = posId
        }

    /**
     * The skip flags live only in memory, start as false and return to false in a new process.
     */
    @JvmStatic
    fun shouldSkipSignIn(): Boolean {
        return skipSignInValue
    }
    @JvmStatic
    fun setShouldSkipSignIn(skipSignIn: Boolean) {
        skipSignInValue = skipSignIn
    }
    @JvmStatic
    fun shouldSkipRewardNotification(): Boolean {
        return skipRewardNotificationValue
    }
    @JvmStatic
    fun setShouldSkipRewardNotification(skipRewardNotification: Boolean) {
        skipRewardNotificationValue = skipRewardNotification
    }
    @JvmStatic
    fun shouldRequestFiscalizationInfo(): Boolean {
        return false
    }
    @JvmStatic
    fun setShouldRequestFiscalizationInfo(shouldRequestFiscalizationInfo: Boolean) {
        shouldRequestFiscalizationInfoValue = shouldRequestFiscalizationInfo
    }

    /**
     * Succeeds at once with null and clears none of the stored ids, flags or states.
     */
    @JvmStatic
    fun reset(callback: Callback<Any?>) {
        callback.onSuccess(null)
    }

    /**
     * Returns false whatever terminalId or deviceState hold; the availability and provider flags
     * below behave the same way.
     */
    @JvmStatic
    val isDeviceAvailable:Boolean
        get(){ return false }

    @JvmStatic
    val isAvailable:Boolean
        get(){ return false }

    @JvmStatic
    val isCustomerTerminalConnected:Boolean
        get(){ return false }

    @JvmStatic
    val isSumUpConfiguration:Boolean
        get(){ return false }
    /**
     * Returns the stored state, which starts as Unknown; no member of this object assigns it.
     */
    @JvmStatic
    fun getsTransactionState():TransactionState {
        return transactionState
    }

    @JvmStatic
    val isPaymentProvider:Boolean
        get() { return false }

    @JvmStatic
    val isLoyaltyProvider: Boolean
        get(){ return false }

    @JvmStatic
    val isManualPaymentAvailable:Boolean
        get(){ return false }

    @JvmStatic
    val isSumupDevice:Boolean
        get(){ return false }
    @JvmStatic
    fun updateLineItems(order:DBOrder){ }
    /**
     * Plain stored value with pass-through accessors; it starts as null.
     */
    var lastSelectedDiscountName : String? = null
    @JvmStatic
    get() { return field }
    @JvmStatic
    set(value) {
        field = value
    }
    @JvmStatic
    fun broadcastDiscountIfMatched(externalId:String) {

    }
    @JvmStatic
    fun sendPosOrderCompleteNotification(posCheckoutId:String) {}

    /**
     * Starts as Unknown and changes only when a caller assigns it; its preventsCheckout and
     * readyForUpdate checks then apply to that value.
     */
    @JvmStatic
    var deviceState: DeviceState = DeviceState.Unknown

    @JvmStatic
    fun cancelCurrentTransaction() { }

    /**
     * Fails through onError before returning, and onSuccess is never called, so a caller's success
     * path does not run for any input.
     */
    @JvmStatic
    fun startTransaction(transactionData:ObjectsMap, sumUpManagerCompletionHandler: Callback<Map<String?, Any?>?>){
        sumUpManagerCompletionHandler.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    @JvmStatic
    fun findTransaction(posCheckoutId:String,sumUpManagerCompletionHandler: Callback<Map<String?, Any?>?>) {
        sumUpManagerCompletionHandler.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    @JvmStatic
    @JvmOverloads
    fun refund(payments:List<DBPayment>, completion: Callback<Map<DBPayment?, Any?>?>, paymentResponseObjectsMap: Map<DBPayment?, Any?> = HashMap<DBPayment?,Any?>()) {
        completion.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    @JvmStatic
    fun refund(cents: Long, forTransactionCode: String, completion: Callback<ObjectsMap?>) {
        completion.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    /**
     * checkoutId is typed Any and is not read; the call fails the same way for every value.
     */
    @JvmStatic
    fun cancelTransaction(checkoutId: Any, sumUpManagerCompletionHandler: Callback<Any?>) {
        sumUpManagerCompletionHandler.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    @JvmStatic
    fun skipWaitingForUserAction(sumUpManagerCompletionHandler: Callback<Any?>) {
        sumUpManagerCompletionHandler.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    /**
     * Fails for every ActionRequest, GetState included, so no state query reaches the callback's
     * success path.
     */
    @JvmStatic
    fun runAction(action: ActionRequest, sumUpManagerCompletionHandler: Callback<Any?>): Unit {
        sumUpManagerCompletionHandler.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    @JvmStatic
    fun requestFiscalizationInfoFor(checkoutReference:String,order: DBOrder, sumUpManagerCompletionHandler: Callback<Any?>): Unit {
        sumUpManagerCompletionHandler.onError(ICException("SumUp is not available for kitchenDisplay"))
    }
    @JvmStatic
    val baseUrl: String
        get(){ return "" }

    @JvmStatic
    val fullSecretKey: String
        get(){ return "" }
}
