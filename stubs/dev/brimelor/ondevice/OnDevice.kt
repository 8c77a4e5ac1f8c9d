// Stand-in for the on-device inference library `dev.brimelor.ondevice`, which fronts the phone's
// own model (Gemini Nano through Android's AICore, Apple's Foundation Model on iOS). No registry
// serves it and no device model runs here, so this file holds only the members the adapter calls.
// Its generator answers with the last user turn of the request, cut to maxTokens words.
package dev.brimelor.ondevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

enum class OnDeviceStatus {
    AVAILABLE,
    UNAVAILABLE,
}

/** The stand-in's model is always there. */
suspend fun checkOnDeviceStatus(): OnDeviceStatus = OnDeviceStatus.AVAILABLE

data class OnDeviceRequest(
    val prompt: String,
    val systemInstruction: String?,
    val temperature: Double?,
    val maxTokens: Int?,
)

/** Counts the whitespace-separated words of the system instruction and the prompt. */
suspend fun countOnDeviceTokens(request: OnDeviceRequest): Int =
    words(request.systemInstruction.orEmpty()).size + words(request.prompt).size

class OnDeviceModelInfo(
    val id: String,
    val contextLength: Int,
    val maxOutputTokens: Int,
) {
    companion object {
        val geminiNano: OnDeviceModelInfo = OnDeviceModelInfo("gemini-nano", 4096, 256)
        val appleFoundation: OnDeviceModelInfo = OnDeviceModelInfo("apple-foundation", 4096, 1024)
    }
}

/** The JVM stand-in plays an Android phone. */
val OnDeviceModelInfo.Companion.platformDefault: OnDeviceModelInfo
    get() = geminiNano

class OnDeviceResponse(val text: String)

sealed class OnDeviceChunk {
    data class Delta(val text: String) : OnDeviceChunk()

    data class Done(val finishReason: OnDeviceFinishReason) : OnDeviceChunk()
}

enum class OnDeviceFinishReason {
    STOP,
    LENGTH,
    OTHER,
}

class OnDeviceInferenceException(message: String?, cause: Throwable? = null) : Exception(message, cause)

interface OnDeviceGenerator {
    suspend fun generate(request: OnDeviceRequest): OnDeviceResponse

    fun generateStream(request: OnDeviceRequest): Flow<OnDeviceChunk>

    fun close()
}

fun createOnDeviceGenerator(): OnDeviceGenerator = EchoGenerator()

private fun words(text: String): List<String> = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

private class EchoGenerator : OnDeviceGenerator {
    @Volatile
    private var closed = false

    override suspend fun generate(request: OnDeviceRequest): OnDeviceResponse =
        OnDeviceResponse(reply(request).first.joinToString(" "))

    override fun generateStream(request: OnDeviceRequest): Flow<OnDeviceChunk> = flow {
        val (words, reason) = reply(request)
        words.forEachIndexed { i, word -> emit(OnDeviceChunk.Delta(if (i == 0) word else " $word")) }
        emit(OnDeviceChunk.Done(reason))
    }

    override fun close() {
        closed = true
    }

    private fun reply(request: OnDeviceRequest): Pair<List<String>, OnDeviceFinishReason> {
        if (closed) throw OnDeviceInferenceException("The on-device generator is closed")
        val turn = request.prompt.substringAfterLast("User: ", "").substringBefore("\nAssistant: ")
        val words = words(turn)
        if (words.isEmpty()) throw OnDeviceInferenceException("The prompt has no user text")
        val max = request.maxTokens
        return if (max != null && words.size > max) {
            words.take(max) to OnDeviceFinishReason.LENGTH
        } else {
            words to OnDeviceFinishReason.STOP
        }
    }
}
