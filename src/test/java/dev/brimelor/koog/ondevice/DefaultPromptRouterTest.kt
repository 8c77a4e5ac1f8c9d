package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import dev.brimelor.ondevice.OnDeviceStatus
import kotlinx.coroutines.test.runTest
import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DefaultPromptRouterTest {
    private val question = prompt("p") { user("What is the weather like?") }

    /**
     * Routes the fixed question with no tools, to the default on-device model unless another model
     * is given.
     */
    private suspend fun route(router: DefaultPromptRouter, model: LLModel = OnDeviceModels.Default) =
        router.route(question, model, emptyList())

    @Test
    fun `on-device models run on the device, others in the cloud`() = runTest {
        assertEquals(RoutingDecision.ON_DEVICE, route(DefaultPromptRouter()))
        assertEquals(RoutingDecision.CLOUD, route(DefaultPromptRouter(), LLModel(LLMProvider.OpenAI, "gpt")))
    }

    @Test
    fun `tools, an unavailable device and a prompt over the limit go to the cloud`() = runTest {
        val tools = listOf(ToolDescriptor("search", "Searches"))
        assertEquals(RoutingDecision.CLOUD, DefaultPromptRouter().route(question, OnDeviceModels.Default, tools))
        assertEquals(RoutingDecision.CLOUD, route(DefaultPromptRouter(statusProvider = { OnDeviceStatus.UNAVAILABLE })))
        // The limit is inclusive: a count of 10 against a limit of 10 stays on the device, while
        // 11 goes to the cloud.
        assertEquals(RoutingDecision.ON_DEVICE, route(DefaultPromptRouter(onDeviceTokenLimit = 10, tokenCounter = { 10 })))
        assertEquals(RoutingDecision.CLOUD, route(DefaultPromptRouter(onDeviceTokenLimit = 10, tokenCounter = { 11 })))
    }

    @Test
    fun `the default limit leaves room for output, but never less than half the context`() = runTest {
        // Expected limits when none is set: a context of 4096 less 1024 output gives 3072. A
        // context of 4096 less 3000 output leaves only 1096, so half the context, 2048, is used
        // instead. A model built without these sizes expects 4096.
        val limits = mapOf(
            LLModel(OnDeviceLLMProvider, "m", emptyList(), 4096, 1024) to 3072,
            LLModel(OnDeviceLLMProvider, "m", emptyList(), 4096, 3000) to 2048,
            LLModel(OnDeviceLLMProvider, "m") to 4096,
        )
        for ((model, limit) in limits) {
            assertEquals(RoutingDecision.ON_DEVICE, route(DefaultPromptRouter(tokenCounter = { limit }), model))
            assertEquals(RoutingDecision.CLOUD, route(DefaultPromptRouter(tokenCounter = { limit + 1 }), model))
        }
    }

    @Test
    fun `a failing counter falls back to the estimate, and a cancellation passes through`() = runTest {
        // The counter always throws. A limit exactly at the estimate keeps the prompt on the
        // device, and one less sends it to the cloud, so the estimate is what got compared.
        val estimate = question.estimateTokenCount()
        val failing: suspend (Prompt) -> Int = { throw IllegalStateException("no counter") }
        assertEquals(RoutingDecision.ON_DEVICE, route(DefaultPromptRouter(estimate, tokenCounter = failing)))
        assertEquals(RoutingDecision.CLOUD, route(DefaultPromptRouter(estimate - 1, tokenCounter = failing)))
        // A CancellationException from the counter must propagate rather than count as a counter
        // failure.
        assertFailsWith<CancellationException> {
            route(DefaultPromptRouter(tokenCounter = { throw CancellationException("cancelled") }))
        }
    }
}
