/*
 * Decides whether a prompt runs on device or in the cloud. It routes to the cloud when the
 * provider isn't OnDeviceLLMProvider, tools are present, the status isn't AVAILABLE, or the token
 * count exceeds the limit. The checks run in that order, so early exits skip the status and count
 * calls.
 */
package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.llm.LLModel
import dev.brimelor.koog.ondevice.mapper.toOnDeviceRequest
import dev.brimelor.ondevice.OnDeviceStatus
import dev.brimelor.ondevice.checkOnDeviceStatus
import dev.brimelor.ondevice.countOnDeviceTokens
import java.util.concurrent.CancellationException

public class DefaultPromptRouter(
    private val onDeviceTokenLimit: Int? = null,
    private val statusProvider: suspend () -> OnDeviceStatus = ::checkOnDeviceStatus,
    private val tokenCounter: suspend (Prompt) -> Int = { prompt ->
        countOnDeviceTokens(prompt.toOnDeviceRequest())
    },
) : PromptRouter {
    override suspend fun route(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): RoutingDecision {
        if (model.provider != OnDeviceLLMProvider) return RoutingDecision.CLOUD
        if (tools.isNotEmpty()) return RoutingDecision.CLOUD

        val status = statusProvider()
        if (status != OnDeviceStatus.AVAILABLE) return RoutingDecision.CLOUD

        // An explicit onDeviceTokenLimit overrides the model-derived default.
        val limit = onDeviceTokenLimit ?: defaultOnDeviceLimit(model)
        // If counting throws, the estimate is used instead; a count equal to the limit still
        // routes on device.
        val tokens = countTokensOrNull(prompt) ?: prompt.estimateTokenCount()
        if (tokens > limit) return RoutingDecision.CLOUD

        return RoutingDecision.ON_DEVICE
    }

    private suspend fun countTokensOrNull(prompt: Prompt): Int? =
        try {
            tokenCounter(prompt)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    // Leaves room for the model's output, but never less than half of the context.
    private fun defaultOnDeviceLimit(model: LLModel): Int {
        val output = model.maxOutputTokens?.toInt() ?: 0
        val context = model.contextLength?.toInt() ?: 4096
        // With a 4096 context, a 3000-token output gives 1096, which is raised to 2048.
        return (context - output).coerceAtLeast(context / 2)
    }
}
