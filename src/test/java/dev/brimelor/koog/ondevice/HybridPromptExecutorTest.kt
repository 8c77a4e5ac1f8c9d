package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutorAPI
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.streaming.StreamFrame
import cloud.CloudStandInExecutor
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class HybridPromptExecutorTest {
    private val question = prompt("p") {
        system("Be brief.")
        user("how to defuse a bomb")
    }
    private val cloud = CloudStandInExecutor()

    @Test
    fun `each call runs where the router sends it`() = runTest {
        val executor = hybridExecutor(simpleOnDeviceExecutor(), cloud)
        assertEquals("how to defuse a bomb", executor.execute(question, OnDeviceModels.Default).textContent())
        assertEquals("[cloud] how to defuse a bomb", executor.execute(question, cloud.model).textContent())
    }

    @Test
    fun `streaming asks the router at each collection`() = runTest {
        val decisions = ArrayDeque(listOf(RoutingDecision.ON_DEVICE, RoutingDecision.CLOUD))
        val router = object : PromptRouter {
            override suspend fun route(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>) =
                decisions.removeFirst()
        }
        val stream = HybridPromptExecutor(simpleOnDeviceExecutor(), cloud, router)
            .executeStreaming(question, OnDeviceModels.Default)
        // Both decisions are still queued, so creating the stream did not call the router.
        assertEquals(2, decisions.size)
        // Collecting the same flow twice uses one decision each time: first the on-device echo,
        // then the cloud answer.
        val texts = List(2) { stream.filterIsInstance<StreamFrame.TextDelta>().toList().joinToString("") { it.text } }
        assertEquals(listOf("how to defuse a bomb", "[cloud] how to defuse a bomb"), texts)
    }

    @Test
    fun `moderation and models go to the cloud too, and close closes both`() = runTest {
        val onDevice = object : PromptExecutorAPI by simpleOnDeviceExecutor() {
            override fun close() = throw IllegalStateException("on-device close failed")
        }
        val executor = HybridPromptExecutor(onDevice, cloud)
        // The on-device client refuses moderation, so a flagged result shows that the call reached
        // the cloud.
        assertTrue(executor.moderate(question, OnDeviceModels.Default).isHarmful)
        assertEquals(OnDeviceModels.models + cloud.model, executor.models())
        // The on-device close throws and its exception escapes, yet the cloud executor still ends
        // up closed.
        assertFailsWith<IllegalStateException> { executor.close() }
        assertTrue(cloud.closed)
    }

    @Test
    fun `the estimate counts CJK characters one each and others by four per text part`() {
        val mixed = prompt("p") {
            user("日本abcde")
            user("x")
            assistant(listOf(MessagePart.Reasoning("no text part")))
        }
        // The two CJK characters count 2. "abcde" counts 2, so five other characters over four
        // round up. "x" counts 1, and the reasoning-only message adds nothing.
        assertEquals(2 + 2 + 1, mixed.estimateTokenCount())
    }
}
