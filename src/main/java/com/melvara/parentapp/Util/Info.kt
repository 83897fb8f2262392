/*
 * Holds the six text fields of one status reply; the empty constructor blanks them for later
 * assignment.
 */
package com.melvara.parentapp.Util

class Info(

    var status: String,
    var message: String,
    var transactionID: String,
    var mac: String,
    var trackingNumber: String,
    var deliveredDate: String
) {
    constructor() : this("", "", "","","","")
}
