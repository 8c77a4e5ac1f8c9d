/*
 * Checks OnDeviceLLMClient against two generators: the stub generator, which echoes the last user
 * turn word by word, and FailingGenerator, which throws a chosen exception. The tests cover plain
 * and streamed answers, the refusal of tools, closing, and how failures are wrapped or passed on.
 * A last test covers the executor that serves on-device models through this client.
 */
package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.clients.LLMClientException
import ai.koog.prompt.params.LLMParams
import ai.koog.prompt.streaming.StreamFrame
import dev.brimelor.ondevice.OnDeviceChunk
import dev.brimelor.ondevice.OnDeviceFinishReason
import dev.brimelor.ondevice.OnDeviceGenerator
import dev.brimelor.ondevice.OnDeviceInferenceException
import dev.brimelor.ondevice.OnDeviceRequest
import dev.brimelor.ondevice.OnDeviceResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class OnDeviceLLMClientTest {
    private val question = prompt("p") {
        system("Be brief.")
        user("one two three")
    }
    private val model = OnDeviceModels.Default
    private val tool = ToolDescriptor("search", "Searches")

    /** Fails every call with [error]; a stream first sends [chunks]. */
    private class FailingGenerator(
        private val error: Exception,
        private val chunks: List<OnDeviceChunk> = emptyList(),
    ) : OnDeviceGenerator {
        // Counts calls into the generator, so a test can show that a refusal came before any
        // inference.
        var calls = 0

        override suspend fun generate(request: OnDeviceRequest): OnDeviceResponse {
            calls++
            throw error
        }

        override fun generateStream(request: OnDeviceRequest): Flow<OnDeviceChunk> = flow {
            calls++
            chunks.forEach { emit(it) }
            throw error
        }

        override fun close() {}
    }

    /**
     * Turns frames into short strings: a delta becomes its text and an end becomes "end:" plus its
     * finish reason.
     */
    private fun List<StreamFrame>.described() = map {
        when (it) {
            is StreamFrame.TextDelta -> it.text
            is StreamFrame.End -> "end:${it.finishReason}"
            else -> it.toString()
        }
    }

    @Test
    fun `execute answers with the generator's text`() = runTest {
        assertEquals("one two three", OnDeviceLLMClient().execute(question, model).textContent())
    }

    @Test
    fun `execute refuses tools before inference, wraps only inference failures and closes the generator`() = runTest {
        // The failure has a null message, yet the client still wraps it with its own text.
        val silent = FailingGenerator(OnDeviceInferenceException(null))
        assertFailsWith<IllegalArgumentException> { OnDeviceLLMClient(silent).execute(question, model, listOf(tool)) }
        assertEquals(0, silent.calls)
        val wrapped = assertFailsWith<LLMClientException> { OnDeviceLLMClient(silent).execute(question, model) }
        assertContains(wrapped.message!!, "On-device inference failed")

        val other = IllegalStateException("broken")
        // Any exception other than OnDeviceInferenceException comes out unchanged, as the same
        // instance.
        assertSame(other, assertFailsWith<IllegalStateException> { OnDeviceLLMClient(FailingGenerator(other)).execute(question, model) })

        val client = OnDeviceLLMClient()
        assertFailsWith<UnsupportedOperationException> { client.moderate(question, model) }
        client.close()
        // After close, execute fails with an LLMClientException whose message mentions the
        // closing.
        assertContains(assertFailsWith<LLMClientException> { client.execute(question, model) }.message!!, "closed")
    }

    @Test
    fun `executeStreaming sends one delta per chunk, then the end and its reason`() = runTest {
        val frames = OnDeviceLLMClient().executeStreaming(question, model).toList()
        // Each echoed word becomes one delta, with a leading space on every word after the first,
        // and STOP maps to "stop".
        assertEquals(listOf("one", " two", " three", "end:stop"), frames.described())
        val short = question.copy(params = LLMParams(maxTokens = 2))
        // maxTokens 2 cuts the echo to two words, and the LENGTH reason maps to "length".
        assertEquals(listOf("one", " two", "end:length"), OnDeviceLLMClient().executeStreaming(short, model).toList().described())
    }

    @Test
    fun `a stream refuses tools when collected, and keeps the frames sent before a failure`() = runTest {
        val refused = OnDeviceLLMClient().executeStreaming(question, model, listOf(tool))
        // Creating the stream does not check tools; the refusal comes only when toList collects
        // it.
        assertFailsWith<IllegalArgumentException> { refused.toList() }

        val generator = FailingGenerator(
            OnDeviceInferenceException(null),
            listOf(OnDeviceChunk.Delta("partial"), OnDeviceChunk.Done(OnDeviceFinishReason.OTHER)),
        )
        val received = mutableListOf<StreamFrame>()
        val failure = assertFailsWith<LLMClientException> {
            OnDeviceLLMClient(generator).executeStreaming(question, model).collect { received += it }
        }
        assertContains(failure.message!!, "Streaming failed")
        // Frames sent before the failure reach the collector before the wrapped exception, and
        // these include the end frame mapped from OTHER.
        assertEquals(listOf("partial", "end:other"), received.described())
    }

    @Test
    fun `simpleOnDeviceExecutor runs on-device models on the client`() = runTest {
        assertEquals("one two three", simpleOnDeviceExecutor().execute(question, model).textContent())
    }
}
