package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, each asked over TCP.
 * Where the device reports none, the lookup keeps the resolver it has.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetwork is null when offline, and getLinkProperties can return null for a network that
    // has gone, so each step is null-safe.
    val dnsServers = connectivityManager.activeNetwork?.let { connectivityManager.getLinkProperties(it) }?.dnsServers
    if (dnsServers.isNullOrEmpty()) {
        return
    }
    // ExtendedResolver tries the servers in turn, so one unreachable server does not fail the
    // lookup.
    setResolver(ExtendedResolver(dnsServers.map { server -> SimpleResolver(server).apply { setTCP(true) } }))
}
