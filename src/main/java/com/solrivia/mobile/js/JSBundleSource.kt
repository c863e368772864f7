package com.solrivia.mobile.js

import com.solrivia.ktx.compareVersions
import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.js.modules.AppDataService
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.js.modules.closeTrackedHttpClient
import com.solrivia.mobile.js.modules.createTrackedHttpClient
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinBundleLoadError
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/**
 * Where the engine's bundle comes from: the bundle CDN ([BuildKonfig.BUNDLE_URL]) when it holds a
 * version newer than the one at hand, else nothing new (the engine then runs its cache or seed
 * assets). Bundles that ran are cached under [cachePath]; load failures are logged.
 */
class JSBundleSource(
    private val cachePath: String,
    private val appDataService: AppDataService,
    private val logService: LogService,
) {
    /** The bundle's `info.json`. */
    @Serializable
    data class Info(val version: String? = null)

    sealed class Result {
        data class Success(val bundle: String, val info: Info) : Result()

        /** The CDN has no version newer than the one the caller holds. */
        object NotModified : Result()

        data class Failure(val error: String) : Result()
    }

    private val cacheDir get() = File(cachePath, CACHE_DIR)
    private val bundleFile get() = File(cacheDir, BUNDLE_FILE)
    private val infoFile get() = File(cacheDir, INFO_FILE)

    private val clientLock = Any()
    private var client: HttpClient? = null

    private fun client(): HttpClient = synchronized(clientLock) {
        client ?: createTrackedHttpClient { SharedHttpClients.applyConfig(this) }.also { client = it }
    }

    /** Asks the CDN for its `info.json` and, when its version is newer than [currentVersion], the bundle. */
    suspend fun load(currentVersion: String?): Result = try {
        val http = client()
        val infoResponse = http.get("${BuildKonfig.BUNDLE_URL}/$INFO_FILE")
        check(infoResponse.status.isSuccess()) { "info.json: HTTP ${infoResponse.status.value}" }
        val info = defaultJson.decodeFromString(Info.serializer(), infoResponse.bodyAsText())
        if (info.version == null || currentVersion != null && info.version.compareVersions(currentVersion) <= 0) {
            Result.NotModified
        } else {
            val bundleResponse = http.get("${BuildKonfig.BUNDLE_URL}/$BUNDLE_FILE")
            check(bundleResponse.status.isSuccess()) { "bundle.js: HTTP ${bundleResponse.status.value}" }
            Result.Success(bundleResponse.bodyAsText(), info)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        val error = e.message ?: e.toString()
        runCatching {
            logService.send(kotlinBundleLoadError("bundle-load-failed", error, logContextFromAppData(appDataService)()))
        }
        Result.Failure(error)
    }

    /**
     * Stores a bundle that ran, with its info; each file is written aside and then renamed into
     * place. A failed write only leaves the cache as it was.
     */
    fun saveBundleToCache(bundle: String, info: Info) {
        runCatching {
            cacheDir.mkdirs()
            writeReplacing(bundleFile, bundle)
            writeReplacing(infoFile, defaultJson.encodeToString(Info.serializer(), info))
        }
    }

    fun getBundleFromCache(): String? = runCatching { bundleFile.takeIf { it.isFile }?.readText() }.getOrNull()

    fun getInfoFromCache(): Info? = runCatching {
        infoFile.takeIf { it.isFile }?.readText()?.let { defaultJson.decodeFromString(Info.serializer(), it) }
    }.getOrNull()

    fun close() {
        synchronized(clientLock) {
            client?.let(::closeTrackedHttpClient)
            client = null
        }
    }

    private fun writeReplacing(target: File, text: String) {
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(target)) {
            target.delete()
            check(tmp.renameTo(target)) { "cannot write ${target.path}" }
        }
    }

    private companion object {
        const val CACHE_DIR = "solrivia-bundle"
        const val BUNDLE_FILE = "bundle.js"
        const val INFO_FILE = "info.json"
    }
}
