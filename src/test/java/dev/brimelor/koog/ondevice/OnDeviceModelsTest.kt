/*
 * Checks the client's model list, which holds the platform models first and then any custom models
 * added through OnDeviceModels. It also checks that Default is Gemini Nano and that a custom model
 * from another provider is refused.
 */
package dev.brimelor.koog.ondevice

import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class OnDeviceModelsTest {
    @Test
    fun `the client lists the platform models, then custom ones, and refuses other providers`() = runTest {
        val custom = LLModel(OnDeviceLLMProvider, "custom")
        OnDeviceModels.addCustomModel(custom)
        assertEquals(
            listOf(OnDeviceModels.GeminiNano, OnDeviceModels.AppleFoundation, custom),
            OnDeviceLLMClient().models(),
        )
        assertEquals(OnDeviceModels.GeminiNano, OnDeviceModels.Default)
        assertFailsWith<IllegalArgumentException> { OnDeviceModels.addCustomModel(LLModel(LLMProvider.OpenAI, "gpt")) }
    }
}
