package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.ModerationResult
import ai.koog.prompt.executor.model.PromptExecutorAPI
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.streaming.StreamFrame
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * A [PromptExecutorAPI] that routes each call to an on-device or cloud executor based on a
 * [PromptRouter] decision.
 *
 * - [execute] and [executeStreaming] delegate to the chosen executor.
 * - [moderate] always runs on the cloud executor.
 * - [models] returns the on-device models followed by the cloud models.
 * - [close] closes both underlying executors.
 */
class HybridPromptExecutor(
    private val onDevice: PromptExecutorAPI,
    private val cloud: PromptExecutorAPI,
    private val router: PromptRouter = DefaultPromptRouter(),
) : PromptExecutorAPI {

    override suspend fun execute(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): Message.Assistant = selectExecutor(prompt, model, tools).execute(prompt, model, tools)

    override fun executeStreaming(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): Flow<StreamFrame> =
        flow {
            // Routing runs when the flow is collected, not when it is built, so each collection
            // asks the router again.
            val executor = selectExecutor(prompt, model, tools)
            emitAll(executor.executeStreaming(prompt, model, tools))
        }

    /**
     * Moderation ignores the router, so it runs on cloud even for prompts that would be routed
     * on-device.
     */
    override suspend fun moderate(prompt: Prompt, model: LLModel): ModerationResult =
        cloud.moderate(prompt, model)

    /**
     * On-device models come first, and duplicates across the two lists are kept.
     */
    override suspend fun models(): List<LLModel> = onDevice.models() + cloud.models()

    override fun close() {
        // The finally block closes cloud even if onDevice.close() throws; if both throw, only the
        // cloud exception propagates.
        try {
            onDevice.close()
        } finally {
            cloud.close()
        }
    }

    private suspend fun selectExecutor(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): PromptExecutorAPI =
        when (router.route(prompt, model, tools)) {
            RoutingDecision.ON_DEVICE -> onDevice
            RoutingDecision.CLOUD -> cloud
        }
}
