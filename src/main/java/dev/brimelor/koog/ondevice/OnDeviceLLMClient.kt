/*
 * Adapts an OnDeviceGenerator to Koog's LLMClient contract, so on-device models can be driven by
 * Koog the same way as remote providers. Both execute paths reject any tool descriptors, convert
 * the prompt with toOnDeviceRequest and pass generator failures through runCatchingLlm, so callers
 * see LLMClientException. Streaming turns each Delta chunk into a TextDelta frame and the Done
 * chunk into an End frame. The client owns the generator it was given: close closes it.
 */
package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.executor.clients.LLMClientException
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.message.ResponseMetaInfo
import ai.koog.prompt.streaming.StreamFrame
import dev.brimelor.koog.ondevice.mapper.toOnDeviceRequest
import dev.brimelor.ondevice.OnDeviceChunk
import dev.brimelor.ondevice.OnDeviceFinishReason
import dev.brimelor.ondevice.OnDeviceGenerator
import dev.brimelor.ondevice.OnDeviceInferenceException
import dev.brimelor.ondevice.createOnDeviceGenerator
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Koog [LLMClient] that runs on-device LLM models.
 *
 * Tool calling is not supported.
 */
class OnDeviceLLMClient(
    private val generator: OnDeviceGenerator = createOnDeviceGenerator(),
) : LLMClient() {

    override fun llmProvider(): LLMProvider = OnDeviceLLMProvider

    override suspend fun execute(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): Message.Assistant {
        // This check sits outside runCatchingLlm, so a non-empty tool list surfaces as an
        // IllegalArgumentException rather than an LLMClientException, and nothing is generated.
        require(tools.isEmpty()) { "On-device inference does not support tool calling" }

        return runCatchingLlm("On-device inference failed") {
            // The whole response text becomes a single text part, and the timestamp is taken after
            // generation finishes.
            val response = generator.generate(prompt.toOnDeviceRequest())
            Message.Assistant(
                parts = listOf(MessagePart.Text(response.text)),
                metaInfo = ResponseMetaInfo(timestamp = Clock.System.now()),
            )
        }
    }

    override fun executeStreaming(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): Flow<StreamFrame> = flow {
        // Because this check is inside the flow builder, it runs only when the flow is collected,
        // not when executeStreaming is called.
        require(tools.isEmpty()) { "On-device inference does not support tool calling" }

        // The wrapper spans the whole collection, so a failure mid-stream arrives as an
        // LLMClientException after earlier frames have already been emitted.
        runCatchingLlm("Streaming failed") {
            generator.generateStream(prompt.toOnDeviceRequest()).collect { chunk ->
                when (chunk) {
                    is OnDeviceChunk.Delta -> emit(StreamFrame.TextDelta(chunk.text))
                    is OnDeviceChunk.Done -> emit(
                        StreamFrame.End(
                            finishReason = chunk.finishReason.toKoogFinishReason(),
                            metaInfo = ResponseMetaInfo(timestamp = Clock.System.now()),
                        ),
                    )
                }
            }
        }
    }

    /**
     * The Nothing return type means every call ends in this exception.
     */
    override suspend fun moderate(prompt: Prompt, model: LLModel): Nothing {
        throw UnsupportedOperationException("Moderation is not supported by on-device models")
    }

    override suspend fun models(): List<LLModel> = OnDeviceModels.models

    override fun close() {
        generator.close()
    }

    /**
     * Finish reasons become lowercase strings. The when has no else branch, so any new
     * OnDeviceFinishReason constant needs a mapping here.
     */
    private fun OnDeviceFinishReason.toKoogFinishReason(): String = when (this) {
        OnDeviceFinishReason.STOP -> "stop"
        OnDeviceFinishReason.LENGTH -> "length"
        OnDeviceFinishReason.OTHER -> "other"
    }

    // Wraps inference failures in LLMClientException; cancellation is passed through unchanged.
    private suspend fun <T> runCatchingLlm(
        defaultMessage: String,
        block: suspend () -> T,
    ): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: OnDeviceInferenceException) {
        throw LLMClientException(
            clientName = this@OnDeviceLLMClient.clientName,
            message = e.message ?: defaultMessage,
            cause = e,
        )
    }
}
