/*
 * Bundles an order with the receipt render mode and receipt type to print it in.
 */
package com.velmeren.Syncronization.Specific.Sumup

import com.velmeren.DB.Models.DBOrder
import com.velmeren.Devices.Printer.ReceiptSettings

data class PrintRequest(
    val order: DBOrder,
    val mode: ReceiptSettings.RenderMode,
    val type: ReceiptSettings.ReceiptType,
)
