package com.solrivia.mobile.ads

// No-op body used by FetchLogTransport.post
internal val fetchLogTransportNoOpPost: suspend (String) -> Unit = { }
