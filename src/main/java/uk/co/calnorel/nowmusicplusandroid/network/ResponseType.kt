package uk.co.calnorel.nowmusicplusandroid.network

/** The request types under the name the Kotlin screens use. */
typealias ResponseType = app.analytics.transport.RequestType
